/*
 * Lets the user fill in one port forwarding rule and sends it to the box. The activity adds the
 * nested fragment with the intent's extras as its arguments. The fragment shows either the
 * incoming rule or defaults for a new one, and on save builds a PortForwardingConfig from what was
 * typed. savePreferences adds a rule when the intent carries none and edits it otherwise, showing
 * progress while the request runs. Only the success callback closes the activity with RESULT_OK; a
 * failure keeps the screen open with the error.
 */
package fr.evlevel.android.compagnon.settings.portforwarding;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import java.util.List;

import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.settings.AbstractEvlevelSettingActivity;
import fr.evlevel.android.compagnon.settings.AbstractSettingFragment;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.entity.PortForwardingConfig;

/**
 * Adds a port forwarding rule, or edits the one given in the extra "portForwarding". Returns
 * RESULT_OK once the box has saved it.
 */
public class PortForwardingConfigurationActivity extends AbstractEvlevelSettingActivity {

    @Override
    public void startConfigurationRequest() {
        // Nothing to load: the rule comes with the intent.
        PortForwardingConfigurationFragment fragment = new PortForwardingConfigurationFragment();
        // Passing the extras on lets the fragment read the same "portForwarding" rule that
        // savePreferences later checks to choose between add and edit.
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit();
    }

    @Override
    public boolean savePreferences() {
        PortForwardingConfigurationFragment fragment = (PortForwardingConfigurationFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // When no fragment is in the container, nothing is sent and no progress is shown.
        if (fragment != null) {
            showProgress();
            // The config is built before the request, from the preference values as they are at
            // this moment.
            PortForwardingConfig config = fragment.getSettingsEditObject();
            // A rule in the intent means this is an edit, and its id names the rule to replace;
            // without one a new rule is added.
            PortForwardingConfig.Result rule = getIntent().getParcelableExtra("portForwarding");
            EvlevelOsService service = EvlevelOsService.Factory.getInstance();
            if (rule == null) {
                // Adding answers with the created rule, which is not used; success only closes the
                // screen.
                service.addPortForwardingConfiguration(config).enqueue(this, new FbxCallback<PortForwardingConfig.Result>() {
                    @Override
                    public void onSuccess(PortForwardingConfig.Result result) {
                        saved();
                    }

                    @Override
                    public void onFailure(ApiException e) {
                        // Progress is hidden before the error is shown, so the user can correct
                        // the fields and save again.
                        dismissProgress();
                        displayError(e);
                    }
                });
            } else {
                // Editing answers with a list of rules, which is ignored as well; success only
                // closes the screen.
                service.editPortForwardingConfiguration(rule.id, config).enqueue(this, new FbxCallback<List<PortForwardingConfig.Result>>() {
                    @Override
                    public void onSuccess(List<PortForwardingConfig.Result> result) {
                        saved();
                    }

                    @Override
                    public void onFailure(ApiException e) {
                        dismissProgress();
                        displayError(e);
                    }
                });
            }
        }
        // The outcome arrives later through the callbacks, so true is returned as soon as the
        // request is enqueued, or when nothing was sent.
        return true;
    }

    /**
     * Shared end of both successful requests: it hides progress, reports RESULT_OK to the caller
     * and closes.
     */
    public final void saved() {
        dismissProgress();
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * The rule's fields. A new rule starts enabled, in TCP, from any source.
     */
    public static class PortForwardingConfigurationFragment extends AbstractSettingFragment<PortForwardingConfig.Result> {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // super.onCreate loads the preference screen from XML before mSettings exists; the
            // values are applied later in configurePreferences, once the view is created.
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            // getArguments is null when the fragment was built without extras, and the check sends
            // that case to the defaults for a new rule.
            mSettings = args != null ? args.<PortForwardingConfig.Result>getParcelable("portForwarding") : null;
            if (mSettings == null) {
                // Only enabled and the protocol get defaults; the other fields stay null and show
                // as empty fields.
                mSettings = new PortForwardingConfig.Result();
                mSettings.enabled = true;
                mSettings.ipProto = PortForwardingConfig.Protocol.tcp;
            }
        }

        @Override
        public void configurePreferences() {
            // Shared by the text fields: it shows the typed text as the summary and lets the host
            // listener veto the change. With no host listener it returns true, so the value is
            // kept.
            Preference.OnPreferenceChangeListener summariser = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary(newValue.toString());
                    return mOnPreferenceChangeListener == null || mOnPreferenceChangeListener.onPreferenceChange(preference, newValue);
                }
            };

            CheckBoxPreference enabled = findPreference(getString(R.string.pref_key_port_forwarding_enabled));
            // A null enabled flag shows as unchecked instead of failing on unboxing.
            enabled.setChecked(mSettings.enabled != null && mSettings.enabled);
            // The checkbox goes straight to the host listener with no summary update; a null
            // listener leaves every change accepted.
            enabled.setOnPreferenceChangeListener(mOnPreferenceChangeListener);

            ListPreference protocol = findPreference(getString(R.string.pref_key_port_forwarding_protocol));
            // The list values are the enum constant names, which getSettingsEditObject reads back
            // with valueOf; a rule with no protocol shows TCP.
            protocol.setValue(mSettings.ipProto != null ? mSettings.ipProto.name() : PortForwardingConfig.Protocol.tcp.name());
            protocol.setSummary(protocol.getEntry());
            protocol.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ListPreference list = (ListPreference) preference;
                    // Shows the entry label of the chosen value rather than the raw value, as the
                    // initial summary does.
                    preference.setSummary(list.getEntries()[list.findIndexOfValue(newValue.toString())]);
                    return mOnPreferenceChangeListener == null || mOnPreferenceChangeListener.onPreferenceChange(preference, newValue);
                }
            });

            setText(R.string.pref_key_port_forwarding_comment, mSettings.comment, summariser, false);
            setText(R.string.pref_key_port_forwarding_lan_ip, mSettings.lanIp, summariser, false);
            // Ports are Integers, and toText turns a missing port into null text, so the field
            // stays empty instead of showing "null".
            setText(R.string.pref_key_port_forwarding_wan_port_start, toText(mSettings.wanPortStart), summariser, true);
            setText(R.string.pref_key_port_forwarding_wan_port_end, toText(mSettings.wanPortEnd), summariser, true);
            setText(R.string.pref_key_port_forwarding_lan_port, toText(mSettings.lanPort), summariser, true);
            setText(R.string.pref_key_port_forwarding_src_ip, mSettings.srcIp, summariser, false);
        }

        /**
         * Puts one value into a text preference, uses it as the summary and hooks the listener.
         * number asks for a numeric input type each time the edit dialog binds its field.
         */
        public final void setText(int keyRes, String value, Preference.OnPreferenceChangeListener listener, boolean number) {
            EditTextPreference edit = findPreference(getString(keyRes));
            edit.setText(value);
            edit.setSummary(value);
            edit.setOnPreferenceChangeListener(listener);
            if (number) {
                edit.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
            }
        }

        public static String toText(Integer port) {
            return port != null ? port.toString() : null;
        }

        public final String getField(int keyRes) {
            return ((EditTextPreference) findPreference(getString(keyRes))).getText();
        }

        /**
         * @return the port typed, or null when the field is empty or not a number
         */
        public final Integer getPort(int keyRes) {
            try {
                // Integer.valueOf throws NumberFormatException for a null text as well as for text
                // such as "80a", so both cases end in the catch.
                return Integer.valueOf(getField(keyRes));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        public PortForwardingConfig getSettingsEditObject() {
            PortForwardingConfig config = new PortForwardingConfig();
            config.enabled = ((CheckBoxPreference) findPreference(getString(R.string.pref_key_port_forwarding_enabled))).isChecked();
            // Reads the enum back by name; the value was set from name() in configurePreferences.
            config.ipProto = PortForwardingConfig.Protocol.valueOf(((ListPreference) findPreference(getString(R.string.pref_key_port_forwarding_protocol))).getValue());
            config.comment = getField(R.string.pref_key_port_forwarding_comment);
            config.lanIp = getField(R.string.pref_key_port_forwarding_lan_ip);
            config.wanPortStart = getPort(R.string.pref_key_port_forwarding_wan_port_start);
            // With no end port the rule forwards the start port alone, to the same LAN port.
            config.wanPortEnd = getPort(R.string.pref_key_port_forwarding_wan_port_end);
            // Example: start 8080 with an empty end gives the range 8080 to 8080; when the start
            // is empty too, both stay null.
            if (config.wanPortEnd == null) {
                config.wanPortEnd = config.wanPortStart;
            }
            config.lanPort = getPort(R.string.pref_key_port_forwarding_lan_port);
            // The LAN port falls back to the start port whatever the end port is: start 8000, end
            // 8010 and an empty LAN port give lanPort 8000.
            if (config.lanPort == null) {
                config.lanPort = config.wanPortStart;
            }
            String srcIp = getField(R.string.pref_key_port_forwarding_src_ip);
            config.srcIp = TextUtils.isEmpty(srcIp) ? "0.0.0.0" : srcIp;
            return config;
        }

        @Override
        public int getPreferencesResource() {
            // Read by the base class in onCreatePreferences to build the screen.
            return R.xml.port_forwarding_configuration;
        }
    }
}
