package fr.evlevel.android.compagnon.automation;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.standin.Box;

/**
 * The alarm screen a security notification opens, showing what the notification carries.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDiagnosticTest {
    /**
     * Each test gets a new box: setUp creates it and tearDown stops it, so no box state carries
     * from one test to the next.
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

    @Test
    public void showsTheAlarmAsTheNotificationTellsIt() {
        // selectedEvlevelId ties the screen to the paired box's uid. The other extras are the
        // values to be shown: alert 2 and sound 3 reappear as "Niveau d'alerte : 2" and "Sirène :
        // 3", and lowbatt true makes the battery row visible.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeDiagnosticActivity.class)
                .putExtra("selectedEvlevelId", box.uid)
                .putExtra("alarm", true).putExtra("alert", 2).putExtra("power", 1)
                .putExtra("lowbatt", true).putExtra("sound", 3);
        HomeDiagnosticActivity activity = Robolectric.buildActivity(HomeDiagnosticActivity.class, intent).setup().get();
        assertEquals("L'alarme s'est déclenchée", ((TextView) activity.findViewById(R.id.alarm)).getText().toString());
        assertEquals("Niveau d'alerte : 2", ((TextView) activity.findViewById(R.id.alert)).getText().toString());
        assertEquals("Sirène : 3", ((TextView) activity.findViewById(R.id.sound)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lowbatt).getVisibility());
        // The intent has no assistance extra, so the assistance row is expected to be gone.
        assertEquals(View.GONE, activity.findViewById(R.id.assistance).getVisibility());
    }
}
