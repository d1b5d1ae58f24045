/*
 * Collects the parameters of a new Wi-Fi custom key as preferences and turns them into a
 * WifiCustomKeyData for CustomKeyConfigurationActivity to send. onCreate sets default Params, and
 * configurePreferences copies them into the preferences and keeps each summary in step with edits.
 * getSettingsEditObject reads the preferences back, turning an empty key into null. DATE_FORMAT is
 * also used by CustomKeyDetailsActivity for expiry dates.
 */
package fr.evlevel.android.compagnon.settings.wifi;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.settings.AbstractSettingFragment;
import fr.evlevel.android.fbxosapi.entity.WifiCustomKey;
import fr.evlevel.android.fbxosapi.requestdata.WifiCustomKeyData;

/**
 * The parameters of a new Wi-Fi custom key: description, key (made by the box when left empty),
 * number of uses, validity and access.
 */
public class CustomKeyConfigurationFragment extends AbstractSettingFragment<WifiCustomKey.Params> {
    /**
     * A single static instance built with the locale in force when the class loads.
     * SimpleDateFormat is not thread-safe; both users here call it from UI callbacks.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy à HH:mm", Locale.getDefault());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettings = new WifiCustomKey.Params();
        mSettings.description = "";
        mSettings.maxUseCount = 1;
        // 24 * 3600 = 86400 seconds, a validity of one day; getDurationSummary only finds a label
        // when this value is one of the duration list's values.
        mSettings.duration = 24 * 3600;
        mSettings.accessType = WifiCustomKey.Params.AccessType.full;
    }

    @Override
    public void configurePreferences() {
        Preference.OnPreferenceChangeListener summariser = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(newValue.toString());
                return mOnPreferenceChangeListener == null || mOnPreferenceChangeListener.onPreferenceChange(preference, newValue);
            }
        };

        EditTextPreference description = findPreference(getString(R.string.pref_key_custom_key_description));
        description.setText(mSettings.description);
        description.setSummary(mSettings.description);
        description.setOnPreferenceChangeListener(summariser);

        EditTextPreference key = findPreference(getString(R.string.pref_key_custom_key_key));
        // The key starts empty so that, unless one is typed, none is sent.
        key.setText(null);
        key.setSummary(R.string.wifi_custom_key_generated_key);
        key.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Clearing the field brings back the generated-key summary instead of an empty
                // one.
                if (TextUtils.isEmpty(newValue.toString())) {
                    preference.setSummary(R.string.wifi_custom_key_generated_key);
                } else {
                    preference.setSummary(newValue.toString());
                }
                return mOnPreferenceChangeListener == null || mOnPreferenceChangeListener.onPreferenceChange(preference, newValue);
            }
        });

        EditTextPreference maxUse = findPreference(getString(R.string.pref_key_custom_key_max_use));
        // The use count is kept as text in the preference and parsed back when saving.
        maxUse.setText(Integer.toString(mSettings.maxUseCount));
        maxUse.setSummary(maxUse.getText());
        maxUse.setOnPreferenceChangeListener(summariser);
        maxUse.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));

        ListPreference duration = findPreference(getString(R.string.pref_key_custom_key_duration));
        // The duration list's values are numbers of seconds written as text, so the long is
        // converted to text to select the matching entry.
        duration.setValue(Long.toString(mSettings.duration));
        duration.setSummary(getDurationSummary(duration, duration.getValue()));
        duration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Each change recomputes the expiry date from the current time.
                preference.setSummary(getDurationSummary((ListPreference) preference, newValue.toString()));
                return mOnPreferenceChangeListener == null || mOnPreferenceChangeListener.onPreferenceChange(preference, newValue);
            }
        });

        ListPreference access = findPreference(getString(R.string.pref_key_custom_key_access));
        // Access values are the enum constant names, read back with valueOf when saving.
        access.setValue(mSettings.accessType.name());
        access.setSummary(access.getEntry());
        access.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference) preference;
                preference.setSummary(list.getEntries()[list.findIndexOfValue(newValue.toString())]);
                return mOnPreferenceChangeListener == null || mOnPreferenceChangeListener.onPreferenceChange(preference, newValue);
            }
        });
    }

    /**
     * The validity chosen and, for a key that expires, the date it would expire if created now.
     */
    public final CharSequence getDurationSummary(ListPreference duration, String value) {
        // Finds the label of the value first; then a duration of 0 seconds means no expiry and
        // shows the label alone.
        CharSequence entry = duration.getEntries()[duration.findIndexOfValue(value)];
        long seconds = Long.parseLong(value);
        if (seconds == 0) {
            return entry;
        }
        // Example: the value "3600" gives now plus 3,600,000 ms, formatted with DATE_FORMAT and
        // placed after the label in the summary string.
        return getString(R.string.wifi_custom_key_duration_summary, entry,
                DATE_FORMAT.format(new Date(System.currentTimeMillis() + seconds * 1000)));
    }

    @Override
    public WifiCustomKeyData getSettingsEditObject() {
        String description = ((EditTextPreference) findPreference(getString(R.string.pref_key_custom_key_description))).getText();
        String key = ((EditTextPreference) findPreference(getString(R.string.pref_key_custom_key_key))).getText();
        int maxUseCount;
        try {
            maxUseCount = Integer.parseInt(((EditTextPreference) findPreference(getString(R.string.pref_key_custom_key_max_use))).getText());
        } catch (NumberFormatException e) {
            // Sent as is: the box refuses it.
            maxUseCount = 0;
        }
        // The list value is a number of seconds written as text, as set in configurePreferences.
        long duration = Long.parseLong(((ListPreference) findPreference(getString(R.string.pref_key_custom_key_duration))).getValue());
        WifiCustomKey.Params.AccessType accessType = WifiCustomKey.Params.AccessType.valueOf(
                ((ListPreference) findPreference(getString(R.string.pref_key_custom_key_access))).getValue());
        // An empty key field is sent as null, which leaves the key for the box to make.
        return new WifiCustomKeyData(description, TextUtils.isEmpty(key) ? null : key, maxUseCount, duration, accessType);
    }

    @Override
    public int getPreferencesResource() {
        return R.xml.custom_key_configuration;
    }
}
