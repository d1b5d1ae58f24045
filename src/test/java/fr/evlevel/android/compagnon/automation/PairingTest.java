package fr.evlevel.android.compagnon.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.fbxosapi.entity.HomePairingStep;
import fr.evlevel.android.standin.Box;
import fr.evlevel.android.standin.CallsArea;
import fr.evlevel.android.standin.HomeArea;

/**
 * Pairing a device step by step: the box's steps, then naming it, or the keypad's PIN and the
 * alerts.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private Box box;
    /**
     * Built fully in setUp right after the box starts, so its first step is loaded from that box.
     */
    private HomePairingActivity activity;

    @Before
    public void setUp() throws Exception {
        box = PairedBox.start();
        activity = Robolectric.buildActivity(HomePairingActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    /**
     * Polls until the container's fragment is an instance of kind and has a view, then looks the
     * fragment up again and casts it. The wait only tests the condition; it does not return the
     * fragment.
     */
    private <T extends Fragment> T step(Class<T> kind) {
        Wait.until(() -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return kind.isInstance(fragment) && fragment.getView() != null;
        });
        return kind.cast(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    /**
     * Chooses the kind of device; the box's next step shows.
     */
    private HomePairingActivity.StepFragment choose(int kind) {
        HomePairingActivity.StepFragment choice = step(HomePairingActivity.StepFragment.class);
        ListView list = (ListView) choice.getListView();
        // ListView positions count header rows, so the header count is added to the position; the
        // id passed is the bare kind index. For example, with one header and kind 3, the click
        // goes to position 4 with id 3.
        list.performItemClick(null, list.getHeaderViewsCount() + kind, kind);
        // Waits for a different StepFragment instance, not just any StepFragment, because the
        // choice step itself is a StepFragment.
        Wait.until(() -> step(HomePairingActivity.StepFragment.class) != choice);
        return step(HomePairingActivity.StepFragment.class);
    }

    /**
     * Chooses the kind of device, then confirms its button was pressed.
     */
    private void pairDevice(int kind) {
        choose(kind).getView().findViewById(R.id.right_button).performClick();
    }

    /**
     * A step refreshed to another shows that step alone: the old choices and scanner go.
     */
    @Test
    public void aRefreshedStepShowsOnlyTheNewStep() {
        // Robolectric has no camera until one is registered and the permission is granted. The
        // check below that the scanner holds a camera instance depends on both.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The first step's data is kept so the camera step can later be refreshed back to it.
        HomePairingStep kinds = step(HomePairingActivity.StepFragment.class).mStep;
        HomePairingActivity.StepFragment camera = choose(3);
        HomePairingStep scan = camera.mStep;
        DecoratedBarcodeView scanner = camera.mBarcodeView;
        assertNotNull(scanner.getBarcodeView().getCameraInstance());

        // Refreshing to the kinds step must release the scanner's camera. Refreshing back to the
        // scan step must leave a single item and a barcode view that again holds a camera.
        camera.refresh(kinds);
        assertNull(scanner.getBarcodeView().getCameraInstance());
        camera.refresh(scan);
        assertEquals(1, camera.mItems.size());
        assertNotNull(camera.mBarcodeView.getBarcodeView().getCameraInstance());
    }

    @Test
    public void aPairedSensorAppearsNamedInItsRoom() {
        // Kind 0 leads to the Pir rename step, where the label and the room are typed.
        pairDevice(0);
        View rename = step(HomePairingRenameStepFragment.Pir.class).getView();
        ((EditText) rename.findViewById(R.id.label)).setText("Détecteur couloir");
        ((EditText) rename.findViewById(R.id.group)).setText("Couloir");
        rename.findViewById(R.id.button).performClick();

        // The install step's button ends pairing. The activity finishes, and the box holds a pir
        // node with the typed label and room.
        step(HomePairingStaticStepPirInstall.class).getView().findViewById(R.id.button).performClick();
        assertTrue(activity.isFinishing());
        HomeArea.Node node = Home.node(box, "Détecteur couloir");
        assertEquals("pir", node.category);
        assertEquals("Couloir", node.group.label);
    }

    @Test
    public void aPairedKeypadGetsItsPinAndTheAlerts() {
        pairDevice(4);
        View pin = step(HomePairingPinStepFragment.class).getView();
        // Five digit buttons are pressed: 1, 9, 8, 4, 5.
        for (int button : new int[]{R.id.button_1, R.id.button_9, R.id.button_8, R.id.button_4, R.id.button_5}) {
            pin.findViewById(button).performClick();
        }
        // Only four digits are kept
        pin.findViewById(R.id.next).performClick();

        View alerts = step(HomePairingNotificationsStepFragment.class).getView();
        HomeArea.Node keypad = Home.node(box, "Clavier d'alarme");
        // The stored pin is 1984: the fifth press, 5, was dropped.
        assertEquals("1984", box.home.endpoint(keypad, "pin").value);
        alerts.findViewById(R.id.button).performClick();
        Wait.until(activity::isFinishing);
        // Notification targets on the box are keyed by the app's uuid. Finishing the alerts step
        // leaves this app subscribed to security alone.
        CallsArea.Target target = box.calls.notificationTargets.get(Configuration.getInstance(RuntimeEnvironment.getApplication()).getAppUuid());
        assertEquals("[security]", target.subscriptions.toString());
    }
}
