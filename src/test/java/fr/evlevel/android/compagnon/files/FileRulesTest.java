/*
 * Runs FileUploadWebSocket and FileOperationsService directly, without screens, against the box
 * PairedBox.start() launches. The upload test queues two files on one socket toward a disk that
 * refuses the first and checks the refusal reaches onError while the second file still lands. The
 * task test deletes two files as box tasks and has FileOperationsService track each. It then
 * checks that every finished notification's delete intent names its own task id and that sending
 * one removes only that task from the box.
 */
package fr.evlevel.android.compagnon.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.FileUploadWebSocket;
import fr.evlevel.android.fbxosapi.UploadState;
import fr.evlevel.android.fbxosapi.entity.CommonResponse;
import fr.evlevel.android.fbxosapi.entity.FileTask;
import fr.evlevel.android.fbxosapi.requestdata.FileOperationData;
import fr.evlevel.android.standin.Box;
import fr.evlevel.android.standin.FilesArea;

/**
 * Rules under the file jobs that went wrong once: the rest of an upload batch after a refused
 * file, and the notification of each finished task dismissing its own task.
 */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {
    private Box box;
    private Context context;

    @Before
    public void setUp() throws Exception {
        box = PairedBox.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    @Test
    public void anUploadBatchGoesOnAfterTheBoxRefusesAFile() throws Exception {
        // big holds 200 bytes and small 10, against the 100 given to the Clé disk; only big is
        // refused, with diskfull.
        box.files.addDisk("usb", "Clé", 100);
        File big = new File(context.getCacheDir(), "big.bin");
        Files.write(big.toPath(), new byte[200]);
        File small = new File(context.getCacheDir(), "small.txt");
        Files.write(small.toPath(), new byte[10]);
        List<String> errors = new ArrayList<>();
        // onSuccess is ignored and onError collects codes, while onFailure throws, so a transport
        // failure fails the test instead of counting as a refusal.
        FileUploadWebSocket.Callback callback = new FileUploadWebSocket.Callback() {
            @Override
            public void onSuccess(UploadState uploadState) {
            }

            @Override
            public void onError(CommonResponse errorResponse) {
                errors.add(errorResponse.errorCode);
            }

            @Override
            public void onFailure(Exception error) {
                throw new AssertionError(error);
            }
        };

        // One socket for both uploads, so small waits in the queue behind the refused file.
        FileUploadWebSocket socket = FileUploadWebSocket.getInstance(context, Configuration.getInstance(context).getEvlevel());
        socket.uploadFile(FilesArea.encode("/Clé"), Uri.fromFile(big), callback);
        socket.uploadFile(FilesArea.encode("/Clé"), Uri.fromFile(small), callback);
        Wait.until(() -> box.files.find("/Clé/small.txt") != null);
        // Exactly one error, big's, and none for small.
        assertEquals(Arrays.asList("diskfull"), errors);
    }

    @Test
    public void eachFinishedTaskNotificationDismissesItsOwnTask() throws Exception {
        box.files.put("/Disque dur/a.txt", new byte[1]);
        box.files.put("/Disque dur/b.txt", new byte[1]);
        Screens.Services services = new Screens.Services();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each file gets its own delete task; the service is told which task to follow, and the
        // notification id is 1000 plus the task id.
        for (String name : new String[]{"a.txt", "b.txt"}) {
            FileTask task = Wait.call(EvlevelOsService.Factory.getInstance().deleteFiles(
                    new FileOperationData.Remove(FilesArea.encode("/Disque dur/" + name)))).result;
            context.startService(new Intent(context, FileOperationsService.class)
                    .setAction("fr.evlevel.android.compagnon.files.FileOperationsService.ACTION_TRACK_TASK")
                    .putExtra("task_id", task.id));
            services.until(() -> shadowOf(notifications).getNotification((int) task.id + 1000) != null);
        }

        for (long id : new long[]{1, 2}) {
            // getSavedIntent reads the intent wrapped in the notification's delete PendingIntent.
            Intent dismiss = shadowOf(shadowOf(notifications).getNotification((int) id + 1000).deleteIntent).getSavedIntent();
            // 1001 must carry task 1 and 1002 task 2.
            assertEquals(id, dismiss.getLongExtra("task_id", 0));
        }
        // Sending the delete intent acts as if the user swiped away the first notification.
        shadowOf(notifications).getNotification(1001).deleteIntent.send();
        services.until(() -> !box.files.tasks.containsKey(1L));
        // Task 2 is untouched by the first notification's dismissal.
        assertNotNull(box.files.tasks.get(2L));
    }
}
