/*
 * Fetches the box's recording configuration, builds a preference fragment from it, and on save
 * writes the quality and source locally before sending the margins back to the box.
 * startConfigurationRequest has to succeed first, because the fragment is added only in its
 * success callback. savePreferences finds the fragment by the fragment_container id and does
 * nothing more when it is absent. Margins travel in seconds inside TVRecordConfiguration and are
 * edited as whole minutes. Quality and source sit in list preferences as enum constant names.
 */
package fr.evlevel.android.compagnon.tv;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.settings.AbstractEvlevelSettingActivity;
import fr.evlevel.android.compagnon.settings.AbstractSettingFragment;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.entity.TVBouquetChannel;
import fr.evlevel.android.fbxosapi.entity.TVRecord;
import fr.evlevel.android.fbxosapi.entity.TVRecordConfiguration;

/**
 * Recording settings: the box's default margins (shown in minutes, kept in seconds) and this
 * app's default quality and source for new recordings, kept per box.
 */
public class TVRecordsSettingActivity extends AbstractEvlevelSettingActivity {
    @Override
    public void startConfigurationRequest() {
        showBackgroundProgress();
        EvlevelOsService.Factory.getInstance().getTvRecordsConfiguration().enqueue(this, new FbxCallback<TVRecordConfiguration>() {
            @Override
            public void onSuccess(TVRecordConfiguration result) {
                hideBackgroundProgress();
                // This is the only place the fragment is added, so until the fetch succeeds
                // savePreferences finds no fragment.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, TVRecordsSettingsFragment.newInstance(result))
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
    public boolean savePreferences() {
        TVRecordsSettingsFragment frag = (TVRecordsSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (frag != null) {
            // Quality and source are written before the network call, so they stay changed even
            // when the box rejects the margins.
            Configuration configuration = Configuration.getInstance(getApplicationContext());
            configuration.setDefaultPVRQuality(frag.getQuality());
            configuration.setDefaultPVRSource(frag.getSource());

            showProgress();
            // getSettingsEditObject builds a new object with only the two margins set; its other
            // fields are left as the no-argument constructor sets them.
            EvlevelOsService.Factory.getInstance().setTvRecordsConfiguration(frag.getSettingsEditObject()).enqueue(this, new FbxCallback<TVRecordConfiguration>() {
                @Override
                public void onSuccess(TVRecordConfiguration result) {
                    dismissProgress();
                    // finish is called only when the box accepts; on failure the activity stays
                    // open.
                    finish();
                }

                @Override
                public void onFailure(ApiException error) {
                    dismissProgress();
                    displayError(error);
                }
            });
        }
        // Returns true in every case, because the request's outcome arrives later in the
        // callbacks.
        return true;
    }

    /**
     * The settings page, built from the TVRecordConfiguration in its "config" argument.
     */
    public static class TVRecordsSettingsFragment extends AbstractSettingFragment<TVRecordConfiguration> {
        public static TVRecordsSettingsFragment newInstance(TVRecordConfiguration settings) {
            TVRecordsSettingsFragment frag = new TVRecordsSettingsFragment();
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
                // configurePreferences reads mSettings.marginBefore, so the fragment needs the
                // "config" argument that newInstance puts in.
                mSettings = arguments.getParcelable("config");
            }
        }

        @Override
        public void configurePreferences() {
            Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (preference instanceof ListPreference) {
                        ListPreference list = (ListPreference) preference;
                        // newValue is an enum constant name, not display text, so its index picks
                        // the entry to show. For example, a value matching the second entry value
                        // gives index 1 and shows entries[1].
                        preference.setSummary(list.getEntries()[list.findIndexOfValue((String) newValue)]);
                    } else {
                        preference.setSummary(getString(R.string.pvr_settings_margin_summary, newValue));
                    }
                    // The base class listener can still observe or veto the change; with none set,
                    // the change is accepted.
                    return mOnPreferenceChangeListener == null || mOnPreferenceChangeListener.onPreferenceChange(preference, newValue);
                }
            };
            EditTextPreference.OnBindEditTextListener numberInput = new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(@NonNull EditText editText) {
                    // Only digits can be typed, which lets minutes() parse the text with
                    // Integer.parseInt.
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            };

            EditTextPreference before = findPreference(getString(R.string.pref_key_pvr_margin_before));
            before.setOnBindEditTextListener(numberInput);
            before.setOnPreferenceChangeListener(summaryListener);
            // Integer division shows whole minutes: 150 s shows as 2, and saving writes back 120
            // s.
            before.setText(Integer.toString(mSettings.marginBefore / 60));
            before.setSummary(getString(R.string.pvr_settings_margin_summary, before.getText()));

            EditTextPreference after = findPreference(getString(R.string.pref_key_pvr_margin_after));
            after.setOnBindEditTextListener(numberInput);
            after.setOnPreferenceChangeListener(summaryListener);
            after.setText(Integer.toString(mSettings.marginAfter / 60));
            after.setSummary(getString(R.string.pvr_settings_margin_summary, after.getText()));

            // The lists' values are the enum constant names, so the stored choice reads back.
            Configuration configuration = Configuration.getInstance(getContext().getApplicationContext());
            ListPreference quality = findPreference(getString(R.string.pref_key_pvr_default_quality));
            quality.setOnPreferenceChangeListener(summaryListener);
            // Setting the value from the stored enum's name selects the matching entry, and
            // getEntry then gives its display text for the summary.
            quality.setValue(configuration.getDefaultPVRQuality().name());
            quality.setSummary(quality.getEntry());

            ListPreference source = findPreference(getString(R.string.pref_key_pvr_default_source));
            source.setOnPreferenceChangeListener(summaryListener);
            source.setValue(configuration.getDefaultPVRSource().name());
            source.setSummary(source.getEntry());
        }

        /**
         * The margins as typed, in seconds; an empty field counts as 0.
         */
        @Override
        public TVRecordConfiguration getSettingsEditObject() {
            TVRecordConfiguration conf = new TVRecordConfiguration();
            // For example, a field reading "5" gives 300 seconds.
            conf.marginBefore = minutes(R.string.pref_key_pvr_margin_before) * 60;
            conf.marginAfter = minutes(R.string.pref_key_pvr_margin_after) * 60;
            return conf;
        }

        public final int minutes(int keyRes) {
            EditTextPreference preference = findPreference(getString(keyRes));
            // Empty text gives 0 instead of reaching parseInt.
            return TextUtils.isEmpty(preference.getText()) ? 0 : Integer.parseInt(preference.getText());
        }

        public final TVRecord.Quality getQuality() {
            ListPreference quality = findPreference(getString(R.string.pref_key_pvr_default_quality));
            // valueOf undoes the name() used in configurePreferences, so the list values must
            // match the constant names exactly.
            return TVRecord.Quality.valueOf(quality.getValue());
        }

        public final TVBouquetChannel.Stream.Type getSource() {
            ListPreference source = findPreference(getString(R.string.pref_key_pvr_default_source));
            return TVBouquetChannel.Stream.Type.valueOf(source.getValue());
        }

        @Override
        public int getPreferencesResource() {
            return R.xml.tv_records_settings;
        }
    }
}
