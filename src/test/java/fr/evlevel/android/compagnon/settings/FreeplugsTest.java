package fr.evlevel.android.compagnon.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.fbxosapi.entity.FreeplugNetwork;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.standin.Box;

/**
 * The powerline adapters, by network, against the box's powerline networks.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeplugsTest {
    /**
     * A new box comes from setUp for each test, and tearDown stops it, so no test sees another
     * test's resets.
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
    public void listsByNetworkAndResetsOneThenAll() {
        FreeplugsActivity activity = Robolectric.buildActivity(FreeplugsActivity.class, Screens.fromDashboard(R.string.settings_freeplugs_title)).setup().get();
        FreeplugsActivity.FreeplugsFragment fragment = Screens.fragment(activity);
        ListView list = fragment.getListView();
        // The rows arrive asynchronously from the box, so the test waits until both children are
        // laid out before it reads any of them.
        Wait.until(() -> list.getChildCount() == 2);
        View row = list.getChildAt(0);
        assertEquals("F4:CA:E5:40:12:A0 (fbx_plug_v1)", ((TextView) row.findViewById(R.id.txt_freeplug_title)).getText().toString());
        assertEquals("Coordinateur", ((TextView) row.findViewById(R.id.txt_freeplug_role)).getText().toString());
        assertEquals("F4:CA:E5:40:12:A0", ((TextView) row.findViewById(R.id.title)).getText().toString());

        // Opens the second row's own menu, so the reset below targets that row's adapter, B7.
        list.getChildAt(1).findViewById(R.id.btn_context_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's item listener directly with the reset item, which is the same path a
        // tap on that item would take.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.btn_reset_freeplug));
        // The box records resets in call order, so index 0 is this single reset.
        Wait.until(() -> box.settings.freeplugResets.size() == 1);
        assertEquals("F4:CA:E5:40:12:B7", box.settings.freeplugResets.get(0));

        shadowOf(activity).clickMenuItem(R.id.menu_reboot_freeplugs);
        // Reset-all asks for confirmation first, and its requests only go out after OK.
        Screens.ok();
        Wait.until(() -> box.settings.freeplugResets.size() == 3);
        // B7 from the single reset comes first, followed by A0 and B7 from the reset-all, in list
        // order.
        assertEquals(Arrays.asList("F4:CA:E5:40:12:B7", "F4:CA:E5:40:12:A0", "F4:CA:E5:40:12:B7"), box.settings.freeplugResets);
        Wait.until(() -> "Les boîtiers CPL redémarrent".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anAnswerAfterStopPollsNoMore() {
        ActivityController<FreeplugsActivity> controller = Robolectric.buildActivity(FreeplugsActivity.class, Screens.fromDashboard(R.string.settings_freeplugs_title)).setup();
        FreeplugsActivity.FreeplugsFragment fragment = Screens.fragment(controller.get());
        // Polling must be running before the stop, which is shown by the fragment's refresh
        // runnable being queued on its handler.
        Wait.until(() -> fragment.mRefreshHandler.hasCallbacks(fragment.REFRESH));
        // Kept by reference so that the wait below can tell when a new list object arrives from
        // the late answer.
        List<FreeplugNetwork.Freeplug> shown = fragment.mItems;
        // The refresh asks the box, which answers once the screen has stopped.
        synchronized (box) {
            // Advancing the main looper two seconds fires the queued refresh, and its request then
            // stays unanswered while this thread holds the box.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            controller.pause().stop();
        }
        // A different list object means the late answer was applied; the assertion that follows
        // checks that applying it did not queue another refresh.
        Wait.until(() -> fragment.mItems != shown);
        assertFalse(fragment.mRefreshHandler.hasCallbacks(fragment.REFRESH));
        // Restarting must queue the refresh again, so polling resumes.
        controller.restart();
        Wait.until(() -> fragment.mRefreshHandler.hasCallbacks(fragment.REFRESH));
    }
}
