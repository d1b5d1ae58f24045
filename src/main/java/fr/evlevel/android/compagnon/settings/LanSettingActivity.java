/*
 * Shows and edits the LAN settings: the mode, the address, and the names given over DNS, mDNS and
 * NetBIOS. Starting the screen fetches the current LAN configuration and places a preference
 * fragment built from it. Saving rebuilds a configuration from that fragment's widgets, sends it,
 * and closes the screen once the send succeeds. The activity also watches mode changes: it asks
 * for confirmation when the mode is switched to bridge, and sets it back to router if the user
 * declines.
 */
package fr.evlevel.android.compagnon.settings;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import fr.evlevel.android.compagnon.Analytics;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.LanConfiguration;

public class LanSettingActivity extends AbstractEvlevelSettingActivity{
    @Override
    public void onResume() {
        super.onResume();

        Analytics.INSTANCE.setCurrentScreen(this, Analytics.Screen.Evlevel_Settings_Lan);
    }

    @Override
    public void startConfigurationRequest() {
        showBackgroundProgress();
        EvlevelOsService.Factory.getInstance().getLanConfiguration().enqueue(
                this,
                new FbxCallback<LanConfiguration>() {
                    @Override
                    public void onSuccess(LanConfiguration lanConf) {
                        // The fragment is added only on success, so the screen stays empty while
                        // the request is pending or after it fails.
                        hideBackgroundProgress();
                        LanSettingsFragment frag = LanSettingsFragment.newInstance(lanConf);
                        getSupportFragmentManager().beginTransaction()
                                .add(R.id.fragment_container, frag)
                                .commit();
                    }

                    @Override
                    public void onFailure(ApiException error) {
                        hideBackgroundProgress();
                        displayError(error, true);
                    }
                });
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, Object newValue) {
        // Only the mode row gets extra handling here; every change, mode or not, still reaches the
        // base class through the last line.
        if (getString(R.string.pref_key_lan_mode).equals(preference.getKey())) {
            ListPreference listPreference = (ListPreference) preference;

            // TODO : externalize strings
            if (LanConfiguration.Mode.valueOf(newValue.toString()) == LanConfiguration.Mode.bridge) {
               // The dialog does not block. The change is passed on below before the user answers,
               // and the positive button has no listener, so accepting simply leaves bridge as
               // chosen.
               new AlertDialog.Builder(this)
                        .setTitle(R.string.lan_preferences_bridge_confirmation_popup_title)
                        .setMessage(R.string.lan_preferences_bridge_confirmation_popup_message)
                        .setPositiveButton("Oui", null)
                        .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                            // Declining writes router straight into the default shared preferences
                            // with a synchronous commit, then updates the list row and its summary
                            // to match.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Set back value to router.
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                        .edit()
                                        .putString(
                                                preference.getKey(),
                                                LanConfiguration.Mode.router.name()
                                        )
                                        .commit();

                                // Only the mode goes back; the other fields keep their edits.
                                listPreference.setValue(LanConfiguration.Mode.router.name());
                                listPreference.setSummary(listPreference.getEntry());
                            }

                        })
                        .show();
            }
        }
        return super.onPreferenceChange(preference, newValue);
    }

    @Override
    public boolean savePreferences() {
        // This is the fragment placed in fragment_container by startConfigurationRequest. It is
        // absent if loading failed or has not finished; in that case nothing is sent, but true is
        // still returned.
        LanSettingsFragment frag =
                (LanSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (frag != null) {
            showProgress();
            LanConfiguration conf = frag.getSettingsEditObject();
            EvlevelOsService.Factory.getInstance().setLanConfiguration(conf).enqueue(
                    this,
                    new FbxCallback<LanConfiguration>() {
                        @Override
                        public void onSuccess(LanConfiguration conf) {
                            dismissProgress();
                            // The screen closes only when the server accepts the configuration; on
                            // failure it stays open and shows the error.
                            finish();
                        }

                        @Override
                        public void onFailure(ApiException error) {
                            dismissProgress();
                            displayError(error);
                        }
                    }
            );
        }
        return true;
    }

    public static class LanSettingsFragment extends AbstractSettingFragment<LanConfiguration> {
        /**
         * Passes the loaded configuration through the fragment arguments, under the key onCreate
         * reads back, so it is kept when the fragment is re-created.
         */
        public static LanSettingsFragment newInstance(LanConfiguration settings) {
            LanSettingsFragment frag = new LanSettingsFragment();
            Bundle args = new Bundle();
            args.putParcelable("config", settings);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle arguments = getArguments();
            if (arguments != null) {
                mSettings = arguments.getParcelable("config");
            }
        }

        @Override
        public void configurePreferences() {
            // Configure lan mode preference
            ListPreference mode = findPreference(getString(R.string.pref_key_lan_mode));
            mode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The summary is taken from the entries array at the enum constant's ordinal,
                    // so the entries must be listed in the same order as the Mode constants. For a
                    // value naming the constant at ordinal 1, the second entry becomes the
                    // summary.
                    preference.setSummary(((ListPreference) preference).getEntries()[LanConfiguration.Mode.valueOf((String) newValue).ordinal()]);
                    return mOnPreferenceChangeListener == null || mOnPreferenceChangeListener.onPreferenceChange(preference, newValue);
                }
            });
            // The index likewise comes from the enum ordinal. Setting the value in code does not
            // run the change listener, so the summary is filled by hand from the selected entry on
            // the next line.
            mode.setValueIndex(mSettings.mode.ordinal());
            mode.setSummary(mode.getEntry());

            // Configure general preferences
            Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary(newValue.toString());
                    return mOnPreferenceChangeListener == null || mOnPreferenceChangeListener.onPreferenceChange(preference, newValue);
                }
            };
            EditTextPreference lanIp = findPreference(getString(R.string.pref_key_lan_ip));
            lanIp.setOnPreferenceChangeListener(onPreferenceChangeListener);
            lanIp.setSummary(mSettings.ip);
            lanIp.setText(mSettings.ip);

            EditTextPreference lanName = findPreference(getString(R.string.pref_key_lan_name));
            lanName.setOnPreferenceChangeListener(onPreferenceChangeListener);
            lanName.setSummary(mSettings.name);
            lanName.setText(mSettings.name);

            EditTextPreference dnsName = findPreference(getString(R.string.pref_key_lan_dns_name));
            dnsName.setOnPreferenceChangeListener(onPreferenceChangeListener);
            dnsName.setSummary(mSettings.nameDns);
            dnsName.setText(mSettings.nameDns);

            EditTextPreference mdnsName = findPreference(getString(R.string.pref_key_lan_mdns_name));
            mdnsName.setOnPreferenceChangeListener(onPreferenceChangeListener);
            mdnsName.setSummary(mSettings.nameMdns);
            mdnsName.setText(mSettings.nameMdns);

            EditTextPreference netbiosName = findPreference(getString(R.string.pref_key_lan_netbios_name));
            netbiosName.setOnPreferenceChangeListener(onPreferenceChangeListener);
            netbiosName.setSummary(mSettings.nameNetbios);
            netbiosName.setText(mSettings.nameNetbios);
        }

        @Override
        public LanConfiguration getSettingsEditObject() {
            // Built from the widgets' current values, not from mSettings, so every field sent
            // matches what the screen shows now.
            LanConfiguration conf = new LanConfiguration();
            ListPreference mode = findPreference(getString(R.string.pref_key_lan_mode));
            // getValue must be the name of a Mode constant, which holds as long as the values come
            // from the list's entry values.
            conf.mode = LanConfiguration.Mode.valueOf(mode.getValue());

            EditTextPreference lanIp = findPreference(getString(R.string.pref_key_lan_ip));
            conf.ip = lanIp.getText();
            EditTextPreference lanName = findPreference(getString(R.string.pref_key_lan_name));
            conf.name = lanName.getText();
            EditTextPreference dnsName = findPreference(getString(R.string.pref_key_lan_dns_name));
            conf.nameDns = dnsName.getText();
            EditTextPreference mdnsName = findPreference(getString(R.string.pref_key_lan_mdns_name));
            conf.nameMdns = mdnsName.getText();
            EditTextPreference netbiosName = findPreference(getString(R.string.pref_key_lan_netbios_name));
            conf.nameNetbios = netbiosName.getText();

            return conf;
        }

        @Override
        public int getPreferencesResource() {
            return R.xml.lan;
        }
    }
}
