/*
 * Drives the app's push messaging service the way a push delivery would, then checks what the box
 * records and which notifications the app posts. Each test starts a paired box and hands the
 * service a token, so the app registers with the box as a notification target. The test then has
 * the box produce a push and feeds that push's data map back through deliver(). lastPush() reads
 * the most recent push the box recorded and checks it was addressed to the registered token.
 * posted() finds the resulting notification by its text, so the test can inspect the
 * notification's content intent.
 */
package fr.evlevel.android.compagnon.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.automation.HomeDiagnosticActivity;
import fr.evlevel.android.compagnon.calls.CallLogsActivity;
import fr.evlevel.android.compagnon.calls.CallLogsFragment;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.downloads.DownloadsActivity;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.standin.Box;
import fr.evlevel.android.standin.CallsArea;
import fr.evlevel.android.standin.DownloadsArea;

/**
 * Push messages from the box, delivered to the app's messaging service as the push service does.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    /**
     * Started fresh for each test and stopped after it; its calls area holds both the registered
     * notification targets and every push the box sent.
     */
    private Box box;
    private MyFirebaseMessagingService service;
    /**
     * Key under which the box files this app's registration, read from the same Configuration the
     * service uses, so lookups match what the app sent.
     */
    private String appUuid;

    @Before
    public void setUp() throws Exception {
        box = PairedBox.start();
        appUuid = Configuration.getInstance(RuntimeEnvironment.getApplication()).getAppUuid();
        // Built through the service lifecycle so that onNewToken and onMessageReceived run on a
        // created service, as they would on a device.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The push service hands the app a token: the app registers with the box.
        service.onNewToken("device-token");
        // Registration reaches the box asynchronously, so every test waits here until the box
        // holds a target for this app; without it lastPush could find no push to read.
        Wait.until(() -> box.calls.notificationTargets.containsKey(appUuid));
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    /**
     * RemoteMessage is built from a Bundle, so each map entry is copied in as a string; extra
     * keys, such as the notification keys added in the last test, pass through unchanged.
     */
    private void deliver(Map<String, String> data) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    /**
     * Takes the last recorded push, so it throws if the box sent none; the token check ties every
     * push to the token registered in setUp.
     */
    private CallsArea.Push lastPush() {
        CallsArea.Push push = box.calls.pushes.get(box.calls.pushes.size() - 1);
        assertEquals("device-token", push.token);
        return push;
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow of the system NotificationManager lists the notifications the app has posted
        // and not cancelled.
        return shadowOf(manager).getAllNotifications();
    }

    private Notification posted(String text) {
        for (Notification notification : notifications()) {
            // String.valueOf turns a missing text into "null", so a notification without text
            // never matches a real string; on no match the failure lists everything that was
            // posted.
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return notification;
            }
        }
        throw new AssertionError("No notification " + text + " in " + notifications());
    }

    @Test
    public void aNewTokenRegistersTheAppWithTheBox() {
        assertEquals("device-token", box.calls.notificationTargets.get(appUuid).token);
        // Registration also subscribes the app to "phone" events, which is why the missed call
        // pushes below reach it without further setup.
        assertTrue(box.calls.notificationTargets.get(appUuid).subscriptions.contains("phone"));

        // A renewed token must replace the one stored under the same appUuid; the wait covers the
        // asynchronous update sent to the box.
        service.onNewToken("new-token");
        Wait.until(() -> "new-token".equals(box.calls.notificationTargets.get(appUuid).token));
    }

    @Test
    public void aMissedCallOpensTheCallLog() {
        box.calls.ring("0612345678", "0612345678");
        deliver(lastPush().data);

        // The number is shown grouped in pairs, so 0612345678 becomes 06 12 34 56 78.
        Notification notification = posted("Appel manqué de 06 12 34 56 78");
        // Reads the Intent wrapped in the PendingIntent without sending it.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CallLogsActivity.class.getName(), intent.getComponent().getClassName());

        // Opening the activity with that very intent checks it leads to a call log loaded from the
        // box: one entry, holding the raw, ungrouped number.
        CallLogsActivity activity = Robolectric.buildActivity(CallLogsActivity.class, intent).setup().get();
        CallLogsFragment fragment = (CallLogsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Wait.until(() -> fragment.mItems != null && fragment.mItems.size() == 1);
        assertEquals("0612345678", fragment.mItems.get(0).number);
    }

    @Test
    public void eachMissedCallOfTheBoxStillOpensTheCallLogAfterAnotherIsTapped() throws Exception {
        box.calls.ring("0612345678", "0612345678");
        deliver(lastPush().data);
        box.calls.ring("0698765432", "0698765432");
        deliver(lastPush().data);

        // Using one notification must not stop the other from opening the call log, so both
        // content intents are sent before any start is checked.
        posted("Appel manqué de 06 12 34 56 78").contentIntent.send();
        posted("Appel manqué de 06 98 76 54 32").contentIntent.send();
        // getNextStartedActivity consumes starts in order, one per send; a missing start returns
        // null and fails on getComponent.
        for (int i = 0; i < 2; i++) {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(CallLogsActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void aMessageForAnotherBoxIsDropped() {
        box.calls.ring("0612345678", "0612345678");
        // Copied so the box's own record stays untouched; box_id is changed to a box the app isn't
        // paired with, so the service must post nothing at all.
        Map<String, String> data = new HashMap<>(lastPush().data);
        data.put("box_id", "another-box");
        deliver(data);

        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aFinishedDownloadOpensTheDownloads() throws Exception {
        DownloadsArea.Task task = box.downloads.add("http://example.com/film.mkv");
        Map<String, String> data = new HashMap<>();
        data.put("type", "downloader");
        data.put("event", "task_done");
        // The push carries only the task id, as a string; the name shown in the notification comes
        // from the box's task list.
        data.put("data", String.valueOf(task.id));
        box.calls.push("downloader", data);
        deliver(lastPush().data);

        // The task is fetched from the box before the notification is posted.
        Wait.until(() -> !notifications().isEmpty());
        Notification notification = posted("Téléchargement terminé : " + task.name);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DownloadsActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void anAlarmOpensTheDiagnostic() {
        // The box pushes only according to the target's subscriptions, and setUp is only shown to
        // register "phone", so "security" is added here first.
        box.calls.notificationTargets.get(appUuid).subscriptions.add("security");
        Map<String, String> data = new HashMap<>();
        data.put("type", "security");
        data.put("title", "Alarme");
        data.put("body", "Intrusion détectée");
        data.put("alarm", "true");
        data.put("sound", "2");
        box.calls.push("security", data);
        deliver(lastPush().data);

        Notification notification = posted("Intrusion détectée");
        // The title is the box name, then " : ", then the pushed title.
        assertEquals(box.name + " : Alarme", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeDiagnosticActivity.class.getName(), intent.getComponent().getClassName());
        // The flags arrive as strings in the push and come out typed on the intent: "true" as a
        // boolean, "2" as the int 2.
        assertTrue(intent.getBooleanExtra("alarm", false));
        assertEquals(2, intent.getIntExtra("sound", 0));
    }

    @Test
    public void anyOtherMessageShowsItsTitleAndBody() {
        Map<String, String> data = new HashMap<>();
        data.put("type", "wan");
        data.put("event", "link_down");
        box.calls.push("wan", data);
        // Copied from the box's push so the gcm.n.* keys can be added; RemoteMessage then carries
        // a notification part whose title and body the service posts for a type such as "wan".
        Map<String, String> message = new HashMap<>(lastPush().data);
        // The push service's own notification part.
        message.put("gcm.n.e", "1");
        message.put("gcm.n.title", "Connexion");
        message.put("gcm.n.body", "La connexion internet est coupée");
        deliver(message);

        // posted() throws when nothing matches, so no separate assertion is needed.
        posted("La connexion internet est coupée");
    }
}
