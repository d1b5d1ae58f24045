package fr.evlevel.android.compagnon.settings;

import static fr.evlevel.android.compagnon.settings.Screens.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.compagnon.settings.wifi.CustomKeyDetailsActivity;
import fr.evlevel.android.compagnon.settings.wifi.WifiStationDetailsActivity;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.WifiCustomKey;
import fr.evlevel.android.fbxosapi.entity.WifiStation;
import fr.evlevel.android.fbxosapi.requestdata.WifiCustomKeyData;
import fr.evlevel.android.standin.Box;
import fr.evlevel.android.standin.SettingsArea;

/**
 * A guest's Wi-Fi station, reached from the key it uses, refreshed while shown.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiStationTest {
    /**
     * A new box for each test, from setUp and stopped in tearDown.
     */
    private Box box;

    @Before
    public void setUp() throws Exception {
        box = PairedBox.start();
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    @Test
    public void showsTheStationOfAKeyUserAndRefreshesIt() {
        EvlevelOsService service = EvlevelOsService.Factory.getInstance();
        // The new key's id is what links the station added below to this key.
        WifiCustomKey created = Wait.call(service.createWifiCustomKey(
                new WifiCustomKeyData("Invités", null, 4, 3600, WifiCustomKey.Params.AccessType.full))).result;
        // The station is placed on the first BSS's phy id, so the box reports it as connected
        // there.
        int apId = Wait.call(service.getWifiBss()).result.get(0).phyId;
        SettingsArea.Station station = box.settings.addStation(apId, "AA:BB:CC:DD:EE:01", "Téléphone de Léa", created.id);
        // The key is read back from the box so that the details screen receives it as the service
        // returns it.
        List<WifiCustomKey> keys = Wait.call(service.getWifiCustomKeys()).result;

        CustomKeyDetailsActivity details = Robolectric.buildActivity(CustomKeyDetailsActivity.class,
                new Intent().putExtra("customKey", keys.get(0))).setup().get();
        ListView users = details.findViewById(R.id.users);
        // Waits for the key's single user row and its QR code image before clicking.
        Wait.until(() -> users.getChildCount() == 1 && ((ImageView) details.findViewById(R.id.qrcode)).getDrawable() != null);
        users.performItemClick(users.getChildAt(0), 0, 0);
        // Clicking the user starts the station details screen; the test waits until that intent is
        // recorded.
        Wait.until(() -> shadowOf(details).peekNextStartedActivity() != null);

        ActivityController<WifiStationDetailsActivity> controller = Robolectric.buildActivity(WifiStationDetailsActivity.class,
                shadowOf(details).getNextStartedActivity()).setup();
        WifiStationDetailsActivity.WifiStationDetailsFragment fragment = Screens.fragment(controller.get());
        assertEquals("Authentifié", pref(fragment, R.string.pref_key_wifi_host_auth).getSummary().toString());
        assertEquals("-55 dBm", pref(fragment, R.string.pref_key_wifi_host_signal).getSummary().toString());

        station.signal = -70;
        // Changing the signal on the box and advancing the looper one second runs the fragment's
        // refresh, which reads the new value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Wait.until(() -> "-70 dBm".equals(pref(fragment, R.string.pref_key_wifi_host_signal).getSummary().toString()));

        // The next refresh asks the box, which answers once the screen has stopped: no more polls
        // until it starts again.
        WifiStation shown = fragment.wifiStation;
        synchronized (box) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            controller.pause().stop();
        }
        // A different station object means the late answer was applied while the screen was
        // stopped.
        Wait.until(() -> fragment.wifiStation != shown);
        // Applying that answer must not have queued another refresh.
        assertFalse(fragment.getHandler().hasCallbacks(fragment.getRefresh()));
        controller.restart();
        // The refresh is queued again as soon as the screen restarts, with no wait needed.
        assertTrue(fragment.getHandler().hasCallbacks(fragment.getRefresh()));
    }
}
