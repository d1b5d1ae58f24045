package fr.evlevel.android.compagnon.settings.portforwarding;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ViewPagerActivity;

/**
 * Hosts the port forwarding rules and the DMZ (PortForwardingFragment, its only page). The
 * intent's extras (optional minPort and maxPort) become the fragment's arguments.
 */
public class PortForwardingActivity extends AbstractBaseActivity implements ViewPagerActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        if (savedInstanceState == null) {
            PortForwardingFragment fragment = new PortForwardingFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    @Override
    public void setFragment(int position, Fragment fragment) {
        // The rules are the only page; nothing else is kept.
    }

    @Override
    public void onFragmentReady(Fragment fragment) {
        // Nothing to do.
    }
}
