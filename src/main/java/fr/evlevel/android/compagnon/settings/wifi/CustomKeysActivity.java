/*
 * Shows the list of Wi-Fi custom keys by placing CustomKeysFragment in the single-fragment layout.
 */
package fr.evlevel.android.compagnon.settings.wifi;

import android.os.Bundle;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;

/**
 * Hosts the list of Wi-Fi custom keys (CustomKeysFragment).
 */
public class CustomKeysActivity extends AbstractBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        // On recreation the fragment manager restores the existing fragment, so the fragment is
        // added only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new CustomKeysFragment())
                    .commit();
        }
    }
}
