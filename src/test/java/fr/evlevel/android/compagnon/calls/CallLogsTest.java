package fr.evlevel.android.compagnon.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.compagnon.tile.TileService;
import fr.evlevel.android.fbxosapi.entity.CallLog;
import fr.evlevel.android.standin.Box;
import fr.evlevel.android.standin.CallsArea;

/**
 * The call log screen against the box's log.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogsTest {
    private Box box;
    private CallLogsActivity activity;

    @Before
    public void setUp() throws Exception {
        box = PairedBox.start();
        // Times are in seconds: the calls are two hours, one hour and one minute old. Only the
        // missed call has the fifth argument set to true, and it is the call shown as new.
        long now = System.currentTimeMillis() / 1000;
        box.calls.addCall("0612345678", "0612345678", "accepted", false, now - 7200, 65);
        box.calls.addCall("0187654321", "0187654321", "outgoing", false, now - 3600, 120);
        box.calls.addCall("0698765432", "0698765432", "missed", true, now - 60, 0);
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    /**
     * The tile's intent must name this activity. The list counts as ready only once its items are
     * loaded and not empty.
     */
    private CallLogsFragment open() {
        Intent intent = PairedBox.openTile(TileService.Tile.CALLS);
        assertEquals(CallLogsActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(CallLogsActivity.class, intent).setup().get();
        CallLogsFragment fragment = (CallLogsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Wait.until(() -> fragment.mItems != null && !fragment.mItems.isEmpty());
        return fragment;
    }

    private String section(CallLogsFragment fragment, int position) {
        // The adapter gives the section title of the row at a position.
        return ((CallLogsFragment.CallLogAdapter) fragment.getListAdapter()).getSectionTitle(position);
    }

    @Test
    public void marksAllReadAndDeletesOne() {
        CallLogsFragment fragment = open();
        assertEquals(3, fragment.mItems.size());
        // The newest call comes first: the missed call, one minute old, heads the list under new
        // calls, and row 1 is under all calls.
        assertEquals("0698765432", fragment.mItems.get(0).number);
        assertEquals("Nouveaux appels", section(fragment, 0));
        assertEquals("Tous les appels", section(fragment, 1));

        shadowOf(activity).clickMenuItem(R.id.action_call_log_mark_all_as_read);
        // Waits until both the box and the screen show the first call as read. With no new call
        // left, row 0 falls under all calls.
        Wait.until(() -> !box.calls.calls.get(0).isNew && !fragment.mItems.get(0).isNew);
        assertEquals("Tous les appels", section(fragment, 0));

        // The row's menu deletes the call on the box.
        ListView list = (ListView) fragment.getListView();
        // Rows must be laid out before the first one can be clicked.
        Wait.until(() -> list.getChildCount() == 3);
        View row = list.getChildAt(0);
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The id is read before deletion so the box can later be checked for its absence.
        long deleted = fragment.mItems.get(0).id;
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_call_log_delete));
        Wait.until(() -> fragment.mItems.size() == 2);
        assertEquals(2, box.calls.calls.size());
        for (CallsArea.Call call : box.calls.calls) {
            assertTrue(call.id != deleted);
        }
    }

    @Test
    public void incomingShowsOnlyAnsweredCallsAndTicksItsFilter() {
        CallLogsFragment fragment = open();
        // A menu is inflated by hand so that selections can be made from it and its checked states
        // read after preparation.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(R.menu.call_logs, menu);

        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_call_log_filter_incoming));
        // Incoming keeps only accepted calls, one of the three.
        assertEquals(1, fragment.mItems.size());
        assertEquals(CallLog.Type.accepted, fragment.mItems.get(0).type);
        // The menu opened again ticks the filter in use alone.
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int id : new int[]{R.id.action_call_log_filter_all, R.id.action_call_log_filter_incoming, R.id.action_call_log_filter_out_going, R.id.action_call_log_filter_missed}) {
            assertEquals(id == R.id.action_call_log_filter_incoming, menu.findItem(id).isChecked());
        }

        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_call_log_filter_all));
        assertEquals(3, fragment.mItems.size());
    }

    @Test
    public void theCallButtonNeedsTheCallPermission() {
        CallLogsFragment fragment = open();
        ListView list = (ListView) fragment.getListView();
        Wait.until(() -> list.getChildCount() == 3);
        // Without the permissions granted, the call button is not shown.
        assertFalse(list.getChildAt(0).findViewById(R.id.call_log_cell_call_button).isShown());

        // The first activity is finished and a new one opened after contacts and call permissions
        // are granted, so the rows are built again with them.
        activity.finish();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        ListView granted = (ListView) open().getListView();
        Wait.until(() -> granted.getChildCount() == 3);
        assertTrue(granted.getChildAt(0).findViewById(R.id.call_log_cell_call_button).isShown());
    }
}
