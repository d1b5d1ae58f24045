/*
 * Runs three sharing flows end to end through the file browser, against the box that PairedBox
 * starts. The first creates a share link from a folder's row menu, then deletes it from the links
 * screen. The second pauses, resumes and removes a copy task. The third casts a video file to a
 * receiver. Each test seeds the box's FilesArea, drives the screens through the Screens helpers or
 * the local popup helper, and checks both the box's recorded state and what the screens show.
 * setUp starts the box and opens the browser before every test, and tearDown stops the box.
 */
package fr.evlevel.android.compagnon.files;

import static fr.evlevel.android.compagnon.files.Screens.answer;
import static fr.evlevel.android.compagnon.files.Screens.dialog;
import static fr.evlevel.android.compagnon.files.Screens.names;
import static fr.evlevel.android.compagnon.files.Screens.open;
import static fr.evlevel.android.compagnon.files.Screens.rowMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcelable;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.compagnon.utils.ShareProxy;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.FileTask;
import fr.evlevel.android.fbxosapi.requestdata.FileOperationData;
import fr.evlevel.android.standin.Box;
import fr.evlevel.android.standin.FilesArea;

/**
 * Share links, the file tasks screen and the "player" item, from the file browser.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * Root path of the partition that the tests open as "Disque dur".
     */
    private static final String ROOT = "/Disque dur";

    private Box box;
    private FileBrowserActivity activity;

    @Before
    public void setUp() throws Exception {
        box = PairedBox.start();
        // Every test starts with one 300-byte file in Films. This gives a Films folder to share or
        // copy and b.mkv to cast.
        box.files.put(ROOT + "/Films/b.mkv", new byte[300]);
        activity = Screens.openBrowser();
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    /**
     * Unlike Screens.rowMenu, this taps the row itself and expects that tap to open the popup. The
     * position is used as a child index, so the wait counts laid-out children.
     */
    private void popup(AbsListView list, int position, int itemId) {
        Wait.until(() -> list.getChildCount() > position);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(itemId).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    @Test
    public void sharesALinkThenDeletesItFromTheLinksScreen() {
        FileListFragment root = open(activity, "Disque dur");
        rowMenu(root.getListView(), "Films", R.id.menu_item_file_list_allfiletypes_share);
        // The second duration: one day.
        ListView durations = dialog().getListView();
        // No row view is passed; the click goes by position 1 and id 1 only.
        durations.performItemClick(null, 1, 1);
        // The chooser is started some time after the pick, so the test waits for it before taking
        // it.
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        FilesArea.ShareLink link = box.files.shareLinks.values().iterator().next();
        assertEquals("Films", link.name);
        // expire is in seconds since the epoch. It must fall within 60 s of now plus 86400, the
        // one day picked, which leaves room for the time the test takes.
        assertTrue(Math.abs(link.expire - (System.currentTimeMillis() / 1000 + 86400)) < 60);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps the send intent, whose stream extra must be the link's full URL.
        assertEquals(link.fullurl, send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // The chooser's own entry sends the address as text.
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The first initial intent is built into a ShareProxy, and creating it is enough for it to
        // start its own activity.
        ShareProxy proxy = Robolectric.buildActivity(ShareProxy.class, (Intent) initial[0]).create().get();
        Intent text = shadowOf(proxy).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link.fullurl, text.getStringExtra(Intent.EXTRA_TEXT));

        // Opens the links screen from the split bar's overflow, then builds that screen from the
        // intent the browser started.
        root.mSplitBar.getMenu().performIdentifierAction(R.id.menu_item_file_list_overflow_sharelinks, 0);
        ShareLinksActivity links = Robolectric.buildActivity(ShareLinksActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ShareLinkListFragment list = (ShareLinkListFragment) links.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Waits until the list holds exactly the one link.
        Wait.until(() -> list.mItems != null && list.mItems.size() == 1);
        popup(list.getListView(), 0, R.id.share_link_delete);
        Wait.until(() -> list.mItems.isEmpty());
        // Deleting from the row's popup must empty both the list and the box's links map.
        assertTrue(box.files.shareLinks.isEmpty());
    }

    @Test
    public void pausesResumesAndRemovesATask() {
        box.files.stepsPerTask = 1000;
        FileListFragment root = open(activity, "Disque dur");
        // The copy is started through the API client rather than the UI. It copies Films into the
        // root with conflict mode both. Wait.call blocks for the reply, whose id keys the box's
        // task record.
        Wait.Reply<FileTask> copy = Wait.call(EvlevelOsService.Factory.getInstance().copyFiles(new FileOperationData.Copy(
                new ArrayList<>(Arrays.asList(FilesArea.encode(ROOT + "/Films"))), FilesArea.encode(ROOT), FileOperationData.Copy.ConflictMode.both)));
        FilesArea.Task task = box.files.tasks.get(copy.result.id);

        root.mSplitBar.getMenu().performIdentifierAction(R.id.menu_item_file_list_overflow_filesystem_tasks, 0);
        // The tasks screen is opened the same way as the links screen, from the overflow and then
        // the started intent.
        FilesystemTasksActivity tasks = Robolectric.buildActivity(FilesystemTasksActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        FilesystemTaskListFragment list = (FilesystemTaskListFragment) tasks.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Wait.until(() -> list.mItems != null && list.mItems.size() == 1);

        popup(list.getListView(), 0, R.id.context_filesystem_task_pause);
        // Screens.until keeps the clock moving so the screen can refresh. The box's task state and
        // the listed state must both show paused.
        Screens.until(() -> task.state.equals("paused") && list.mItems.get(0).state == FileTask.State.paused);
        popup(list.getListView(), 0, R.id.context_filesystem_task_resume);
        Screens.until(() -> task.state.equals("running") && list.mItems.get(0).state == FileTask.State.running);
        // A task that is not finished is only removed once confirmed.
        popup(list.getListView(), 0, R.id.context_filesystem_task_remove);
        // null presses OK without typing, since the confirmation dialog has no field.
        answer(null);
        // Removal is done only when the box holds no task and the list is empty.
        Screens.until(() -> box.files.tasks.isEmpty() && list.mItems.isEmpty());
    }

    @Test
    public void sendsAVideoToAReceiverOfTheLocalBox() {
        // The box offers a single receiver, so the picker is expected to show exactly one row.
        box.files.receivers.add(new FilesArea.Receiver("Salon", true, true, null));
        FileListFragment films = open(activity, "Disque dur", "Films");
        rowMenu(films.getListView(), "b.mkv", R.id.menu_item_file_list_allfiletypes_cast);
        ListView receivers = dialog().getListView();
        // The receivers dialog fills in after it opens, so the test waits for its one row before
        // tapping it.
        Wait.until(() -> receivers.getCount() == 1);
        receivers.performItemClick(null, 0, 0);
        Wait.until(() -> box.files.played.size() == 1);
        // The play request the box recorded must name this receiver, with media type video.
        assertEquals("Salon", box.files.played.get(0).get("receiver").getAsString());
        assertEquals("video", box.files.played.get(0).get("media_type").getAsString());
        // The media sent is the URL of the first share link the box holds.
        assertEquals(box.files.shareLinks.values().iterator().next().fullurl, box.files.played.get(0).get("media").getAsString());
        // Casting leaves the folder listing as it was.
        assertEquals(Arrays.asList("b.mkv"), names(films));
    }
}
