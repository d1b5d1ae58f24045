/*
 * Runs uploads, downloads and open-in-another-app from FileBrowserActivity against PairedBox's
 * box, with a Documents folder seeded with a.txt and b.pdf. upload() replays the system document
 * picker: it fires the upload menu, checks an ACTION_OPEN_DOCUMENT was started and answers it with
 * a ClipData of the given URIs. document() registers content URIs with Robolectric's content
 * resolver, giving streams that hide their size, are revoked on open or fail on read. Results are
 * awaited with services.until and checked in the box's tree and in the app's notifications.
 */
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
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
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.UploadService;
import fr.evlevel.android.fbxosapi.FileUploadWebSocket;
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
        // Storage read permission is granted before the browser opens, so no test meets a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = Screens.openBrowser();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    private void upload(FileListFragment list, Uri... files) {
        list.mSplitBar.getMenu().performIdentifierAction(R.id.menu_item_file_list_overflow_upload, 0);
        // The menu must have started the system document picker; its intent is needed to deliver
        // the result.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // ClipData needs one item at creation; the remaining URIs are added after, as a picker
        // returns a multi-selection.
        ClipData picked = ClipData.newRawUri(null, files[0]);
        for (int i = 1; i < files.length; i++) {
            picked.addItem(new ClipData.Item(files[i]));
        }
        Intent result = new Intent();
        result.setClipData(picked);
        // Delivers the result to the browser as if the picker had closed with OK.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
    }

    /**
     * A document that another app serves: like a pipe, its stream tells nothing of its size. A null
     * content stands for a document whose access was taken back.
     */
    private static Uri document(String name, byte[] content, boolean readable) {
        // No provider serves this authority; ShadowContentResolver answers for this exact URI.
        Uri uri = Uri.parse("content://org.example.documents/" + name);
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // Every string column gives the name and every long column the length, so name and size
        // queries both get answers; a revoked document reports size 1.
        resolver.setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return name;
            }

            @Override
            public long getLong(int column) {
                return content == null ? 1 : content.length;
            }

            @Override
            public void close() {
            }
        });
        // The supplier runs on each open; a null content throws as a revoked grant would.
        resolver.registerInputStreamSupplier(uri, () -> {
            if (content == null) {
                throw new SecurityException("Permission Denial");
            }
            return new FilterInputStream(new ByteArrayInputStream(content)) {
                @Override
                public int available() {
                    return 0;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    // An unreadable document opens fine but its first read throws.
                    if (!readable) {
                        throw new IOException("I/O error");
                    }
                    return super.read(b, off, len);
                }
            };
        });
        return uri;
    }

    @Test
    public void uploadsIntoTheShownFolderAndAnswersAConflict() throws Exception {
        FileListFragment documents = open(activity, "Disque dur", "Documents");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Files.write(file.toPath(), new byte[700000]);
        upload(documents, Uri.fromFile(file));
        services.until(() -> names((FileListFragment) shown(activity)).contains("photo.jpg"));
        // The full 700000 bytes on the box show the file arrived whole.
        assertEquals(700000, box.files.find(ROOT + "/Documents/photo.jpg").content.length);

        // The same name again: the box asks, the notification's "overwrite" answers.
        Files.write(file.toPath(), "nouvelle".getBytes());
        upload((FileListFragment) shown(activity), Uri.fromFile(file));
        services.until(() -> shadowOf(notifications).getNotification(R.id.notification_upload_conflict) != null);
        Notification conflict = shadowOf(notifications).getNotification(R.id.notification_upload_conflict);
        // The second action of the conflict notification is the one that overwrites.
        assertEquals("Remplacer", conflict.actions[1].title.toString());
        conflict.actions[1].actionIntent.send();
        services.until(() -> box.files.find(ROOT + "/Documents/photo.jpg").content.length == 8);
        assertArrayEquals("nouvelle".getBytes(), box.files.find(ROOT + "/Documents/photo.jpg").content);
    }

    @Test
    public void uploadsTheNextFileFromItsStartAfterACancel() throws Exception {
        FileListFragment documents = open(activity, "Disque dur", "Documents");
        File film = new File(RuntimeEnvironment.getApplication().getCacheDir(), "film.mkv");
        // 2000000 bytes, enough that the cancel comes while the upload is still running.
        Files.write(film.toPath(), new byte[2000000]);
        upload(documents, Uri.fromFile(film));
        // Starts UploadService for the queued file.
        services.run();
        // Cancelled from the notification once the first chunk is out: the main looper, which
        // sends the next ones, does not run meanwhile.
        FileUploadWebSocket socket = services.get(UploadService.class).mUploadSocket;
        // Polls the socket's sent counter on the test thread, failing after 20 seconds of wall
        // time.
        for (long end = System.currentTimeMillis() + 20000; socket.mSentBytes == 0; Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        // The progress notification's first action cancels the upload.
        shadowOf(notifications).getNotification(R.id.notification_id_upload_progress).actions[0].actionIntent.send();
        services.run();

        File note = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
        Files.write(note.toPath(), "bonjour".getBytes());
        // The next file must arrive whole from its first byte: its content equals "bonjour".
        upload(documents, Uri.fromFile(note));
        services.until(() -> box.files.find(ROOT + "/Documents/note.txt") != null);
        assertArrayEquals("bonjour".getBytes(), box.files.find(ROOT + "/Documents/note.txt").content);
        // The cancelled film leaves nothing on the box.
        assertNull(box.files.find(ROOT + "/Documents/film.mkv"));
    }

    @Test
    public void uploadsOtherAppsDocumentsToTheirEndPastUnreadableOnes() {
        FileListFragment documents = open(activity, "Disque dur", "Documents");
        // A revoked document, one whose read fails, then a good one; only the last may land.
        upload(documents, document("retire.txt", null, true), document("abime.txt", new byte[10], false),
                document("note.txt", "bonjour".getBytes(), true));
        services.until(() -> box.files.find(ROOT + "/Documents/note.txt") != null);
        assertArrayEquals("bonjour".getBytes(), box.files.find(ROOT + "/Documents/note.txt").content);
        // The two failures show as an error notification rather than stopping the batch.
        assertNotNull(shadowOf(notifications).getNotification(R.id.notification_upload_error));
        assertNull(box.files.find(ROOT + "/Documents/abime.txt"));
    }

    @Test
    public void downloadsAFileThatNoAppOpens() throws Exception {
        // As on a phone, the public Downloads folder is in the external storage.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Creates the folder the download writes into.
        downloads.mkdirs();
        // External storage is set to Downloads' parent, so both paths agree.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        FileListFragment documents = open(activity, "Disque dur", "Documents");
        // No app opens text here: the browser offers to download it.
        click(documents.getListView(), "a.txt");
        assertEquals(activity.getString(R.string.filesystem_ask_dowload_popup_message),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The download prompt takes no text; null only confirms it.
        answer(null);
        File saved = new File(downloads, "a.txt");
        // The notification is tagged with the encoded box path, one per file.
        services.until(() -> shadowOf(notifications).getNotification(FilesArea.encode(ROOT + "/Documents/a.txt"), R.id.notification_download_success) != null);
        assertEquals("bonjour", new String(Files.readAllBytes(saved.toPath())));

        // A file gone from the box ends with the error notification.
        box.files.find(ROOT + "/Documents").children.remove("b.pdf");
        rowMenu(documents.getListView(), "b.pdf", R.id.menu_item_file_list_file_download);
        services.until(() -> shadowOf(notifications).getNotification(FilesArea.encode(ROOT + "/Documents/b.pdf"), R.id.notification_download_error) != null);
    }

    @Test
    public void opensAFileInAnotherAppThroughATemporaryLink() {
        // Registers a viewer for http URLs of type application/pdf, so b.pdf has an app to open
        // it, while a.txt has none.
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
        // Opening made exactly one share link, and its full URL is what the viewer receives.
        assertEquals(1, box.files.shareLinks.size());
        assertEquals(box.files.shareLinks.values().iterator().next().fullurl, view.intent.getDataString());
        assertEquals("application/pdf", view.intent.getType());

        // Back from the viewer, the temporary link goes.
        shadowOf(activity).receiveResult(view.intent, Activity.RESULT_OK, null);
        Wait.until(() -> box.files.shareLinks.isEmpty());
        // Only the link went, not the file.
        assertTrue(names((FileListFragment) shown(activity)).contains("b.pdf"));
    }
}
