package fr.evlevel.android.compagnon.lan;

import android.os.Bundle;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;

/**
 * The LAN hosts browser: one tab per interface (LanHostsFragment).
 */
public class LanHostsActivity extends AbstractBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        // On recreation the fragment manager restores the fragment already added.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new LanHostsFragment())
                    .commit();
        }
    }
}
