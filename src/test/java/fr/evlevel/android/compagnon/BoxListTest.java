/*
 * Robolectric tests of a first pairing, each against a fresh box server that is stopped
 * afterwards. Tests open the dashboard or the wizard, tap the box in the list and grant or deny
 * the authorization on the box, or recreate the activity while a request is pending. Those last
 * tests swap in a dispatcher that holds one request on a CountDownLatch until the screen has been
 * recreated, and hand every other request to the box's own dispatch.
 */
package fr.evlevel.android.compagnon;

import static android.os.Looper.getMainLooper;
import static fr.evlevel.android.compagnon.Launcher.configuration;
import static fr.evlevel.android.compagnon.Launcher.dialog;
import static fr.evlevel.android.compagnon.Launcher.list;
import static fr.evlevel.android.compagnon.Launcher.paired;
import static fr.evlevel.android.compagnon.Launcher.row;
import static fr.evlevel.android.compagnon.Launcher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.wizard.StartupWizardActivity;
import fr.evlevel.android.standin.Box;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A new user starts the app and pairs the box of their network.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxListTest {
    private Box box;

    @Before
    public void setUp() throws Exception {
        box = Launcher.box();
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    @Test
    public void startingWithNothingPairedShowsTheStandInBox() {
        MainEvlevelActivity main = Robolectric.buildActivity(MainEvlevelActivity.class).setup().get();
        // A first run opens the wizard, which lists the box of the network.
        StartupWizardActivity wizard = Launcher.next(main, StartupWizardActivity.class);
        View row = row(list(wizard), box.uid);
        assertEquals("Evlevel Server", text(row, R.id.evlevelName));
        assertEquals("Touchez pour associer ce boîtier", text(row, R.id.evlevelUrl));
        assertTrue(Launcher.texts(wizard.getWindow().getDecorView()).contains("Sur ce réseau"));
    }

    @Test
    public void pairingLandsOnTheDashboardWithTheBoxName() {
        // With the wizard marked as seen, the dashboard shows the box list itself instead of
        // starting the wizard.
        configuration().setWizardSeen(true);
        MainEvlevelActivity main = Robolectric.buildActivity(MainEvlevelActivity.class).setup().get();
        // Pairs through the dashboard's list, with Salon as the box name and motdepasse as the
        // password.
        Launcher.pair(box, list(main), "Salon", "motdepasse");

        // The name view may not exist until the dashboard is rebuilt after pairing, hence the null
        // check before reading it.
        Wait.until(() -> main.findViewById(R.id.dashboard_box_name) != null
                && "Salon".equals(((TextView) main.findViewById(R.id.dashboard_box_name)).getText().toString()));
        assertEquals(box.uid, configuration().getEvlevelUid());
        // The box recorded an admin password, so the password step reached it.
        assertNotNull(box.adminPassword);
        // A paired dashboard shows 10 tiles.
        assertEquals(10, ((GridView) main.findViewById(R.id.dashboard_tiles)).getAdapter().getCount());
    }

    @Test
    public void aDeniedAuthorizationShowsAnErrorAndLeavesTheBoxUnpaired() {
        configuration().setWizardSeen(true);
        MainEvlevelActivity main = Robolectric.buildActivity(MainEvlevelActivity.class).setup().get();
        EvlevelDiscoveryActivity.EvlevelListFragment list = list(main);
        // Tapping the row starts authorization, which the box keeps pending until deny or grant is
        // called.
        Launcher.tap(list, box.uid);
        Wait.until(box::authorizing);
        box.deny();

        dialog("The authorization was denied on the box");
        // After the denial nothing is saved as paired, no box is current, and the row still
        // invites pairing.
        assertTrue(paired().isEmpty());
        assertFalse(configuration().checkCurrentEvlevel());
        assertEquals("Touchez pour associer ce boîtier", text(row(list, box.uid), R.id.evlevelUrl));
    }

    @Test
    public void theScreenTurningWhileThePasswordIsSetLeavesTheBoxPaired() {
        configuration().setWizardSeen(true);
        ActivityController<MainEvlevelActivity> main = Robolectric.buildActivity(MainEvlevelActivity.class).setup();
        // The box answers the new password once the screen has turned.
        CountDownLatch turned = new CountDownLatch(1);
        // The password request blocks on the latch, so its reply can only arrive after the
        // recreate.
        box.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getPath().endsWith("/password/")) {
                    turned.await();
                }
                return box.dispatch(request);
            }
        });
        Launcher.pair(box, list(main.get()), "Salon", "motdepasse");
        // Recreating the activity acts as a screen turn while the password request is still held.
        main.recreate();
        turned.countDown();
        // The reply drops the session that the password made stale.
        Wait.until(() -> configuration().getEvlevel().getSession() == null);
        assertNotNull(box.adminPassword);
        assertEquals(box.uid, configuration().getEvlevelUid());
    }

    @Test
    public void theScreenTurningBeforeAFailedPairingStepLeavesNoBoxPaired() throws Exception {
        configuration().setWizardSeen(true);
        ActivityController<MainEvlevelActivity> main = Robolectric.buildActivity(MainEvlevelActivity.class).setup();
        // The box fails its system details once the screen has turned.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch turned = new CountDownLatch(1);
        // Requests other than /system/ go to the box; the /system/ request signals it arrived,
        // waits for the turn, then fails with HTTP 503.
        box.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (!request.getPath().endsWith("/system/")) {
                    return box.dispatch(request);
                }
                asked.countDown();
                turned.await();
                return new MockResponse().setResponseCode(503);
            }
        });
        Launcher.tap(list(main.get()), box.uid);
        Wait.until(box::authorizing);
        box.grant();
        // Waits until the system request is being held, so the recreate falls in the middle of the
        // pairing step.
        Wait.until(() -> asked.getCount() == 0);
        main.recreate();
        // Lets the recreated activity finish starting before the failure is released.
        shadowOf(getMainLooper()).idle();
        turned.countDown();
        // The failure comes to the list that the turn left behind.
        for (long end = System.currentTimeMillis() + 20000; shadowOf(getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
            // Polls while the main looper has nothing queued, up to 20 seconds, until the server
            // thread posts the failed reply.
            Thread.sleep(10);
        }
        // Runs the posted failure handling before checking.
        shadowOf(getMainLooper()).idle();
        // Even with the failure landing on the list from before the recreate, no box is kept.
        assertTrue(paired().isEmpty());
    }
}
