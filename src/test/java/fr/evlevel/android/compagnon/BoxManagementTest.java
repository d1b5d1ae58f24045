package fr.evlevel.android.compagnon;

import static fr.evlevel.android.compagnon.Launcher.configuration;
import static fr.evlevel.android.compagnon.Launcher.dialog;
import static fr.evlevel.android.compagnon.Launcher.list;
import static fr.evlevel.android.compagnon.Launcher.ok;
import static fr.evlevel.android.compagnon.Launcher.row;
import static fr.evlevel.android.compagnon.Launcher.rowMenu;
import static fr.evlevel.android.compagnon.Launcher.text;
import static fr.evlevel.android.compagnon.Launcher.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fr.evlevel.android.Wait;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import fr.evlevel.android.fbxosapi.FbxConfiguration;
import fr.evlevel.android.standin.Box;

/**
 * The paired boxes, from the dashboard's box list: the box of this network and another one.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxManagementTest {
    private Box box;
    /**
     * Paired last in setUp, so it is the current box, and its name "Bureau" is what the dashboard
     * shows first.
     */
    private Box other;
    private MainEvlevelActivity main;

    @Before
    public void setUp() throws Exception {
        box = Launcher.box();
        Launcher.pairedBefore(box);
        other = new Box();
        other.name = "Bureau";
        // Started before pairedBefore, because pairing reads its address() and needs a server that
        // answers.
        other.start();
        Launcher.pairedBefore(other);
        // Back home: the first box is the one of this network, the other one is current.
        Launcher.lookAt(box.address());
        // Built only after both boxes are paired, so the launcher opens straight on the current
        // box's dashboard.
        main = Robolectric.buildActivity(MainEvlevelActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
        other.stop();
    }

    /**
     * Returns null while the dashboard view is not inflated, so a Wait.until poll reads false
     * instead of throwing.
     */
    private String dashboardName() {
        TextView name = main.findViewById(R.id.dashboard_box_name);
        return name == null ? null : name.getText().toString();
    }

    private EvlevelDiscoveryActivity.EvlevelListFragment boxes() {
        shadowOf(main).clickMenuItem(R.id.menu_boxes);
        return list(main);
    }

    /**
     * Reads a fresh configuration from the preferences stored under the box's uid, so assertions
     * see what was persisted rather than what a row shows.
     */
    private FbxConfiguration stored(Box box) {
        return new FbxConfiguration(configuration().getPreferences(box.uid));
    }

    @Test
    public void renamesForcesTheAddressMakesCurrentAndDeletes() {
        Wait.until(() -> "Bureau".equals(dashboardName()));
        EvlevelDiscoveryActivity.EvlevelListFragment list = boxes();
        // Going back from the list to the dashboard must leave "Bureau" current: opening the list
        // alone does not switch boxes.
        main.onBackPressed();
        Wait.until(() -> "Bureau".equals(dashboardName()));

        // Rename; an empty name keeps it.
        list = boxes();
        rowMenu(list, box.uid, R.id.menu_name);
        AlertDialog naming = dialog(main.getString(R.string.discovery_ask_name_popup_message));
        type(naming, 0, "Salon");
        ok(naming);
        // A copy of list for the lambda below, which needs an effectively final variable because
        // list is reassigned later.
        EvlevelDiscoveryActivity.EvlevelListFragment shown = list;
        Wait.until(() -> "Salon".equals(text(row(shown, box.uid), R.id.evlevelName)));
        rowMenu(list, box.uid, R.id.menu_name);
        naming = dialog(main.getString(R.string.discovery_ask_name_popup_message));
        // OK with the name field left empty; the stored name must stay "Salon".
        ok(naming);
        assertEquals("Salon", stored(box).getName());

        // A forced domain and port are kept only once the box answers there.
        rowMenu(list, box.uid, R.id.menu_ip);
        AlertDialog address = dialog(main.getString(R.string.discovery_force_port_popup_message));
        type(address, 0, "localhost");
        // Port 1 on localhost: the box is expected not to answer there, so an error dialog shows
        // and no domain is stored.
        type(address, 1, "1");
        ok(address);
        Launcher.close(dialog(main.getString(R.string.error_default_popup_title)));
        assertNull(stored(box).getApiDomain());

        // The other box is not on this network and has no address of its own.
        Launcher.tap(list, other.uid);
        // Closing the dialog that reports no usable connection info; it runs the dialog's
        // listeners.
        Launcher.close(dialog(main.getString(R.string.evlevel_discovery_invalid_connection_info)));

        // The box of this network becomes current again.
        Launcher.tap(list, box.uid);
        Wait.until(() -> "Salon".equals(dashboardName()));
        // The uid of the first box is now the one stored as current.
        assertEquals(box.uid, configuration().getEvlevelUid());

        // Deleting the current box starts the launcher again, on the box list.
        list = boxes();
        rowMenu(list, box.uid, R.id.menu_delete);
        ok(dialog(main.getString(R.string.discovery_unpair_confirmation_popup_message)));
        // Deleting the current box finishes the dashboard; Launcher.next then builds the activity
        // it started from the started intent.
        assertTrue(main.isFinishing());
        MainEvlevelActivity restarted = Launcher.next(main, MainEvlevelActivity.class);
        EvlevelDiscoveryActivity.EvlevelListFragment after = list(restarted);
        // The deleted box's row now offers pairing in its URL text instead of an address, while
        // the other box keeps its name.
        assertEquals("Touchez pour associer ce boîtier", text(row(after, box.uid), R.id.evlevelUrl));
        assertEquals("Bureau", text(row(after, other.uid), R.id.evlevelName));
        assertFalse(configuration().getRegisteredFreeboxes().contains(box.uid));
    }

    @Test
    public void aBoxThatFailsToReconnectStaysPaired() {
        Wait.until(() -> "Bureau".equals(dashboardName()));
        EvlevelDiscoveryActivity.EvlevelListFragment list = boxes();
        // The box answers all but its system details, for a while.
        box.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().endsWith("/system/") ? new MockResponse().setResponseCode(503) : box.dispatch(request);
            }
        });
        Launcher.tap(list, box.uid);
        Launcher.close(dialog(main.getString(R.string.error_default_popup_title)));
        // After the failed reconnection is dismissed, the box is still registered and still marked
        // authorized.
        assertTrue(configuration().getRegisteredFreeboxes().contains(box.uid));
        assertTrue(stored(box).isAuthorized());
    }
}
