/*
 * Drives first-run setup and pairing by QR code. onCreate marks the wizard as seen, wires the scan
 * button to a ZXing scan limited to QR codes, and adds the box list fragment. The scan result
 * comes back through onActivityResult. It parses the contents as an HTTP URL, stores the URL under
 * the box-address preference, and asks the list fragment to discover and reload boxes. Other
 * activity results go to the base class unchanged.
 */
package fr.evlevel.android.compagnon.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.EvlevelDiscoveryActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.fbxosapi.EvlevelDiscoveryManager;

import okhttp3.HttpUrl;

/**
 * First run, and pairing by QR code: a welcome text, a button that scans the QR code giving the
 * box's address, and the box list. The box list finishes this screen with RESULT_OK once a box is
 * paired and current.
 */
public class StartupWizardActivity extends AbstractBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_wizard);
        // This is set as soon as the screen is created, before any box is paired, so it is
        // recorded even if the user leaves without pairing.
        Configuration.getInstance(getApplicationContext()).setWizardSeen(true);

        findViewById(R.id.wizard_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentIntegrator integrator = new IntentIntegrator(StartupWizardActivity.this);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                integrator.setPrompt(getString(R.string.wizard_scan_prompt));
                integrator.setBeepEnabled(false);
                integrator.initiateScan();
            }
        });

        // On recreation the fragment manager restores the existing list fragment; adding one again
        // would put a second list in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new EvlevelDiscoveryActivity.EvlevelListFragment())
                    .commit();
        }
    }

    @Override
    public boolean checkEvlevel() {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The list's own QR-code entry would open this screen again.
        MenuItem qrCode = menu.findItem(R.id.menu_qrcode);
        if (qrCode != null) {
            qrCode.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those are passed on to the base class.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (result.getContents() == null) {
            // Scan cancelled.
            return;
        }
        // The QR code holds the address the box answers at, e.g. "http://192.168.1.254/".
        HttpUrl address = HttpUrl.parse(result.getContents().trim());
        if (address == null) {
            displayError(new Exception(getString(R.string.wizard_scan_invalid_code)));
            return;
        }
        // commit() writes synchronously, so the new address is stored before the list is asked to
        // rediscover below.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putString(EvlevelDiscoveryManager.PREF_BOX_ADDRESS, address.toString())
                .commit();
        // The fragment is looked up by its container id; if none is found, the address is only
        // saved.
        EvlevelDiscoveryActivity.EvlevelListFragment list = (EvlevelDiscoveryActivity.EvlevelListFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (list != null) {
            list.startEvlevelDiscovery();
            list.loadFreeboxes();
        }
    }
}
