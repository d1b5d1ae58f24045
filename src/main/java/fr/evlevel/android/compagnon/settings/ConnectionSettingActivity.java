/*
 * Loads the internet connection settings from the remote API, shows them in a preference fragment,
 * and sends the edited values back. startConfigurationRequest fetches the connection
 * configuration, plus the LTE configuration when the cached system configuration reports LTE. done
 * then adds the fragment with both results and records the loaded remote access port. On save, the
 * fragment builds request objects from its preferences. The connection settings are sent first,
 * the returned HTTPS settings are cached, and only then is the LTE state sent if there is one. The
 * activity finishes after the last successful request and stays open with an error otherwise.
 */
package fr.evlevel.android.compagnon.settings;

import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import fr.evlevel.android.compagnon.Analytics;
import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.ConnectionConfiguration;
import fr.evlevel.android.fbxosapi.entity.LteConfiguration;
import fr.evlevel.android.fbxosapi.entity.SystemConfiguration;
import fr.evlevel.android.fbxosapi.requestdata.LteConfigurationData;

/**
 * Activity to configure the internet connection
 */
public class ConnectionSettingActivity extends AbstractEvlevelSettingActivity {
    /**
     * The remote access port as loaded from the Evlevel, null when it sent none. At save time it is
     * compared with the edited value.
     */
    public Integer mRemoteAccessPort;

    @Override
    public void onResume() {
        super.onResume();

        // Reported on every resume, so returning to this screen records it again.
        Analytics.INSTANCE.setCurrentScreen(this, Analytics.Screen.Evlevel_Settings_Wan);
    }

    @Override
    public void startConfigurationRequest() {
        // The bar stays visible until done runs; on failure the error dialog finishes the activity
        // instead.
        showBackgroundProgress();
        EvlevelOsService service = EvlevelOsService.Factory.getInstance();
        service.getConnectionConfiguration().enqueue(this, new FbxCallback<ConnectionConfiguration.Result>() {
            @Override
            public void onSuccess(ConnectionConfiguration.Result result) {
                Configuration config = Configuration.getInstance(getApplicationContext());
                SystemConfiguration systemConfiguration = config.getSystemConfiguration();
                // With no cached system configuration, or no LTE, no LTE request is made and the
                // LTE checkbox ends up hidden.
                if (systemConfiguration != null && systemConfiguration.hasLte()) {
                    getLteConfig(result);
                } else {
                    done(result, null);
                }
            }

            @Override
            public void onFailure(ApiException e) {
                displayError(e, true);
            }
        });
    }

    /**
     * Second load step; both outcomes end in done, so the screen is shown whenever the connection
     * configuration was loaded.
     */
    public final void getLteConfig(final ConnectionConfiguration.Result connectionConfig) {
        EvlevelOsService service = EvlevelOsService.Factory.getInstance();
        service.getLteConfiguration().enqueue(this, new FbxCallback<LteConfiguration>() {
            @Override
            public void onSuccess(LteConfiguration result) {
                done(connectionConfig, result);
            }

            @Override
            public void onFailure(ApiException e) {
                // The other settings are still shown, without the LTE checkbox.
                displayError(e);
                done(connectionConfig, null);
            }
        });
    }

    /**
     * Last load step: hides the bar, adds the fragment with the connection result and the LTE
     * result or null, and keeps the loaded port for the comparison in savePreferences.
     */
    public final void done(ConnectionConfiguration.Result connectionConfig, LteConfiguration lteConfig) {
        hideBackgroundProgress();
        FragmentManager fragmentManager = getSupportFragmentManager();
        ConnectionConfigurationFragment fragment = ConnectionConfigurationFragment.newInstance(connectionConfig, lteConfig);
        // The fragment gets its data through arguments, since it is created only after the
        // requests return.
        fragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit();
        mRemoteAccessPort = connectionConfig.remoteAccessPort;
    }

    @Override
    public boolean savePreferences() {
        // When the fragment is not added yet, for example before loading ends, nothing is sent,
        // but true is still returned.
        final ConnectionConfigurationFragment fragment = (ConnectionConfigurationFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if(fragment != null) {
            showProgress();
            // The request reflects the current preference values. The port change flag is true
            // only when a port was parsed and differs from the loaded one: loaded 8080 and typed
            // 9090 gives true, while 8080 again or an unparsable field gives false.
            ConnectionConfiguration config = fragment.getSettingsEditObject();
            // The port stays unset when the field could not be parsed
            final boolean changePort = config.remoteAccessPort != null && !config.remoteAccessPort.equals(mRemoteAccessPort);
            EvlevelOsService service = EvlevelOsService.Factory.getInstance();
            service.setConnectionConfiguration(config).enqueue(this, new FbxCallback<ConnectionConfiguration.Result>() {
                @Override
                public void onSuccess(ConnectionConfiguration.Result result) {
                    Configuration configuration = Configuration.getInstance(getApplicationContext());
                    // The API domain and HTTPS port returned by the Evlevel are stored, so later
                    // HTTPS connections use the values just saved.
                    if (result.httpsAvailable) {
                        configuration.setEvlevelHttpsConfig(result.apiDomain, result.httpsPort);
                    }

                    // LTE is saved only after the connection settings succeed; with no LTE state
                    // the save ends here.
                    LteConfigurationData lteConfig = fragment.getLteSettingsObject();
                    if (lteConfig != null) {
                        saveLte(lteConfig);
                    }
                    else {
                        dismissProgress();
                        finish();
                    }
                }

                @Override
                public void onFailure(ApiException e) {
                    // The activity stays open with the edits kept. When the port was changed, a
                    // port-specific message replaces the API error.
                    dismissProgress();
                    if(changePort) {
                        displayError(new Exception(getString(R.string.connection_configuration_error_remote_port_changed)));
                    }
                    else {
                        displayError(e);
                    }
                }
            });
        }
        // The result does not reflect the outcome, since the requests finish later.
        return true;
    }

    /**
     * Final save step; the progress dialog from savePreferences is still up and is dismissed in
     * both outcomes.
     */
    public final void saveLte(LteConfigurationData lteConfig) {
        // Log analytics
        Analytics.INSTANCE.logLteConnection(Analytics.LteConnectionMethodValue.Settings, lteConfig.getEnabled() ? Analytics.LteConnectionValue.On : Analytics.LteConnectionValue.Off  );

        EvlevelOsService service = EvlevelOsService.Factory.getInstance();
        service.setLteConfiguration(lteConfig).enqueue(this, new FbxCallback<LteConfiguration>() {
            @Override
            public void onSuccess(LteConfiguration result) {
                dismissProgress();
                finish();
            }

            @Override
            public void onFailure(ApiException e) {
                dismissProgress();
                displayError(e);
            }
        });
    }

    /**
     * Preference fragment holding the loaded connection settings in mSettings and the LTE state,
     * both read from its arguments; the activity reads the edited values back through
     * getSettingsEditObject and getLteSettingsObject.
     */
    public static class ConnectionConfigurationFragment extends AbstractSettingFragment<ConnectionConfiguration.Result> {
        /**
         * Null when no LTE data was loaded; then the checkbox is hidden and getLteSettingsObject
         * returns null.
         */
        public LteConfiguration mLteSettings;

        /**
         * Create a new instance of the fragment to display the preferences
         *
         * @return fragment instance
         */
        public static ConnectionConfigurationFragment newInstance(ConnectionConfiguration.Result config, LteConfiguration lteConfig) {
            // Passing the data as arguments keeps it available when the system recreates the
            // fragment.
            ConnectionConfigurationFragment frag = new ConnectionConfigurationFragment();
            Bundle args = new Bundle();
            args.putParcelable("config", config);
            args.putParcelable("lteconfig", lteConfig);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            if (args != null) {
                mSettings = args.getParcelable("config");
                mLteSettings = args.getParcelable("lteconfig");
            }
        }

        /**
         * Looks up each preference by key, fills it from the loaded settings, and attaches the
         * shared change listener. The remote access and port fields use wrappers that update
         * related fields before forwarding the change.
         */
        @Override
        public void configurePreferences() {
            CheckBoxPreference lte = findPreference(getString(R.string.pref_key_lte));
            CheckBoxPreference ping = findPreference(getString(R.string.pref_ping));
            CheckBoxPreference wol = findPreference(getString(R.string.pref_wol));
            CheckBoxPreference adblock = findPreference(getString(R.string.pref_adblock));
            CheckBoxPreference remoteAccess = findPreference(getString(R.string.pref_remote_access));
            final EditTextPreference remotePortPreference = findPreference(getString(R.string.pref_remote_port));
            EditTextPreference remotePortTLSPreference = findPreference(getString(R.string.pref_remote_port_secure));
            Preference remotePortRangeInfo = findPreference(getString(R.string.pref_remote_port_range));

            // The LTE checkbox appears only when LTE data was loaded.
            if (mLteSettings != null) {
                lte.setChecked(mLteSettings.getEnabled());
                lte.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
                lte.setVisible(true);
            } else {
                lte.setVisible(false);
            }

            ping.setChecked(mSettings.ping);
            ping.setOnPreferenceChangeListener(mOnPreferenceChangeListener);

            wol.setChecked(mSettings.wol);
            wol.setOnPreferenceChangeListener(mOnPreferenceChangeListener);

            adblock.setChecked(mSettings.adblock);
            adblock.setOnPreferenceChangeListener(mOnPreferenceChangeListener);

            // Remote access can only be toggled when the Evlevel reports a secure password.
            // Otherwise the summary tells the user why.
            remoteAccess.setEnabled(mSettings.isSecurePass);
            remoteAccess.setChecked(mSettings.remoteAccess);
            if (!mSettings.isSecurePass) {
                remoteAccess.setSummary(R.string.connection_preferences_secure_password_popup_message);
            }
            remoteAccess.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Enables or disables the plain port field to match. It then forwards the
                    // change to the shared listener, and the change is accepted when there is
                    // none.
                    Boolean checked = (Boolean) newValue;
                    remotePortPreference.setEnabled(checked);
                    return mOnPreferenceChangeListener == null ||
                            mOnPreferenceChangeListener.onPreferenceChange(preference, newValue);
                }
            });

            // Shared by both port fields. A non-empty value refreshes the summary, with the range
            // warning, and the text. An empty value is forwarded unchanged.
            Preference.OnPreferenceChangeListener portChangeListener = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!TextUtils.isEmpty(newValue.toString()))
                        setPort(Integer.parseInt(newValue.toString()), (EditTextPreference) preference);
                    return mOnPreferenceChangeListener == null ||
                            mOnPreferenceChangeListener.onPreferenceChange(preference, newValue);
                }
            };
            // When the API sent no port, the field keeps its current value and summary.
            if (mSettings.remoteAccessPort != null) {
                setPort(mSettings.remoteAccessPort, remotePortPreference);
            }
            remotePortPreference.setOnPreferenceChangeListener(portChangeListener);
            // Ports are typed as digits only, which the listener parses.
            remotePortPreference.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
            remotePortTLSPreference.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
            // The secure port is editable only when remote access is on and the password is
            // reported secure.
            remotePortTLSPreference.setEnabled(mSettings.remoteAccess && mSettings.isSecurePass);
            if (mSettings.httpsPort != null) {
                setPort(mSettings.httpsPort, remotePortTLSPreference);
            }
            remotePortTLSPreference.setOnPreferenceChangeListener(portChangeListener);
            // The summary shows the allowed range as reported by the API.
            remotePortRangeInfo.setSummary(getString(R.string.connection_config_port_range_info, mSettings.remoteAccessMinPort, mSettings.remoteAccessMaxPort));
        }

        public final boolean checkPortRange(int port) {
            // Inclusive at both ends: with a range of 1024 to 65535, both 1024 and 65535 pass and
            // 1023 fails.
            return port >= mSettings.remoteAccessMinPort && port <= mSettings.remoteAccessMaxPort;
        }

        /**
         * The summary shows the number, followed by a warning when it is out of range. For
         * example, 80 with a minimum of 1024 becomes "80" plus the warning text, all coloured. The
         * stored text is always just the number.
         */
        public final void setPort(int port, EditTextPreference edit) {
            SpannableStringBuilder spannable = new SpannableStringBuilder(Integer.toString(port));
            if (!checkPortRange(port)) {
                spannable.append(getString(R.string.connection_config_port_range_warning));
                int color = getResources().getColor(R.color.signal_lv1);
                // The span runs from 0 to the end, covering the number and the warning.
                spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            edit.setSummary(spannable);
            edit.setText(Integer.toString(port));
        }

        /**
         * Get the object representing the user choices
         *
         * @return dirty {@link ConnectionConfiguration}
         */
        @Override
        public ConnectionConfiguration getSettingsEditObject() {
            CheckBoxPreference ping = findPreference(getString(R.string.pref_ping));
            CheckBoxPreference wol = findPreference(getString(R.string.pref_wol));
            CheckBoxPreference adblock = findPreference(getString(R.string.pref_adblock));
            CheckBoxPreference remoteAccess = findPreference(getString(R.string.pref_remote_access));
            EditTextPreference remotePort = findPreference(getString(R.string.pref_remote_port));
            EditTextPreference remotePortTLS = findPreference(getString(R.string.pref_remote_port_secure));

            ConnectionConfiguration configuration = new ConnectionConfiguration();
            configuration.ping = ping.isChecked();
            // Adblock is left out of the request when the Evlevel did not report a value for it.
            if (!mSettings.adblockNotSet) {
                configuration.adblock = adblock.isChecked();
            }
            configuration.wol = wol.isChecked();
            configuration.remoteAccess = remoteAccess.isChecked();
            // Each port is parsed on its own; one that fails to parse is left unset.
            try {
                // Null or empty text also throws NumberFormatException, so the port stays unset
                // and is not sent as a change.
                configuration.remoteAccessPort = Integer.parseInt(remotePort.getText());
            } catch(NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                configuration.httpsPort = Integer.parseInt(remotePortTLS.getText());
            } catch(NumberFormatException e) {
                e.printStackTrace();
            }

            return configuration;
        }

        public LteConfigurationData getLteSettingsObject() {
            // An LTE request is built only when LTE data was loaded, and it carries only the
            // checkbox state.
            if (mLteSettings != null) {
                CheckBoxPreference lte = findPreference(getString(R.string.pref_key_lte));
                return new LteConfigurationData(lte.isChecked());
            }
            return null;
        }

        @Override
        public int getPreferencesResource() {
            // XML that defines the preferences looked up by key in configurePreferences and
            // getSettingsEditObject.
            return R.xml.connection_configuration;
        }
    }
}
