/*
 * Drives the Wi-Fi custom keys list against a paired box and checks the keys it creates, shows and
 * deletes. open() builds the list from the dashboard and waits for its first load. The floating
 * button offers either a one-tap party mode key or an advanced form. Each created key is read back
 * from the box's settings area, then checked on the details screen that the list starts with the
 * key as an Intent extra.
 */
package fr.evlevel.android.compagnon.settings;

import static fr.evlevel.android.compagnon.settings.Screens.pref;
import static fr.evlevel.android.compagnon.settings.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.compagnon.settings.wifi.CustomKeyConfigurationActivity;
import fr.evlevel.android.compagnon.settings.wifi.CustomKeyDetailsActivity;
import fr.evlevel.android.compagnon.settings.wifi.CustomKeysActivity;
import fr.evlevel.android.compagnon.settings.wifi.CustomKeysFragment;
import fr.evlevel.android.fbxosapi.entity.WifiCustomKey;
import fr.evlevel.android.standin.Box;
import fr.evlevel.android.standin.SettingsArea;

/**
 * Wi-Fi custom keys against the box's keys: party mode, advanced creation, details, revoking.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomKeysTest {
    private Box box;
    /**
     * Set by open() and used afterwards for the menu clicks, started activities and results of the
     * list screen.
     */
    private CustomKeysActivity activity;

    @Before
    public void setUp() throws Exception {
        box = PairedBox.start();
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    private CustomKeysFragment open() {
        activity = Robolectric.buildActivity(CustomKeysActivity.class, Screens.fromDashboard(R.string.settings_custom_keys_title)).setup().get();
        CustomKeysFragment fragment = Screens.fragment(activity);
        // Waits for the first load from the box, so mItems is never null when a test uses the
        // list.
        Wait.until(() -> fragment.mItems != null);
        return fragment;
    }

    @Test
    public void partyModeKeyIsListedWithItsQrCodeThenRevoked() {
        CustomKeysFragment fragment = open();
        Screens.tapFloatingButton(fragment.getView());
        activity.findViewById(R.id.action_party_mode).performClick();
        // Creating the key is asynchronous; the start of the details screen marks its end, and
        // peek leaves that intent in place for getNextStartedActivity below.
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        SettingsArea.CustomKey key = box.settings.customKeys.get(0);
        assertTrue(key.params.description.startsWith("Mode fête du "));
        assertEquals(128, key.params.maxUseCount);
        // A party mode key lasts 24 × 3600 = 86400 seconds, with 128 uses and full access.
        assertEquals(24 * 3600, key.params.duration);
        assertEquals("full", key.params.accessType);

        CustomKeyDetailsActivity details = Robolectric.buildActivity(CustomKeyDetailsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(key.params.key, ((TextView) details.findViewById(R.id.key)).getText().toString());
        // The expected SSID is read from the shared parameters of the box's first BSS.
        String ssid = box.state.bss.get(0).getAsJsonObject().getAsJsonObject("shared_bss_params").get("ssid").getAsString();
        // The QR code is drawn asynchronously, so the wait comes before the screen is read
        // further.
        Wait.until(() -> ((ImageView) details.findViewById(R.id.qrcode)).getDrawable() != null);
        assertEquals(ssid, ((TextView) details.findViewById(R.id.ssid)).getText().toString());

        // Reloaded so the list shows the key just created.
        shadowOf(activity).clickMenuItem(R.id.action_reload);
        ListView list = (ListView) fragment.getListView();
        Wait.until(() -> list.getChildCount() == 1);
        assertEquals(key.params.description, ((TextView) list.getChildAt(0).findViewById(R.id.description)).getText().toString());
        // Shown as times used over the maximum count: 0 of 128.
        assertEquals("0/128", ((TextView) list.getChildAt(0).findViewById(R.id.usercount)).getText().toString());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.key)).getText().toString().startsWith("Expire dans "));

        list.getChildAt(0).findViewById(R.id.action).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_delete));
        Screens.ok();
        // Both the box and the list must end up empty, since the delete goes to the box and the
        // list then refreshes.
        Wait.until(() -> box.settings.customKeys.isEmpty() && fragment.mItems.isEmpty());
    }

    @Test
    public void advancedCreationShowsTheNewKey() {
        CustomKeysFragment fragment = open();
        Screens.tapFloatingButton(fragment.getView());
        activity.findViewById(R.id.action_advanced_custom_keys).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();

        CustomKeyConfigurationActivity creation = Robolectric.buildActivity(CustomKeyConfigurationActivity.class, started.intent).setup().get();
        PreferenceFragmentCompat form = Screens.fragment(creation);
        type(pref(form, R.string.pref_key_custom_key_description), "Invités");
        type(pref(form, R.string.pref_key_custom_key_key), "bienvenue2024");
        type(pref(form, R.string.pref_key_custom_key_max_use), "3");
        // Duration and access are chosen from list values rather than typed: 3600 seconds and
        // "net_only".
        Screens.choose(pref(form, R.string.pref_key_custom_key_duration), "3600");
        Screens.choose(pref(form, R.string.pref_key_custom_key_access), "net_only");
        shadowOf(creation).clickMenuItem(R.id.menu_save);
        // Saving reaches the box before the form finishes, so the box is read only after this
        // wait.
        Wait.until(creation::isFinishing);

        SettingsArea.CustomKey key = box.settings.customKeys.get(0);
        assertEquals("bienvenue2024", key.params.key);
        assertEquals(3, key.params.maxUseCount);
        assertEquals(3600, key.params.duration);
        assertEquals("net_only", key.params.accessType);
        // The form's result intent is handed back with RESULT_OK; the list then starts the details
        // screen for the new key.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(creation).getResultIntent());
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomKeyDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen gets the key under the "customKey" extra, carrying the description
        // typed in the form.
        WifiCustomKey shown = details.getParcelableExtra("customKey");
        assertNotNull(shown);
        assertEquals("Invités", shown.params.description);
    }
}
