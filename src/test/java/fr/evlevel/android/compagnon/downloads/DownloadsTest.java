/*
 * Exercises DownloadsActivity's pages against the box's downloader: listing and polling, adding
 * from a URL, a local torrent file or the advanced dialog, per-row popup actions, bulk menu
 * actions, the settings screen and recreation. open builds the activity, moves the ViewPager to a
 * page and waits until that page's DownloadsFragment exists and has loaded mItems. poll advances
 * the paused main looper by 3 s so the screen's next periodic read can run. Tests prepare state
 * directly on box.downloads, act through Screen, then wait on the fragment's list or the box's
 * tasks, since replies arrive asynchronously.
 */
package fr.evlevel.android.compagnon.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.files.PathPickerDialog;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.compagnon.tile.TileService;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.DownloadTask;
import fr.evlevel.android.standin.Box;
import fr.evlevel.android.standin.DownloadsArea;

/**
 * The downloads screen against the box's downloader: the lists, adding, the row and bulk actions.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private Box box;
    /**
     * Set by open or by tests that build the activity themselves; pickFile and choose read it.
     */
    private DownloadsActivity activity;

    @Before
    public void setUp() throws Exception {
        box = PairedBox.start();
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    private DownloadsFragment open(int page) {
        // The page is selected after setup, so its fragment may not exist yet; the two waits below
        // cover its creation and then its first reply, before which mItems is null.
        activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
        Wait.until(() -> activity.mFragment.getFragment(page) != null);
        DownloadsFragment fragment = (DownloadsFragment) activity.mFragment.getFragment(page);
        Wait.until(() -> fragment.mItems != null);
        return fragment;
    }

    private void poll() {
        // Runs the tasks due within 3 s of paused clock time, enough for the screen's next read of
        // the box.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    @Test
    public void listsAllAndOngoingWhileShownAndOpensOne() throws Exception {
        // A finished task with all bytes received, which should show on the all page but not on
        // the ongoing page.
        DownloadsArea.Task done = box.downloads.add("https://example.org/fini.iso");
        done.status = "done";
        done.rxBytes = done.size;
        box.downloads.add("https://example.org/film.mkv");

        DownloadsFragment all = open(0);
        Wait.until(() -> all.mItems.size() == 2);
        // Newest first
        assertEquals("film.mkv", all.mItems.get(0).name);
        // The progress seen now must rise after a poll, so the list is refreshed from the box
        // rather than loaded once.
        int progress = all.mItems.get(0).rxPct;
        poll();
        Wait.until(() -> all.mItems.get(0).rxPct > progress);

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        Wait.until(() -> activity.mFragment.getFragment(1) != null);
        DownloadsFragment ongoing = (DownloadsFragment) activity.mFragment.getFragment(1);
        poll();
        // Only film.mkv is ongoing: the finished fini.iso is left out of page 1.
        Wait.until(() -> ongoing.mItems != null && ongoing.mItems.size() == 1);
        assertEquals("film.mkv", ongoing.mItems.get(0).name);

        AbsListView list = ongoing.getListView();
        Screen.tap(list, Screen.row(list, "film.mkv"));
        // Tapping a row starts DownloadDetailsActivity with the task parcelled under
        // "downloadTask".
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("film.mkv", ((DownloadTask) details.getParcelableExtra("downloadTask")).name);
    }

    @Test
    public void pollsNoMoreOnceLeftDuringAFetchAndAgainOnceBack() {
        ActivityController<DownloadsActivity> controller = Robolectric.buildActivity(DownloadsActivity.class).setup();
        // Waiting for the first results means the periodic read is running before the count is
        // taken.
        Wait.until(() -> controller.get().mFragment.mLastResults != null);
        DownloadsArea.Reads reads = box.downloads.listReads;
        int count = reads.count;
        // A held future makes the box hold back its next list reply until the test completes it.
        reads.held = new CompletableFuture<>();
        poll();
        // One more read means the poll's request has reached the box and its reply is pending.
        Wait.until(() -> reads.count == count + 1);
        // Left while the poll's reply is on its way
        controller.pause().stop();
        // The reply is released only after the screen has paused and stopped.
        reads.held.complete(null);
        // Awaiting further calls through the same service, around another 3 s of clock, gives a
        // late reply and any poll it could reschedule the time to appear in the count.
        Wait.call(EvlevelOsService.Factory.getInstance().getDownloadFeeds());
        poll();
        Wait.call(EvlevelOsService.Factory.getInstance().getDownloadFeeds());
        // The count stays at one more than before: no read happened while the screen was stopped.
        assertEquals(count + 1, reads.count);

        // Starting the screen again must bring the polling back, one more read.
        controller.start();
        Wait.until(() -> reads.count == count + 2);
    }

    @Test
    public void addsFromAUrlOpenedFromTheDashboard() {
        // The activity is opened with the dashboard tile's intent instead of a plain launch.
        activity = Robolectric.buildActivity(DownloadsActivity.class, PairedBox.openTile(TileService.Tile.DOWNLOADS)).setup().get();
        Wait.until(() -> activity.mFragment.getFragment(0) != null);
        DownloadsFragment all = (DownloadsFragment) activity.mFragment.getFragment(0);
        Wait.until(() -> all.mItems != null);

        activity.findViewById(R.id.fab_new_download).performClick();
        // answer types into the first text field of the dialog and presses the given button.
        Screen.answer("magnet:?xt=urn:btih:0123456789abcdef&dn=Vacances", AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> all.mItems.size() == 1);
        assertEquals("Vacances", all.mItems.get(0).name);
        assertEquals(DownloadTask.Type.bt, all.mItems.get(0).type);
        // Adding is confirmed with a toast.
        assertEquals(activity.getString(R.string.downloads_new_task_confirmation_toast), ShadowToast.getTextOfLatestToast());
    }

    private File file(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Both picked files get these same bytes, so refusing notes.txt cannot come from its
            // content.
            out.write("d8:announce0:e".getBytes());
        }
        return file;
    }

    /**
     * Picks a file in the system's chooser, from the URL dialog.
     */
    private void pickFile(File file) {
        // The URL dialog's neutral button opens the system document chooser.
        Screen.dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // A one-element array lets the lambda keep the started intent; the wait ends once the
        // activity has asked for a result.
        ShadowActivity.IntentForResult[] chooser = new ShadowActivity.IntentForResult[1];
        Wait.until(() -> (chooser[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser[0].intent.getAction());
        // The picked file is returned as the chooser's result, as a file URI.
        shadowOf(activity).receiveResult(chooser[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void addsALocalTorrentAndRefusesOtherFiles() throws Exception {
        // Read permission is granted so the picked file can be read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        DownloadsFragment all = open(0);
        activity.findViewById(R.id.fab_new_download).performClick();
        pickFile(file("notes.txt"));
        assertEquals(activity.getString(R.string.downloads_wrong_file_type_error_toast), ShadowToast.getTextOfLatestToast());

        // The URL dialog is back.
        pickFile(file("serie.torrent"));
        // After a torrent is picked the URL dialog is shown again and confirmed here.
        Screen.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> all.mItems.size() == 1);
        assertEquals("serie", all.mItems.get(0).name);
        assertEquals(DownloadTask.Type.bt, all.mItems.get(0).type);
    }

    @Test
    public void addsSeveralLinksWithALoginIntoAFolder() {
        // Folders are created on the box so the path picker has something to browse.
        box.files.mkdirs("/Disque dur/Vidéos");
        DownloadsFragment all = open(0);
        activity.findViewById(R.id.fab_new_download_advanced).performClick();
        AlertDialog dialog = Screen.dialog();
        ((EditText) dialog.findViewById(R.id.dlg_advanced_url)).setText("https://example.org/a.zip,ftp://example.org/b.iso");
        ((CheckBox) dialog.findViewById(R.id.check_auth)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.dlg_advanced_login)).setText("marie");
        ((EditText) dialog.findViewById(R.id.dlg_advanced_pwd)).setText("secret");
        ((CheckBox) dialog.findViewById(R.id.mode_folder)).setChecked(true);

        // The destination is picked in the box's folders.
        dialog.findViewById(R.id.btn_select_download_path).performClick();
        choose("Disque dur", "Vidéos");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The comma-separated URL field gives two tasks, each with the login, password, recursive
        // flag and folder checked below.
        Wait.until(() -> all.mItems.size() == 2);
        for (DownloadsArea.Task task : box.downloads.tasks) {
            assertEquals("marie", task.username);
            assertEquals("secret", task.password);
            assertTrue(task.recursive);
            // The task's downloadDir is stored encoded; decode gives back the chosen path.
            assertEquals("/Disque dur/Vidéos", DownloadsArea.decode(task.downloadDir));
        }
        // Index 0 holds the ftp link, the second URL typed, in line with the newest-first order
        // seen earlier.
        assertEquals(DownloadTask.Type.ftp, all.mItems.get(0).type);
    }

    /**
     * Opens these folders in turn in the folder picker, then selects the last one.
     */
    private void choose(String... names) {
        // One-element array so the lambda can hand back the picker it finds.
        PathPickerDialog[] picker = new PathPickerDialog[1];
        Wait.until(() -> {
            for (Fragment fragment : activity.mFragment.getChildFragmentManager().getFragments()) {
                // Only a picker whose view already exists is taken, because its list and buttons
                // are used right after.
                if (fragment instanceof PathPickerDialog && fragment.getView() != null) {
                    picker[0] = (PathPickerDialog) fragment;
                }
            }
            return picker[0] != null;
        });
        View view = picker[0].getView();
        for (String name : names) {
            ListView list = view.findViewById(R.id.item_list);
            Screen.tap(list, Screen.row(list, name));
            // The path label must show the folder just opened before the next name is looked up in
            // the refreshed list.
            Wait.until(() -> ((TextView) view.findViewById(R.id.path)).getText().toString().equals(name));
        }
        // Selecting sets the last opened folder as the download path in the advanced dialog.
        view.findViewById(R.id.select_path_btn).performClick();
    }

    @Test
    public void pausesResumesSetsTheRatioAndRemovesWithFiles() throws Exception {
        box.downloads.add("magnet:?xt=urn:btih:0123456789abcdef&dn=Concert");
        DownloadsFragment all = open(0);
        AbsListView list = all.getListView();

        // Each row's action view opens the popup menu that Screen.pick reads.
        Screen.row(list, "Concert").findViewById(R.id.action).performClick();
        Screen.pick(R.id.menu_download_pause);
        // Pausing stops the task, and the screen confirms the action with a toast.
        Wait.until(() -> all.mItems.get(0).status == DownloadTask.Status.stopped);
        assertEquals(activity.getString(R.string.downloads_action_done_toast), ShadowToast.getTextOfLatestToast());

        // A stopped download offers to resume, not to pause.
        Screen.row(list, "Concert").findViewById(R.id.action).performClick();
        // Screen.pick asserts that an item is visible; here the pause item must be hidden instead.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_download_pause).isVisible());
        Screen.pick(R.id.menu_download_resume);
        Wait.until(() -> all.mItems.get(0).status == DownloadTask.Status.downloading);

        Screen.row(list, "Concert").findViewById(R.id.action).performClick();
        Screen.pick(R.id.menu_download_ratio);
        Screen.answer("2.5", AlertDialog.BUTTON_POSITIVE);
        // The ratio typed as 2.5 reaches the task as 250, a hundredfold value.
        Wait.until(() -> all.mItems.get(0).stopRatio == 250);

        Screen.row(list, "Concert").findViewById(R.id.action).performClick();
        Screen.pick(R.id.menu_download_remove_files);
        // The box task is taken before removal so filesErased can be checked after it leaves the
        // list.
        DownloadsArea.Task task = box.downloads.tasks.get(0);
        Screen.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> all.mItems.isEmpty());
        assertTrue(task.filesErased);
    }

    @Test
    public void retriesAFailedDownload() throws Exception {
        // fail marks the added task as failed with the "http_404" error.
        box.downloads.fail(box.downloads.add("https://example.org/perdu.zip"), "http_404");
        DownloadsFragment all = open(0);
        Screen.row(all.getListView(), "perdu.zip").findViewById(R.id.action).performClick();
        Screen.pick(R.id.menu_download_restart);
        Wait.until(() -> all.mItems.get(0).status == DownloadTask.Status.downloading);
    }

    @Test
    public void stopsAllThenClearsTheFinished() throws Exception {
        // One finished task and two running ones.
        DownloadsArea.Task done = box.downloads.add("https://example.org/fini.iso");
        done.status = "done";
        box.downloads.add("https://example.org/a.zip");
        box.downloads.add("https://example.org/b.zip");
        DownloadsFragment all = open(0);
        // The bulk actions rest on the ongoing page's count.
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // The bulk actions rest on mHasOngoing, which is only set once the ongoing page has
        // loaded.
        Wait.until(() -> activity.mFragment.mHasOngoing);

        shadowOf(activity).clickMenuItem(R.id.menu_downloads_stop_all);
        // Stop all stops the two running tasks; the finished one is not among the stopped.
        Wait.until(() -> box.downloads.tasks.stream().filter(t -> "stopped".equals(t.status)).count() == 2);
        shadowOf(activity).clickMenuItem(R.id.menu_downloads_clear_done);
        // Clearing removes the finished task on the box; a poll is then needed for the all page to
        // show two rows.
        Wait.until(() -> box.downloads.tasks.size() == 2);
        poll();
        Wait.until(() -> all.mItems.size() == 2);
    }

    @Test
    public void opensTheDownloadSettings() {
        open(0);
        shadowOf(activity).clickMenuItem(R.id.menu_downloads_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        DownloadSettingsActivity screen = Robolectric.buildActivity(DownloadSettingsActivity.class, settings).setup().get();
        Wait.until(() -> screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        DownloadSettingsActivity.DownloadSettingsFragment page = (DownloadSettingsActivity.DownloadSettingsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        EditTextPreference maxTasks = page.findPreference(screen.getString(R.string.pref_key_downloads_max_tasks));
        // The shown value comes from the box's settings, which read 5 before the change.
        assertEquals("5", maxTasks.getText());
        // callChangeListener plays the part of a user edit: the text is only set when the listener
        // accepts 3.
        if (maxTasks.callChangeListener("3")) {
            maxTasks.setText("3");
        }
        // Saving writes 3 to the box's max_downloading_tasks and finishes the screen.
        shadowOf(screen).clickMenuItem(R.id.menu_save);
        Wait.until(screen::isFinishing);
        assertEquals(3, box.downloads.config.get("max_downloading_tasks").getAsInt());
    }

    @Test
    public void aRecreatedScreenKeepsOneList() {
        ActivityController<DownloadsActivity> controller = Robolectric.buildActivity(DownloadsActivity.class).setup();
        // After recreation the fragment manager must hold a single fragment, and mFragment must be
        // that added one.
        controller.recreate();
        DownloadsActivity recreated = controller.get();
        assertEquals(1, recreated.getSupportFragmentManager().getFragments().size());
        assertTrue(recreated.mFragment.isAdded());
    }
}
