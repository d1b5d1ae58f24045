/*
 * Drives DownloadsActivity with intents that other apps would send: a magnet link, an https link
 * through an enabled activity alias, a shared torrent file, several shared links, and a link sent
 * to a second paired box. Each test then checks what lands in the paired box's download task list.
 * A fresh box is started in setUp and stopped in tearDown. receive builds and sets up the activity
 * for an intent, the test answers the prompt through Screen, and it waits for the box's task list
 * to reach the expected size before asserting. find walks a dialog's view tree to reach the
 * checkbox or the labelled button the prompts need.
 */
package fr.evlevel.android.compagnon.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.fbxosapi.FbxConfiguration;
import fr.evlevel.android.standin.Box;
import fr.evlevel.android.standin.DownloadsArea;

/**
 * Links and files that other apps hand to the downloads screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadLinksTest {
    /**
     * Component name of the activity alias that takes http links; the test enables it before
     * sending a link to it, and declining with "don't ask again" is expected to leave it disabled.
     */
    private static final String HTTP_ALIAS = "fr.evlevel.android.compagnon.downloads.DownloadsActivity.alias.handleHttp";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Replaced in sendsALinkToAnotherPairedBox by a second box, so tearDown stops the newer one
     * while that test's finally block stops the first.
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

    private DownloadsActivity receive(Intent intent) {
        // setup() runs create, start and resume, so the prompt the activity raises for the intent
        // is on its way when receive returns.
        return Robolectric.buildActivity(DownloadsActivity.class, intent).setup().get();
    }

    private void accept() {
        // Screen.dialog waits until an AlertDialog is showing, which lets a test call accept right
        // after receive.
        Screen.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void addsAMagnetLink() {
        // The task name is expected to come from the dn parameter, and the type to be "bt".
        receive(new Intent(Intent.ACTION_VIEW, Uri.parse("magnet:?xt=urn:btih:0123456789abcdef&dn=Documentaire")));
        accept();
        // Tasks are added asynchronously, so get(0) is only read once the list has its single
        // entry.
        Wait.until(() -> box.downloads.tasks.size() == 1);
        assertEquals("Documentaire", box.downloads.tasks.get(0).name);
        assertEquals("bt", box.downloads.tasks.get(0).type);
    }

    @Test
    public void addsAPlainLinkOrLeavesItToThePhone() {
        ComponentName alias = new ComponentName(context, HTTP_ALIAS);
        // The link only reaches the activity through the alias while it is enabled; the second
        // half of the test expects this setting to end disabled.
        context.getPackageManager().setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        receive(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/photos.zip")).setComponent(alias));
        accept();
        Wait.until(() -> box.downloads.tasks.size() == 1);
        assertEquals("http", box.downloads.tasks.get(0).type);
        // A single link is added as a non-recursive task, unlike the folder request made from
        // several shared links.
        assertFalse(box.downloads.tasks.get(0).recursive);

        // Declined, with "don't ask again": the phone downloads it and the links stop coming.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadsActivity activity = receive(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/musique.mp3")).setComponent(alias));
        AlertDialog prompt = Screen.dialog();
        // With null text find returns the first CheckBox in the prompt, which is the "don't ask
        // again" box ticked before declining.
        find(prompt.getWindow().getDecorView(), CheckBox.class, null).setChecked(true);
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining hands the link to the system DownloadManager and finishes the activity;
        // waiting for the finish makes the three checks below see the result.
        Wait.until(activity::isFinishing);
        // Exactly one DownloadManager request, and the box still holds only the task from the
        // first half: the declined link never reached it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager().getComponentEnabledSetting(alias));
        assertEquals(1, shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertEquals(1, box.downloads.tasks.size());
    }

    @Test
    public void addsASharedTorrentFile() throws Exception {
        File file = new File(context.getCacheDir(), "album.torrent");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A minimal bencoded dictionary with an empty announce string, written to the cache
            // directory and shared as a file URI.
            out.write("d8:announce0:e".getBytes());
        }
        receive(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
        accept();
        Wait.until(() -> box.downloads.tasks.size() == 1);
        // The task is named after the file without its .torrent extension: album.torrent gives
        // album.
        assertEquals("album", box.downloads.tasks.get(0).name);
    }

    @Test
    public void addsSeveralSharedLinksAsOneFolderRequest() {
        ArrayList<Uri> links = new ArrayList<>();
        links.add(Uri.parse("https://example.org/un.pdf"));
        links.add(Uri.parse("https://example.org/deux.pdf"));
        receive(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, links));
        accept();
        // Two shared links give two tasks; the second is checked to be recursive and named after
        // the last path segment of its link.
        Wait.until(() -> box.downloads.tasks.size() == 2);
        assertTrue(box.downloads.tasks.get(1).recursive);
        assertEquals("deux.pdf", box.downloads.tasks.get(1).name);
    }

    @Test
    public void sendsALinkToAnotherPairedBox() throws Exception {
        // The first box is kept as other and a second one becomes box, so two boxes are registered
        // and the picker lists both.
        Box other = box;
        box = PairedBox.start();
        try {
            receive(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("https://example.org/rapport.pdf")));
            // The prompt names the current box; its button opens the box list.
            find(Screen.dialog().getWindow().getDecorView(), Button.class, "Evlevel Server").performClick();
            AlertDialog picker = Screen.dialog();
            List<FbxConfiguration> boxes = Configuration.getInstance(context).getRegisteredFreeboxesList();
            // The test does not rely on the order of the registered list: index is 0 if the first
            // entry's uid matches other, otherwise 1.
            int index = boxes.get(0).getEvlevelUid().equals(other.uid) ? 0 : 1;
            // The picker's list is clicked with no row view, using the same value for position and
            // id.
            picker.getListView().performItemClick(null, index, index);
            accept();
            Wait.until(() -> other.downloads.tasks.size() == 1);
            assertEquals("rapport.pdf", other.downloads.tasks.get(0).name);
            // The box not picked must receive nothing.
            assertTrue(box.downloads.tasks.isEmpty());
            // Into the picked box's upload folder
            assertEquals(DownloadsArea.DEFAULT_DIR, DownloadsArea.decode(other.downloads.tasks.get(0).downloadDir));
        } finally {
            // tearDown only stops box, so the first box is stopped here even when an assertion
            // fails.
            other.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // With null text the first view of the type is returned; with a text the view is read as a
        // Button and its label must match exactly.
        if (type.isInstance(view) && (text == null || ((Button) view).getText().toString().equals(text))) {
            return (T) view;
        }
        // Depth-first search of the children in order; the first match is returned, and null when
        // nothing in the tree matches.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null here lets a parent move on to its next child.
        return null;
    }
}
