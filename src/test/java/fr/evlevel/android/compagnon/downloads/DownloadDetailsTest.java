package fr.evlevel.android.compagnon.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.files.FileBrowserActivity;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.compagnon.ui.AbstractItemListFragment;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.DownloadTask;
import fr.evlevel.android.standin.Box;
import fr.evlevel.android.standin.DownloadsArea;

/**
 * A download's details, opened from the downloads list: its pages and its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadDetailsTest {
    private Box box;
    private DownloadsArea.Task task;
    /**
     * Kept so a test can pause, stop and start the activity again.
     */
    private ActivityController<DownloadDetailsActivity> controller;
    private DownloadDetailsActivity activity;
    private DownloadDetailsActivity.TabFragment tabs;

    @Before
    public void setUp() throws Exception {
        box = PairedBox.start();
        // dn=Concert names the task; its list row and its details title are found by that name.
        task = box.downloads.add("magnet:?xt=urn:btih:0123456789abcdef&dn=Concert");

        DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        Wait.until(() -> downloads.mFragment.getFragment(0) != null);
        AbsListView list = ((DownloadsFragment) downloads.mFragment.getFragment(0)).getListView();
        Screen.tap(list, Screen.row(list, "Concert"));
        Intent details = shadowOf(downloads).getNextStartedActivity();
        // The details activity is built from the intent that the row tap started.
        controller = Robolectric.buildActivity(DownloadDetailsActivity.class, details).setup();
        activity = controller.get();
        tabs = (DownloadDetailsActivity.TabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    @SuppressWarnings("unchecked")
    private <T extends AbstractItemListFragment<?>> T page(int position) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        Wait.until(() -> tabs.getFragment(position) != null);
        T page = (T) tabs.getFragment(position);
        Wait.until(() -> page.mItems != null && !page.mItems.isEmpty());
        return page;
    }

    @Test
    public void showsInfoFilesLogTrackersPeersAndBlacklist() {
        Wait.until(() -> ((TextView) activity.findViewById(R.id.name)).getText().toString().equals("Concert"));

        DownloadFilesFragment files = page(1);
        assertEquals(2, files.mItems.size());
        Screen.tap(files.getListView(), Screen.row(files.getListView(), "Concert.mkv"));
        // Tapping a file row opens its menu; picking high sets the first file's priority on the
        // box to "high".
        Screen.pick(R.id.action_high);
        Wait.until(() -> "high".equals(task.files.get(0).priority));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        Wait.until(() -> ((TextView) activity.findViewById(R.id.log)).getText().toString().contains("Téléchargement ajouté"));

        DownloadTrackersFragment trackers = page(3);
        shadowOf(activity).clickMenuItem(R.id.action_add_tracker);
        // The tracker URL is typed into the dialog and confirmed, which brings the tracker list to
        // two.
        Screen.answer("udp://tracker2.example.org:80/announce", AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> trackers.mItems.size() == 2);
        Screen.tap(trackers.getListView(), Screen.row(trackers.getListView(), "tracker2"));
        Screen.pick(R.id.action_disable);
        Wait.until(() -> !task.trackers.get(1).isEnabled);
        Screen.tap(trackers.getListView(), Screen.row(trackers.getListView(), "tracker2"));
        Screen.pick(R.id.action_delete);
        Wait.until(() -> task.trackers.size() == 1 && trackers.mItems.size() == 1);

        DownloadPeersFragment peers = page(4);
        Screen.tap(peers.getListView(), Screen.row(peers.getListView(), "192.0.2.10"));
        // Blocking the peer for an hour drops it from the peers list and puts its host on the
        // blacklist page.
        Screen.pick(R.id.action_block_1h);
        Wait.until(() -> peers.mItems.size() == 1);

        DownloadBlacklistFragment blacklist = page(5);
        assertEquals("192.0.2.10", blacklist.mItems.get(0).host);
        // Emptying the blacklist clears both the box's list and the page.
        shadowOf(activity).clickMenuItem(R.id.action_empty_blacklist);
        Wait.until(() -> box.downloads.blacklist.isEmpty() && blacklist.mItems.isEmpty());
    }

    @Test
    public void pausesFromTheMenuBrowsesTheFolderAndDeletes() {
        shadowOf(activity).clickMenuItem(R.id.action_pause);
        Wait.until(() -> "stopped".equals(task.status));
        DownloadInfoFragment info = (DownloadInfoFragment) tabs.getFragment(0);
        // The info page's task must also show stopped, not only the box's task.
        Wait.until(() -> info.mTask.status == DownloadTask.Status.stopped);

        shadowOf(activity).clickMenuItem(R.id.action_see_log);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileBrowserActivity.class.getName(), browser.getComponent().getClassName());
        // The see-log item opens the file browser at the task's folder. The rootPath extra is
        // encoded, so it is decoded before it is compared.
        assertEquals(DownloadsArea.DEFAULT_DIR, DownloadsArea.decode(browser.getStringExtra("rootPath")));

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        Screen.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> activity.isFinishing());
        assertTrue(box.downloads.tasks.isEmpty());
        // Deleting removes the task from the box, while its files stay: filesErased stays false.
        assertFalse(task.filesErased);
    }

    @Test
    public void pollsNoMoreOnceLeftDuringAFetchAndAgainOnceBack() {
        // Counts the box's task reads. Setting held to a pending future keeps the next read's
        // reply back until the future completes.
        DownloadsArea.Reads reads = box.downloads.taskReads;
        int count = reads.count;
        reads.held = new CompletableFuture<>();
        // Two seconds of main-looper time start one poll, whose reply is then held.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Wait.until(() -> reads.count == count + 1);
        // Left while the poll's reply is on its way
        controller.pause().stop();
        // The reply is released only after the activity is stopped, so it reaches a screen that is
        // no longer shown.
        reads.held.complete(null);
        Wait.call(EvlevelOsService.Factory.getInstance().getDownloadFeeds());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Wait.call(EvlevelOsService.Factory.getInstance().getDownloadFeeds());
        // The count stays at one read more than before, even after two more seconds, so no poll
        // ran while the activity was stopped.
        assertEquals(count + 1, reads.count);

        controller.start();
        // Once started again, the next two seconds add exactly one more read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Wait.until(() -> reads.count == count + 2);
    }
}
