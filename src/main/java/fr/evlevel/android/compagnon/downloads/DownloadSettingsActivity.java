/*
 * Loads the box's download configuration, shows it as preferences and sends the edited values
 * back. startConfigurationRequest fetches the configuration and only then adds
 * DownloadSettingsFragment, handing it the configuration as JSON. savePreferences later reads the
 * values back out of that fragment, and the activity closes once the box accepts them. Values are
 * converted both ways: rates between bytes per second and kB/s by 1024, the stop ratio between
 * hundredths and a decimal, and an empty text field becomes null.
 */
package fr.evlevel.android.compagnon.downloads;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import java.util.Locale;

import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.settings.AbstractEvlevelSettingActivity;
import fr.evlevel.android.compagnon.settings.AbstractSettingFragment;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.entity.DownloadsConfiguration;

/**
 * The box's download settings in one page: number of simultaneous tasks, throttling, torrent and
 * feed options. Only the shown settings are sent back.
 */
public class DownloadSettingsActivity extends AbstractEvlevelSettingActivity {

    @Override
    public void startConfigurationRequest() {
        // The progress stays up until one of the two callbacks hides it.
        showBackgroundProgress();
        EvlevelOsService.Factory.getInstance().getDownloadsConfiguration().enqueue(this, new FbxCallback<DownloadsConfiguration>() {
            @Override
            public void onSuccess(DownloadsConfiguration configuration) {
                hideBackgroundProgress();
                // The fragment is created only once the configuration is at hand, since
                // configurePreferences reads mSettings.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, DownloadSettingsFragment.newInstance(configuration))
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
        // Null if the configuration never loaded; then nothing is sent.
        DownloadSettingsFragment fragment = (DownloadSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            showProgress();
            EvlevelOsService.Factory.getInstance().setDownloadsConfiguration(fragment.getSettingsEditObject()).enqueue(this, new FbxCallback<DownloadsConfiguration>() {
                @Override
                public void onSuccess(DownloadsConfiguration configuration) {
                    dismissProgress();
                    // Closes only after the box has accepted the settings; on failure the page
                    // stays open for another try.
                    finish();
                }

                @Override
                public void onFailure(ApiException error) {
                    dismissProgress();
                    displayError(error);
                }
            });
        }
        // Returns true in every case, even when no request was sent or one is still pending.
        return true;
    }

    /**
     * The settings page. DownloadsConfiguration is not Parcelable: it travels in the arguments as
     * JSON.
     */
    public static class DownloadSettingsFragment extends AbstractSettingFragment<DownloadsConfiguration> {

        /**
         * Serialized with the same Gson instance that onCreate parses it with, so both sides agree
         * on field names.
         */
        public static DownloadSettingsFragment newInstance(DownloadsConfiguration configuration) {
            DownloadSettingsFragment fragment = new DownloadSettingsFragment();
            Bundle args = new Bundle();
            args.putString("config", EvlevelOsService.Factory.gson.toJson(configuration));
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            // Arguments survive recreation, so the settings are parsed again from the same JSON.
            if (args != null) {
                mSettings = EvlevelOsService.Factory.gson.fromJson(args.getString("config"), DownloadsConfiguration.class);
            }
        }

        @Override
        public void configurePreferences() {
            // Text settings show their value as summary.
            Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (preference instanceof ListPreference) {
                        ListPreference list = (ListPreference) preference;
                        // The summary becomes the entry whose index matches the new value among
                        // the entry values.
                        list.setSummary(list.getEntries()[list.findIndexOfValue((String) newValue)]);
                    } else if (preference instanceof EditTextPreference) {
                        preference.setSummary(newValue.toString());
                    }
                    return mOnPreferenceChangeListener == null || mOnPreferenceChangeListener.onPreferenceChange(preference, newValue);
                }
            };

            setText(R.string.pref_key_downloads_max_tasks, mSettings.maxDownloadingTasks, listener);

            DownloadsConfiguration.Throttling throttling = mSettings.throttling;
            ListPreference mode = findPreference(getString(R.string.pref_key_downloads_throttling_mode));
            // The list keeps its default when the box gives no mode. The mode's name must match
            // one of the list's entry values for setValue to select it.
            if (throttling != null && throttling.mode != null) {
                mode.setValue(throttling.mode.name());
                mode.setSummary(mode.getEntry());
            }
            mode.setOnPreferenceChangeListener(listener);
            // Rates are shown in kB/s; the box counts bytes per second.
            setText(R.string.pref_key_downloads_normal_rx_rate, throttling != null && throttling.normal != null ? kilo(throttling.normal.rxRate) : null, listener);
            setText(R.string.pref_key_downloads_normal_tx_rate, throttling != null && throttling.normal != null ? kilo(throttling.normal.txRate) : null, listener);
            setText(R.string.pref_key_downloads_slow_rx_rate, throttling != null && throttling.slow != null ? kilo(throttling.slow.rxRate) : null, listener);
            setText(R.string.pref_key_downloads_slow_tx_rate, throttling != null && throttling.slow != null ? kilo(throttling.slow.txRate) : null, listener);

            DownloadsConfiguration.BitTorrent bt = mSettings.bt;
            // In hundredths, shown as a decimal ratio.
            setText(R.string.pref_key_downloads_stop_ratio, bt != null && bt.stopRatio != null
                    ? String.format(Locale.ENGLISH, "%.2f", bt.stopRatio / 100f) : null, listener);
            // Checkboxes get the inherited listener directly, since they have no text summary to
            // refresh.
            setChecked(R.string.pref_key_downloads_dht, bt != null ? bt.enableDht : null);
            setChecked(R.string.pref_key_downloads_pex, bt != null ? bt.enablePex : null);

            // The feed interval is shown as received, with no unit conversion.
            setText(R.string.pref_key_downloads_feed_interval, mSettings.feed != null ? mSettings.feed.fetchInterval : null, listener);
        }

        public final void setText(int keyRes, Object value, Preference.OnPreferenceChangeListener listener) {
            EditTextPreference preference = findPreference(getString(keyRes));
            // A null value leaves the preference's own text and summary untouched, but the
            // listener is still attached.
            if (value != null) {
                preference.setText(value.toString());
                preference.setSummary(value.toString());
            }
            preference.setOnPreferenceChangeListener(listener);
        }

        public final void setChecked(int keyRes, Boolean value) {
            CheckBoxPreference preference = findPreference(getString(keyRes));
            if (value != null) {
                preference.setChecked(value);
            }
            preference.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
        }

        /**
         * Integer division: 2048000 gives 2000, and 1500 gives 1, dropping the remainder.
         */
        public static Long kilo(Long rate) {
            return rate != null ? rate / 1024 : null;
        }

        /**
         * An empty field is left out of the request.
         */
        public final Long readLong(int keyRes) {
            // Long.parseLong needs whole-number text and throws NumberFormatException on anything
            // else.
            String text = ((EditTextPreference) findPreference(getString(keyRes))).getText();
            return TextUtils.isEmpty(text) ? null : Long.parseLong(text);
        }

        @Override
        public DownloadsConfiguration getSettingsEditObject() {
            // A new object rather than mSettings: only the fields set below are filled, and each
            // empty field stays null.
            DownloadsConfiguration configuration = new DownloadsConfiguration();
            Long maxTasks = readLong(R.string.pref_key_downloads_max_tasks);
            // intValue keeps only the low 32 bits of the parsed long.
            configuration.maxDownloadingTasks = maxTasks != null ? maxTasks.intValue() : null;

            configuration.throttling = new DownloadsConfiguration.Throttling();
            String mode = ((ListPreference) findPreference(getString(R.string.pref_key_downloads_throttling_mode))).getValue();
            // valueOf needs the list value to be the exact name of a Mode constant; with no
            // selection the mode is null.
            configuration.throttling.mode = mode != null ? DownloadsConfiguration.Throttling.Mode.valueOf(mode) : null;
            configuration.throttling.normal = new DownloadsConfiguration.Throttling.DlRate();
            configuration.throttling.normal.rxRate = bytes(readLong(R.string.pref_key_downloads_normal_rx_rate));
            configuration.throttling.normal.txRate = bytes(readLong(R.string.pref_key_downloads_normal_tx_rate));
            configuration.throttling.slow = new DownloadsConfiguration.Throttling.DlRate();
            configuration.throttling.slow.rxRate = bytes(readLong(R.string.pref_key_downloads_slow_rx_rate));
            configuration.throttling.slow.txRate = bytes(readLong(R.string.pref_key_downloads_slow_tx_rate));

            configuration.bt = new DownloadsConfiguration.BitTorrent();
            String ratio = ((EditTextPreference) findPreference(getString(R.string.pref_key_downloads_stop_ratio))).getText();
            // "1.5" gives 150; the int cast drops any fraction left after multiplying, so "1.505"
            // also gives 150.
            configuration.bt.stopRatio = TextUtils.isEmpty(ratio) ? null : (int) (Double.parseDouble(ratio) * 100);
            // isChecked is never null, so both flags are always sent, unlike the text fields.
            configuration.bt.enableDht = ((CheckBoxPreference) findPreference(getString(R.string.pref_key_downloads_dht))).isChecked();
            configuration.bt.enablePex = ((CheckBoxPreference) findPreference(getString(R.string.pref_key_downloads_pex))).isChecked();

            configuration.feed = new DownloadsConfiguration.Feed();
            Long interval = readLong(R.string.pref_key_downloads_feed_interval);
            configuration.feed.fetchInterval = interval != null ? interval.intValue() : null;
            return configuration;
        }

        public static Long bytes(Long kiloRate) {
            // 2000 gives 2048000, the inverse of kilo. A round trip through kilo and back loses
            // the remainder below 1024.
            return kiloRate != null ? kiloRate * 1024 : null;
        }

        @Override
        public int getPreferencesResource() {
            return R.xml.downloads_settings;
        }
    }
}
