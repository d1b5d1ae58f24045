package fr.evlevel.android.compagnon.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.standin.Box;
import fr.evlevel.android.standin.HomeArea;

/**
 * A node's screen: its values, history, name, room, properties and deletion.
 */
@RunWith(RobolectricTestRunner.class)
public class NodeTest {
    private Box box;

    @Before
    public void setUp() throws Exception {
        box = PairedBox.start();
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    /**
     * Waits until Robolectric's latest dialog exists and is showing, then returns it cast to an
     * AlertDialog. The dialogs opened by rows and menus may appear only after the box answers, so
     * callers use this instead of reading the latest dialog at once.
     */
    private static AlertDialog dialog() {
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTheValuesAndSetsOne() {
        // The test relies on the box having a node labelled "Lampe salon" with on and brightness
        // rows.
        HomeArea.Node lamp = Home.node(box, "Lampe salon");
        HomeNodeEndpointsActivity activity = Home.openNode(lamp.id);
        assertEquals("Lampe salon", activity.getTitle().toString());
        // Fragment 0 of the tab pager holds the values list.
        ListView list = Home.tabs(activity).getFragment(0).getView().findViewById(R.id.list);
        View on = Home.row(list, "Allumée");
        assertEquals("Non", ((TextView) on.findViewById(R.id.value)).getText().toString());

        // Clicking the boolean row toggles it. The row goes from Non to Oui, and the box's on
        // endpoint then reads "true".
        list.performItemClick(on, 0, 0);
        Wait.until(() -> "Oui".equals(((TextView) Home.row(list, "Allumée").findViewById(R.id.value)).getText().toString()));
        assertEquals("true", box.home.endpoint(lamp, "on").value);

        // A number is typed in
        list.performItemClick(Home.row(list, "Luminosité"), 1, 1);
        AlertDialog dialog = dialog();
        // The dialog's first EditText takes 40, and the row then shows the value with a percent
        // sign, as 40%.
        Home.first(dialog.getWindow().getDecorView(), EditText.class).setText("40");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> "40%".equals(((TextView) Home.row(list, "Luminosité").findViewById(R.id.value)).getText().toString()));
    }

    @Test
    public void showsTheHistoryAndProperties() {
        HomeArea.Node pir = Home.node(box, "Détecteur salon");
        HomeNodeEndpointsActivity activity = Home.openNode(pir.id);
        Home.page(activity, 1);
        // Page 1 is the history; the wait expects exactly two entries for the detector.
        ListView log = Home.tabs(activity).getFragment(1).getView().findViewById(R.id.list);
        Wait.until(() -> log.getAdapter().getCount() == 2);
        // Newest first: the detection ended after it started
        assertEquals("Non", ((TextView) Home.row(log, "Détection").findViewById(R.id.value)).getText().toString());

        // The properties item starts HomePropertiesActivity with the node's properties as a
        // serializable map in the props extra. Modèle is read back from that map.
        Home.menu(activity, R.menu.home_endpoints, R.id.menu_properties);
        Intent properties = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomePropertiesActivity.class.getName(), properties.getComponent().getClassName());
        assertEquals("PIR-2", ((HashMap<?, ?>) properties.getSerializableExtra("props")).get("Modèle"));
    }

    @Test
    public void renamesMovesAndDeletes() {
        HomeArea.Node dws = Home.node(box, "Porte d'entrée");
        HomeNodeEndpointsActivity activity = Home.openNode(dws.id);

        Home.menu(activity, R.menu.home_endpoints, R.id.menu_rename);
        AlertDialog rename = dialog();
        ((EditText) rename.findViewById(R.id.name)).setText("Porte du garage");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> "Porte du garage".equals(activity.getTitle().toString()));
        assertEquals("Porte du garage", dws.label);

        Home.menu(activity, R.menu.home_endpoints, R.id.menu_change_room);
        AlertDialog room = dialog();
        ((AutoCompleteTextView) room.findViewById(R.id.room)).setText("Garage");
        room.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The tabs fragment's view may not exist yet after the move, so the wait checks for it
        // before it reads the group label.
        Wait.until(() -> Home.tabs(activity).getView() != null
                && "Garage".equals(((TextView) Home.tabs(activity).getView().findViewById(R.id.group)).getText().toString()));
        assertEquals("Garage", dws.group.label);

        // Delete asks for confirmation. Accepting it finishes the activity, and the node can no
        // longer be found under its new name on the box.
        Home.menu(activity, R.menu.home_endpoints, R.id.menu_delete_item);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(activity::isFinishing);
        assertNull(box.home.nodeNamed("Porte du garage"));
    }

    @Test
    public void alarmNodesShowOnlyTheirValuesAndOthersReachTheirRules() {
        // The alarm has no room: its row is hidden.
        HomeNodeEndpointsActivity alarm = Home.openNode(Home.node(box, "Alarme").id);
        // The alarm's pager has one page, its values. An ordinary node has at least three pages,
        // since the lamp is shown below on page 2.
        assertEquals(1, ((ViewPager) Home.tabs(alarm).getView().findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(View.GONE, Home.tabs(alarm).getView().findViewById(R.id.group_info).getVisibility());

        HomeNodeEndpointsActivity lamp = Home.openNode(Home.node(box, "Lampe salon").id);
        Home.page(lamp, 2);
        // Page 2 of an ordinary node is its rules, and the floating button is not being hidden
        // there.
        assertTrue(Home.tabs(lamp).getFragment(2) instanceof HomeNodeEndpointsActivity.RulesFragment);
        assertFalse(Home.tabs(lamp).mFab.isOrWillBeHidden());
    }
}
