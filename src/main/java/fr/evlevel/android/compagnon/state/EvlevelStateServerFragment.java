/*
 * Shows the box's system information as preference summaries, filled by setConfiguration each time
 * a SystemConfiguration is handed over.
 */
package fr.evlevel.android.compagnon.state;

import android.os.Bundle;

import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.fbxosapi.entity.SystemConfiguration;

/**
 * The box itself: firmware, identifiers, uptime, temperature and fan.
 */
public class EvlevelStateServerFragment extends EvlevelStateActivity.BasePreferencePageFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Every preference key looked up in setConfiguration must be defined in
        // evlevel_state_server.
        addPreferencesFromResource(R.xml.evlevel_state_server);
    }

    public void setConfiguration(SystemConfiguration configuration) {
        // Resources and preferences need the activity.
        if (getActivity() == null) {
            return;
        }

        // Firmware, MAC, serial and uptime are shown as the box sends them. Temperature and fan
        // speed go through their own format strings.
        findPreference(getString(R.string.pref_state_server_firmware)).setSummary(configuration.firmwareVersion);
        findPreference(getString(R.string.pref_state_server_mac)).setSummary(configuration.mac);
        findPreference(getString(R.string.pref_state_server_serial)).setSummary(configuration.serial);
        findPreference(getString(R.string.pref_state_server_uptime)).setSummary(configuration.uptime);
        findPreference(getString(R.string.pref_state_server_temp)).setSummary(getString(R.string.state_server_temp_value, configuration.tempCpu));
        findPreference(getString(R.string.pref_state_server_fan)).setSummary(getString(R.string.state_server_fan_value, configuration.fanRpm));
    }
}
