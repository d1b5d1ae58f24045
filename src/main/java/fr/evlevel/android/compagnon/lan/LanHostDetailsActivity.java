/*
 * Hosts the single LanHostDetailsFragment that shows one LAN host.
 */
package fr.evlevel.android.compagnon.lan;

import android.os.Bundle;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;

/**
 * Details of the host given in the "lanHost" extra (LanHostDetailsFragment).
 */
public class LanHostDetailsActivity extends AbstractBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        if (savedInstanceState == null) {
            LanHostDetailsFragment fragment = new LanHostDetailsFragment();
            // The intent's whole set of extras becomes the fragment's arguments, which is how
            // "lanHost" reaches the fragment.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }
}
