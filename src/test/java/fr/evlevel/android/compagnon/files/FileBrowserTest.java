/*
 * Drives FileBrowserActivity and PathPickerDialog under Robolectric against the box that
 * PairedBox.start() launches. setUp fills that box with a Films folder holding two files and a
 * subfolder, plus an empty Musique folder. Each test opens screens through the Screens helpers,
 * acts on rows, menus and dialogs, then waits until the box's tree and the shown list agree.
 * Paste, delete, extract and archive are awaited with services.until, which runs the app's
 * services while it polls. Browsing and renaming are awaited with Wait.until alone.
 */
package fr.evlevel.android.compagnon.files;

import static fr.evlevel.android.compagnon.files.Screens.answer;
import static fr.evlevel.android.compagnon.files.Screens.click;
import static fr.evlevel.android.compagnon.files.Screens.listed;
import static fr.evlevel.android.compagnon.files.Screens.names;
import static fr.evlevel.android.compagnon.files.Screens.open;
import static fr.evlevel.android.compagnon.files.Screens.rowMenu;
import static fr.evlevel.android.compagnon.files.Screens.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.EvlevelFile;
import fr.evlevel.android.standin.Box;

/**
 * The file browser against the box's disk: browsing, and the file operations, which run as box
 * tasks that FileOperationsService follows to their end.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    /**
     * Box path of the partition folder; the screens show only its last segment, "Disque dur".
     */
    private static final String ROOT = "/Disque dur";

    private Box box;
    private FileBrowserActivity activity;
    /**
     * One helper per test, used to run services and wait on their work.
     */
    private final Screens.Services services = new Screens.Services();

    @Before
    public void setUp() throws Exception {
        box = PairedBox.start();
        // The clipboard is a singleton that lives across tests, so each test starts with nothing
        // copied or cut.
        FileBrowserActivity.Clipboard.getInstance().clear();
        // The sizes drive the size sort: b.mkv at 300 bytes lists before a.txt at 10.
        box.files.put(ROOT + "/Films/b.mkv", new byte[300]);
        box.files.put(ROOT + "/Films/a.txt", new byte[10]);
        // mkdirs leaves Séries and Musique as empty folders, so Musique shows no rows until a test
        // adds files to it.
        box.files.mkdirs(ROOT + "/Films/Séries");
        box.files.mkdirs(ROOT + "/Musique");
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    /**
     * Checks that the item is visible before firing it, so a menu hidden in the current state
     * fails here rather than as a later timeout.
     */
    private void menu(FileListFragment list, int itemId) {
        MenuItem item = list.mSplitBar.getMenu().findItem(itemId);
        assertTrue(item.isVisible());
        list.mSplitBar.getMenu().performIdentifierAction(itemId, 0);
    }

    @Test
    public void browsesSortsAndRefreshes() {
        activity = Screens.openFromDashboard();
        FileListFragment root = open(activity, "Disque dur");
        assertEquals(Arrays.asList("Films", "Musique"), names(root));

        click(root.getListView(), "Films");
        FileListFragment films = listed(activity, "Films");
        // Folders first, then by name.
        assertEquals(Arrays.asList("Séries", "a.txt", "b.mkv"), names(films));
        // The size sort keeps folders first, then the biggest file first: Séries, b.mkv (300),
        // a.txt (10).
        menu(films, R.id.menu_sort_size);
        assertEquals(Arrays.asList("Séries", "b.mkv", "a.txt"), names(films));

        // c.txt is written straight into the box, so only the refresh can bring it into the list,
        // and the wait covers the reload.
        box.files.put(ROOT + "/Films/c.txt", new byte[1]);
        menu(films, R.id.menu_item_file_list_overflow_refresh);
        Wait.until(() -> names((FileListFragment) shown(activity)).contains("c.txt"));

        click(((FileListFragment) shown(activity)).getListView(), "Séries");
        listed(activity, "Séries");
        // Films and Séries each pushed one entry over the root list, which is not itself on the
        // back stack.
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        // Back goes up one folder and reads it again.
        box.files.put(ROOT + "/Films/d.txt", new byte[1]);
        activity.onBackPressed();
        Wait.until(() -> names(listed(activity, "Films")).contains("d.txt"));
        click(((FileListFragment) shown(activity)).getListView(), "Séries");
        listed(activity, "Séries");
        // The bread crumbs: the partition's folder, then one per folder opened; a tap goes there.
        ViewGroup crumbs = (ViewGroup) ((ViewGroup) activity.getSupportActionBar().getCustomView()).getChildAt(0);
        // One crumb each for Disque dur, Films and Séries.
        assertEquals(3, crumbs.getChildCount());
        assertEquals("Disque dur", ((TextView) crumbs.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // Tapping the first crumb jumps straight to the partition, skipping Films.
        crumbs.getChildAt(0).performClick();
        assertEquals(Arrays.asList("Films", "Musique"), names(listed(activity, "Disque dur")));
    }

    @Test
    public void sortsByTypeFilesWithAndWithoutExtension() {
        // notes has no extension, so the type sort puts it first; mkv then comes before xyz.
        box.files.put(ROOT + "/Musique/a.xyz", new byte[1]);
        box.files.put(ROOT + "/Musique/notes", new byte[1]);
        box.files.put(ROOT + "/Musique/video.mkv", new byte[1]);
        activity = Screens.openBrowser();
        FileListFragment music = open(activity, "Disque dur", "Musique");
        menu(music, R.id.menu_sort_type);
        // Files without an extension first, then by extension.
        assertEquals(Arrays.asList("notes", "video.mkv", "a.xyz"), names(music));
    }

    @Test
    public void createsAFolderAndPastesACopyIntoIt() {
        activity = Screens.openBrowser();
        FileListFragment root = open(activity, "Disque dur");
        // The overflow item opens a name dialog, which answer fills with Copies and confirms.
        menu(root, R.id.menu_item_file_list_overflow_create_directory);
        answer("Copies");
        Wait.until(() -> names((FileListFragment) shown(activity)).contains("Copies"));
        // dir proves the box made a folder, not an empty file.
        assertTrue(box.files.find(ROOT + "/Copies").dir);

        click(((FileListFragment) shown(activity)).getListView(), "Films");
        // Copy only records a.txt; nothing changes on the box until the paste.
        rowMenu(listed(activity, "Films").getListView(), "a.txt", R.id.menu_item_file_list_allfiletypes_copy);
        // Home goes up one folder, from Films to the partition list.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        click(listed(activity, "Disque dur").getListView(), "Copies");
        FileListFragment copies = listed(activity, "Copies");
        menu(copies, R.id.menu_item_file_list_overflow_paste);

        // The copy is a task on the box, followed by the service until it is done.
        services.until(() -> box.files.find(ROOT + "/Copies/a.txt") != null);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // 1000 plus the task id, as FileRulesTest shows; the paste is the only task, id 1.
        services.until(() -> shadowOf(notifications).getNotification(1001) != null);
        assertEquals("Copie de 1 élément terminée",
                shadowOf(shadowOf(notifications).getNotification(1001)).getContentText().toString());
        Wait.until(() -> names((FileListFragment) shown(activity)).contains("a.txt"));
        // A copy, not a move: the source stays in Films.
        assertNotNull(box.files.find(ROOT + "/Films/a.txt"));
    }

    @Test
    public void renamesThenCutsAndDeletesSeveral() {
        activity = Screens.openBrowser();
        FileListFragment films = open(activity, "Disque dur", "Films");
        rowMenu(films.getListView(), "a.txt", R.id.menu_item_file_list_allfiletypes_rename);
        answer("notes.txt");
        Wait.until(() -> names((FileListFragment) shown(activity)).contains("notes.txt"));
        // The old name gone proves a rename rather than a copy.
        assertNull(box.files.find(ROOT + "/Films/a.txt"));

        // Several files selected: cut and delete act on all of them.
        FileListFragment list = (FileListFragment) shown(activity);
        AbsListView listView = list.getListView();
        // Checking rows starts multi-select; mCheckedFiles fills later, hence the wait for both
        // entries.
        listView.setItemChecked(Screens.position(listView, "notes.txt"), true);
        listView.setItemChecked(Screens.position(listView, "b.mkv"), true);
        Wait.until(() -> list.mCheckedFiles.size() == 2);
        // Cut is only checked for visibility here; delete is the action run.
        assertTrue(list.mActionModeToolbar.getMenu().findItem(R.id.menu_item_file_list_allfiletypes_cut).isVisible());
        list.mActionModeToolbar.getMenu().performIdentifierAction(R.id.menu_item_file_list_allfiletypes_delete, 0);
        // The delete confirmation takes no text, so null only confirms it.
        answer(null);
        // Only Séries left: both checked files gone, the unchecked subfolder kept.
        services.until(() -> box.files.list(ROOT + "/Films").equals(Arrays.asList("Séries")));
        Wait.until(() -> names((FileListFragment) shown(activity)).equals(Arrays.asList("Séries")));
    }

    @Test
    public void extractsAnArchiveAndZipsAFolder() throws IOException {
        activity = Screens.openBrowser();
        // A one-entry zip built in memory, so the extracted file can be compared byte for byte.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("photo.jpg"));
            out.write(new byte[]{1, 2, 3});
            out.closeEntry();
        }
        box.files.put(ROOT + "/Musique/album.zip", zip.toByteArray());
        FileListFragment music = open(activity, "Disque dur", "Musique");
        // Tapping an archive asks whether to extract it; the entry lands in the archive's own
        // folder, Musique.
        click(music.getListView(), "album.zip");
        answer(null);
        services.until(() -> box.files.find(ROOT + "/Musique/photo.jpg") != null);
        assertArrayEquals(new byte[]{1, 2, 3}, box.files.find(ROOT + "/Musique/photo.jpg").content);

        activity.onBackPressed();
        // Archiving Films under the name films.zip puts the zip in the partition folder, beside
        // Films.
        rowMenu(listed(activity, "Disque dur").getListView(), "Films", R.id.menu_item_file_list_allfiletypes_archive);
        answer("films.zip");
        services.until(() -> box.files.find(ROOT + "/films.zip") != null);
        Wait.until(() -> names((FileListFragment) shown(activity)).contains("films.zip"));
    }

    @Test
    public void picksAFolderAndCreatesOneThere() {
        // The picker runs in a bare FragmentActivity, apart from the browser.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PathPickerDialog picker = new PathPickerDialog();
        // A one-slot array, so the listener lambda can store the chosen folder.
        EvlevelFile[] picked = new EvlevelFile[1];
        picker.setOnPathSelectedListener(file -> picked[0] = file);
        picker.show(host.getSupportFragmentManager(), "picker");
        // The list container shows once the first listing is in, so rows can be tapped.
        Wait.until(() -> picker.getView() != null && picker.getView().findViewById(R.id.list_container).isShown());

        AbsListView list = picker.getView().findViewById(R.id.item_list);
        click(list, "Disque dur");
        // The partition holds two folders, Films listed first.
        Wait.until(() -> list.getCount() == 2 && "Films".equals(String.valueOf(list.getItemAtPosition(0))));
        picker.getView().findViewById(R.id.new_folder_btn).performClick();
        answer("Nouveau");
        // The new folder joins Films and Musique: 3 rows.
        Wait.until(() -> list.getCount() == 3);
        click(list, "Nouveau");
        // Opening the new folder shows 0 rows, since it is empty.
        Wait.until(() -> list.getCount() == 0);
        // Select returns the folder now open, Nouveau.
        picker.getView().findViewById(R.id.select_path_btn).performClick();
        assertEquals("Nouveau", picked[0].name);
        assertTrue(box.files.find(ROOT + "/Nouveau").dir);
    }

    @Test
    public void pickerShowsAFolderThatFailsToListAndOutlivesItsDismissal() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PathPickerDialog picker = new PathPickerDialog();
        picker.show(host.getSupportFragmentManager(), "picker");
        Wait.until(() -> picker.getView() != null && picker.getView().findViewById(R.id.list_container).isShown());
        AbsListView list = picker.getView().findViewById(R.id.item_list);
        click(list, "Disque dur");
        Wait.until(() -> list.getCount() == 2);

        // Gone from the box meanwhile: the folder is shown empty, its spinner stopped.
        box.files.find(ROOT).children.remove("Musique");
        click(list, "Musique");
        // The spinner stops on the failed listing as it does on a good one.
        Wait.until(() -> !picker.getView().findViewById(R.id.progress).isShown());
        assertEquals(0, list.getCount());
        // The path label still moves to Musique.
        assertEquals("Musique", ((TextView) picker.getView().findViewById(R.id.path)).getText().toString());

        // A folder made there, the picker closed before the box answers.
        box.files.mkdirs(ROOT + "/Musique");
        picker.getView().findViewById(R.id.new_folder_btn).performClick();
        // The dialog is filled and confirmed by hand so the picker can be dismissed before the box
        // replies.
        Screens.find(Screens.dialog().getWindow().getDecorView(), EditText.class).setText("Nouveau");
        Screens.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        picker.dismiss();
        // Makes the dismissal take effect at once, ahead of the box's reply.
        host.getSupportFragmentManager().executePendingTransactions();
        // The folder is still created on the box after the picker is gone.
        Wait.until(() -> box.files.find(ROOT + "/Musique/Nouveau") != null);
        // One more request, waited on to its end, gives the late reply to the dismissed picker
        // time to arrive before the test ends.
        Wait.call(EvlevelOsService.Factory.getInstance().listFiles(""));
    }
}
