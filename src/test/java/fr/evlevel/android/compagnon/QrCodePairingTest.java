/*
 * Pairs a box that discovery cannot reach by going through the QR code path of the launcher. The
 * test opens the box list, picks the QR code menu entry and takes the wizard activity that it
 * starts. It then hands the wizard a scanner result that carries the box's address, pairs through
 * Launcher.pair on the wizard's own box list, and passes the wizard's result back to the main
 * activity. That activity is expected to show the new box's dashboard and to have registered its
 * uid.
 */
package fr.evlevel.android.compagnon;

import static fr.evlevel.android.compagnon.Launcher.configuration;
import static fr.evlevel.android.compagnon.Launcher.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.wizard.StartupWizardActivity;
import fr.evlevel.android.standin.Box;

/**
 * Pairing a box that discovery does not find, by scanning the QR code that gives its address.
 */
@RunWith(RobolectricTestRunner.class)
public class QrCodePairingTest {
    private Box box;

    @Before
    public void setUp() throws Exception {
        box = Launcher.box();
        // No box answers where the app looks.
        Launcher.lookAt("http://127.0.0.1:1/");
        // Marks the startup wizard as seen; the test reaches the wizard only through the QR code
        // menu entry.
        configuration().setWizardSeen(true);
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    @Test
    public void pairsTheBoxWhoseQrCodeIsScanned() {
        MainEvlevelActivity main = Robolectric.buildActivity(MainEvlevelActivity.class).setup().get();
        // Waits until the list fragment is shown before the menu click, which depends on it.
        list(main);
        shadowOf(main).clickMenuItem(R.id.menu_qrcode);
        StartupWizardActivity wizard = Launcher.next(main, StartupWizardActivity.class);

        wizard.findViewById(R.id.wizard_scan).performClick();
        // Peeks, not gets: the scanner's intent is also the key that receiveResult needs below.
        Intent scan = shadowOf(wizard).peekNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner's answer: a SCAN_RESULT extra that holds the box's address.
        shadowOf(wizard).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", box.address()));

        Launcher.pair(box, list(wizard), "Salon", "motdepasse");
        Wait.until(wizard::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

        // Delivers the wizard's RESULT_OK to the main activity, as the system would when the
        // wizard finishes.
        shadowOf(main).receiveResult(wizard.getIntent(), Activity.RESULT_OK, null);
        // The name view may be missing until the dashboard is inflated, hence the null check
        // before its text is read.
        Wait.until(() -> main.findViewById(R.id.dashboard_box_name) != null
                && "Salon".equals(((TextView) main.findViewById(R.id.dashboard_box_name)).getText().toString()));
        assertTrue(configuration().getRegisteredFreeboxes().contains(box.uid));
    }
}
