package fr.evlevel.android.compagnon.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.MainAutomationActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.standin.Box;

/**
 * The home automation dashboard: the box's tiles, opening a node, the sensors, adding a device.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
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
    public void showsTheTilesAndLeadsToNodesSensorsAndPairing() {
        MainAutomationActivity activity = Robolectric.buildActivity(MainAutomationActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        // Waits for the first answer from the box, since the adapter starts empty.
        Wait.until(() -> list.getAdapter().getItemCount() > 0);
        // Five devices in three rooms (the alarm has none, so no header)
        assertEquals(5 + 3, list.getAdapter().getItemCount());

        Home.row(list, "Lampe salon").performClick();
        Intent node = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeNodeEndpointsActivity.class.getName(), node.getComponent().getClassName());
        // 0 is the default when the extra is missing, so the test fails if no node id is passed.
        assertEquals(Home.node(box, "Lampe salon").id, node.getLongExtra("homeNodeId", 0));

        // Home.menu inflates the menu itself, so the handler runs without the options menu being
        // shown.
        Home.menu(activity, R.menu.main_automation, R.id.action_security_sensors);
        assertEquals(SecuritySensorsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Home.menu(activity, R.menu.main_automation, R.id.action_add_device);
        assertEquals(HomePairingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showDashboardReadsTheTilesAgain() {
        ActivityController<MainAutomationActivity> controller = Robolectric.buildActivity(MainAutomationActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.list);
        // 8 items: 5 devices plus 3 room headers.
        Wait.until(() -> list.getAdapter().getItemCount() == 8);
        box.home.addNode("light", "Lampe cuisine", "Cuisine");
        // Delivers the intent to the running activity through onNewIntent rather than building a
        // new activity.
        controller.newIntent(new Intent(controller.get(), MainAutomationActivity.class).putExtra("showDashboard", true));
        // The new light is in a new room, "Cuisine", so it adds one tile and one header: 8 + 2 =
        // 10.
        Wait.until(() -> list.getAdapter().getItemCount() == 10);
    }
}
