package fr.evlevel.android.compagnon.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.FileDownloadService;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.media.CameraViewer;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.standin.Box;
import fr.evlevel.android.standin.HomeArea;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A camera's records: listed by day, played, downloaded, shared, deleted one by one or several at
 * once.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraRecordsTest {
    private Box box;
    private HomeArea.Node cameraNode;
    private List<HomeArea.Record> records;

    @Before
    public void setUp() throws Exception {
        box = PairedBox.start();
        cameraNode = Home.node(box, "Caméra jardin");
        HomeArea.Camera camera = box.home.cameraOf(cameraNode);
        // The tests expect this list to follow deletions made through the app, as their waits on
        // records.size() show.
        records = box.home.records(camera);
        // Emptied first, so only the three records added below exist.
        records.clear();
        // Two days ago at 20:00, then yesterday at 9:00 and 14:00
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, -2);
        // Seconds since the epoch. Dividing by 1000 also drops the milliseconds that the calendar
        // keeps, because MILLISECOND is never reset.
        long midnight = day.getTimeInMillis() / 1000;
        // midnight + 72000 seconds is 20:00 two days ago; this becomes records.get(0).
        box.home.addRecord(camera, midnight + 20 * 3600);
        day.add(Calendar.DAY_OF_MONTH, 1);
        midnight = day.getTimeInMillis() / 1000;
        // midnight + 32400 is 9:00 yesterday (records.get(1)), and 14:00 below is records.get(2).
        box.home.addRecord(camera, midnight + 9 * 3600);
        box.home.addRecord(camera, midnight + 14 * 3600);
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    /**
     * Opens the second tab page and waits for 3 records plus 2 day headers (5 items), with at
     * least 3 rows laid out so children 1 and 2 exist.
     */
    private RecyclerView open(HomeNodeEndpointsActivity activity) {
        Home.page(activity, 1);
        RecyclerView list = Home.tabs(activity).getFragment(1).getView().findViewById(R.id.list);
        Wait.until(() -> list.getAdapter().getItemCount() == 3 + 2 && list.getChildCount() >= 3);
        return list;
    }

    @Test
    public void listsPlaysDownloadsAndDeletesRecords() throws IOException {
        HomeNodeEndpointsActivity activity = Home.openNode(cameraNode.id);
        RecyclerView list = open(activity);

        // Newest first, by day: [yesterday, 14:00, 9:00, the day before, 20:00]. A tap plays the
        // record and the newer ones.
        list.getChildAt(2).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals("Caméra jardin", viewer.getStringExtra("name"));
        List<String> urls = viewer.getStringArrayListExtra("videoUrlList");
        assertEquals(2, urls.size());
        assertTrue(urls.get(0).endsWith(records.get(1).streamUrl));
        assertTrue(urls.get(1).endsWith(records.get(2).streamUrl));
        // The player fetches the record itself, with the headers that the viewer hands it.
        VideoView video = Robolectric.buildActivity(CameraViewer.class, viewer).setup().get().findViewById(R.id.video);
        // Reads the VideoView's private mUri and mHeaders by reflection to make the same request
        // that the player would.
        Request.Builder request = new Request.Builder().url(ReflectionHelpers.getField(video, "mUri").toString());
        ReflectionHelpers.<Map<String, String>>getField(video, "mHeaders").forEach(request::header);
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            assertEquals("video " + records.get(1).id, response.body().string());
        }

        list.getChildAt(1).findViewById(R.id.options).performClick();
        // On the 14:00 row, popup entry 1 starts FileDownloadService with the "cameraFile" action.
        Home.popupItem(1);
        Intent download = shadowOf(activity).getNextStartedService();
        assertEquals(FileDownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals("cameraFile", download.getAction());

        list.getChildAt(1).findViewById(R.id.options).performClick();
        Home.popupItem(0);
        // Entry 0 deletes 14:00. Yesterday still has 9:00, so both headers stay: 2 records plus 2
        // headers give 4 items.
        Wait.until(() -> records.size() == 2 && list.getAdapter().getItemCount() == 4);
    }

    /**
     * The record is copied from the box to the app's cache first (on the JVM, Robolectric needs
     * java.io opened to it to write that file).
     */
    @Test
    public void sharesARecord() {
        HomeNodeEndpointsActivity activity = Home.openNode(cameraNode.id);
        RecyclerView list = open(activity);
        list.getChildAt(1).findViewById(R.id.options).performClick();
        Home.popupItem(2);
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started activity carries the send intent inside EXTRA_INTENT, as a chooser intent
        // does.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
    }

    @Test
    public void deletesSeveralRecordsAtOnce() {
        HomeNodeEndpointsActivity activity = Home.openNode(cameraNode.id);
        RecyclerView list = open(activity);
        // A long press on 14:00 starts selection, and the tap that follows adds 9:00 to it instead
        // of playing it.
        list.getChildAt(1).performLongClick();
        list.getChildAt(2).performClick();
        Home.actionMode(activity).getMenu().performIdentifierAction(R.id.menu_delete_item, 0);
        // Only the 20:00 record is left: its header plus itself give 2 items.
        Wait.until(() -> records.size() == 1 && list.getAdapter().getItemCount() == 2);
    }
}
