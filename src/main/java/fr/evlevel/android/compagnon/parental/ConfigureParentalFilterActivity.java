/*
 * Hosts ConfigureParentalFilterFragment for the profile given in the "networkControl" extra and
 * sends its edits to the box. The fragment holds the edit state. This activity routes the
 * add-machine button and the host picker's result to the fragment. On done it reads
 * getNewFilterConfiguration, sends it with editNetworkControl, and finishes with RESULT_OK once
 * the box accepts it.
 */
package fr.evlevel.android.compagnon.parental;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.entity.LanHost;
import fr.evlevel.android.fbxosapi.entity.NetworkControl;
import fr.evlevel.android.fbxosapi.requestdata.NetworkControlData;

/**
 * A profile's devices and temporary mode (ConfigureParentalFilterFragment), saved on the done
 * action. Extras: "networkControl", "availableHost" (the LAN hosts offered by the picker).
 */
public class ConfigureParentalFilterActivity extends AbstractBaseActivity implements View.OnClickListener {
    /**
     * Request code of the host picker. onActivityResult passes the "hosts" list from results with
     * this code to the fragment and hands any other code to the base class.
     */
    public static final int REQUEST_PICK_HOSTS = 1254;

    public NetworkControl mNetworkControl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_fragment);

        // The extra must be present, because the title is read from it at once.
        mNetworkControl = getIntent().getParcelableExtra("networkControl");
        setTitle(mNetworkControl.getProfileName());

        // On re-creation the fragment manager restores the fragment, so adding it again would
        // stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, ConfigureParentalFilterFragment.newInstance(mNetworkControl, null))
                    .commit();
        }
    }

    /**
     * Looked up by container id, so it also finds a fragment restored after re-creation.
     */
    public final ConfigureParentalFilterFragment getFragment() {
        return (ConfigureParentalFilterFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The add-machine button opens the picker, as the floating button does.
     */
    @Override
    public void onClick(View v) {
        getFragment().onFloatingActionMenuItemClicked(R.id.fab_add_host);
    }

    @Override
    public void onActivityResult(int request, int result, Intent intent) {
        if (request == REQUEST_PICK_HOSTS) {
            if (result == RESULT_OK) {
                final ArrayList<LanHost> hosts = intent.getParcelableArrayListExtra("hosts");
                getFragment().addHosts(hosts);
            }
        } else {
            super.onActivityResult(request, result, intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.configure_parental_filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            save();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public final void save() {
        // The profile id comes from the profile passed in. The MACs, override, mode, end and day
        // ranges all come from the fragment's edit state.
        final ParentalProfileData data = getFragment().getNewFilterConfiguration();
        // The end of the temporary mode is sent only while there is one.
        final NetworkControlData networkControl = new NetworkControlData(data.getMacs(), data.getOverride(),
                data.getOverrideMode(), data.getOverride() ? data.getOverrideUntil() : 0, data.getCdayranges());
        showProgress();
        EvlevelOsService.Factory.getInstance().editNetworkControl(mNetworkControl.getProfileId(), networkControl).enqueue(this, new FbxCallback<NetworkControl>() {
            @Override
            public void onSuccess(NetworkControl result) {
                dismissProgress();
                // The profile list reloads in its onStart, so the change shows once this screen
                // closes.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(ApiException e) {
                dismissProgress();
                // The progress is dismissed and the screen stays open with the edits, so the user
                // can try again.
                displayError(e);
            }
        });
    }
}
