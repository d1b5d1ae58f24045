package fr.evlevel.android.compagnon.lan;

import android.content.Intent;
import android.os.Bundle;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.fbxosapi.entity.LanHost;

import java.util.ArrayList;

/**
 * Lets the user check several LAN hosts and hands them back. The hosts to offer may be given in
 * the EXTRA_HOSTS extra; without it the box's hosts are listed. The result holds the checked
 * hosts under the same extra.
 */
public class LanHostPickerActivity extends AbstractBaseActivity implements LanHostListFragment.LanHostListListener {
    public static final String EXTRA_HOSTS = "hosts";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putBoolean("pickerMode", true);
            args.putString("pickerMessage", getString(R.string.lan_host_picker_message));
            ArrayList<LanHost> hosts = getIntent().getParcelableArrayListExtra(EXTRA_HOSTS);
            if (hosts != null) {
                args.putParcelableArrayList("initial_items", hosts);
            }
            LanHostListFragment fragment = new LanHostListFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    @Override
    public void onLanHostSelected(LanHost lanHost) {
        ArrayList<LanHost> hosts = new ArrayList<>();
        hosts.add(lanHost);
        onLanHostsSelected(hosts);
    }

    @Override
    public void onLanHostsSelected(ArrayList<LanHost> lanHosts) {
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_HOSTS, lanHosts));
        finish();
    }
}
