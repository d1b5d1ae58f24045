package fr.evlevel.android.compagnon.automation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.standin.Box;
import fr.evlevel.android.standin.HomeArea;

/**
 * The security sensors by room, with the alarm's state, read again while shown.
 */
@RunWith(RobolectricTestRunner.class)
public class SecuritySensorsTest {
    private Box box;

    @Before
    public void setUp() throws Exception {
        box = PairedBox.start();
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    @Test
    public void showsTheSensorsAndTheAlarmState() {
        SecuritySensorsActivity activity = Robolectric.buildActivity(SecuritySensorsActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.alarm_status_main);
        RecyclerView list = activity.findViewById(R.id.list);
        // Rows arrive from the box asynchronously, and four sensors are expected.
        Wait.until(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("Tous les capteurs sont au repos", status.getText().toString());

        HomeArea.Node pir = Home.node(box, "Détecteur salon");
        // The trigger is set while holding the box's monitor, the same object the box's state is
        // guarded by here.
        synchronized (box) {
            box.home.endpoint(pir, "trigger").value = "true";
        }
        // Advancing the main looper by two seconds lets the screen's reread run and pick up the
        // new trigger value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Wait.until(() -> "1 capteur en alerte : Détecteur salon".equals(status.getText().toString()));

        // The row's arrow opens the node screen with the detector's id in homeNodeId.
        Home.row(list, "Détecteur salon").findViewById(R.id.right_arrow).performClick();
        Intent node = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeNodeEndpointsActivity.class.getName(), node.getComponent().getClassName());
        assertEquals(pir.id, node.getLongExtra("homeNodeId", 0));
    }

    @Test
    public void aSensorWithoutDataShowsAnUnknownState() {
        // With no endpoints shown, the detector has no state to read. The summary still reports
        // every sensor at rest, while the detector's row says the state is unknown.
        Home.node(box, "Détecteur salon").showEndpoints.clear();
        SecuritySensorsActivity activity = Robolectric.buildActivity(SecuritySensorsActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.alarm_status_main);
        RecyclerView list = activity.findViewById(R.id.list);
        Wait.until(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("Tous les capteurs sont au repos", status.getText().toString());
        TextView state = Home.row(list, "Détecteur salon").findViewById(R.id.sensor_state);
        assertEquals("État inconnu", state.getText().toString());
    }
}
