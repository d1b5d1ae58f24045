package fr.evlevel.android.compagnon.files;

import static fr.evlevel.android.compagnon.files.Screens.answer;
import static fr.evlevel.android.compagnon.files.Screens.click;
import static fr.evlevel.android.compagnon.files.Screens.dialog;
import static fr.evlevel.android.compagnon.files.Screens.names;
import static fr.evlevel.android.compagnon.files.Screens.open;
import static fr.evlevel.android.compagnon.files.Screens.rowMenu;
import static fr.evlevel.android.compagnon.files.Screens.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.standin.Box;
import fr.evlevel.android.standin.FilesArea;

/**
 * Files between the phone and the box: uploads into the shown folder, downloads to the phone, and
 * files opened in another app through a temporary share link.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransfersTest {
    private static final String ROOT = "/Disque dur";

    private Box box;
    private FileBrowserActivity activity;
    private NotificationManager notifications;
    private final Screens.Services services = new Screens.Services();

    @Before
    public void setUp() throws Exception {
        box = PairedBox.start();
        box.files.put(ROOT + "/Documents/a.txt", "bonjour".getBytes());
        box.files.put(ROOT + "/Documents/b.pdf", new byte[]{37, 80, 68, 70});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = Screens.openBrowser();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    private void upload(FileListFragment list, File file) {
        list.mSplitBar.getMenu().performIdentifierAction(R.id.menu_item_file_list_overflow_upload, 0);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void uploadsIntoTheShownFolderAndAnswersAConflict() throws Exception {
        FileListFragment documents = open(activity, "Disque dur", "Documents");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Files.write(file.toPath(), new byte[700000]);
        upload(documents, file);
        services.until(() -> names((FileListFragment) shown(activity)).contains("photo.jpg"));
        assertEquals(700000, box.files.find(ROOT + "/Documents/photo.jpg").content.length);

        // The same name again: the box asks, the notification's "overwrite" answers.
        Files.write(file.toPath(), "nouvelle".getBytes());
        upload((FileListFragment) shown(activity), file);
        services.until(() -> shadowOf(notifications).getNotification(R.id.notification_upload_conflict) != null);
        Notification conflict = shadowOf(notifications).getNotification(R.id.notification_upload_conflict);
        assertEquals("Remplacer", conflict.actions[1].title.toString());
        conflict.actions[1].actionIntent.send();
        services.until(() -> box.files.find(ROOT + "/Documents/photo.jpg").content.length == 8);
        assertArrayEquals("nouvelle".getBytes(), box.files.find(ROOT + "/Documents/photo.jpg").content);
    }

    @Test
    public void downloadsAFileThatNoAppOpens() throws Exception {
        // As on a phone, the public Downloads folder is in the external storage.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        FileListFragment documents = open(activity, "Disque dur", "Documents");
        // No app opens text here: the browser offers to download it.
        click(documents.getListView(), "a.txt");
        assertEquals(activity.getString(R.string.filesystem_ask_dowload_popup_message),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        answer(null);
        File saved = new File(downloads, "a.txt");
        services.until(() -> shadowOf(notifications).getNotification(FilesArea.encode(ROOT + "/Documents/a.txt"), R.id.notification_download_success) != null);
        assertEquals("bonjour", new String(Files.readAllBytes(saved.toPath())));

        // A file gone from the box ends with the error notification.
        box.files.find(ROOT + "/Documents").children.remove("b.pdf");
        rowMenu(documents.getListView(), "b.pdf", R.id.menu_item_file_list_file_download);
        services.until(() -> shadowOf(notifications).getNotification(FilesArea.encode(ROOT + "/Documents/b.pdf"), R.id.notification_download_error) != null);
    }

    @Test
    public void opensAFileInAnotherAppThroughATemporaryLink() {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.PdfActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        try {
            filter.addDataType("application/pdf");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        click(open(activity, "Disque dur", "Documents").getListView(), "b.pdf");
        Wait.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult view = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, box.files.shareLinks.size());
        assertEquals(box.files.shareLinks.values().iterator().next().fullurl, view.intent.getDataString());
        assertEquals("application/pdf", view.intent.getType());

        // Back from the viewer, the temporary link goes.
        shadowOf(activity).receiveResult(view.intent, Activity.RESULT_OK, null);
        Wait.until(() -> box.files.shareLinks.isEmpty());
        assertTrue(names((FileListFragment) shown(activity)).contains("b.pdf"));
    }
}
