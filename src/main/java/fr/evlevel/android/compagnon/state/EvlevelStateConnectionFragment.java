/*
 * Fills a preference screen with the box's connection status and Wi-Fi state, lets the user switch
 * Wi-Fi on or off, and can reset every freeplug in turn. Callers push data through the two
 * setConfiguration overloads: one writes connection summaries and click handlers, the other stores
 * the BSS list in mWifiConfiguration, updates the Wi-Fi switch and QR code, and attaches the
 * switch's change listener. That listener logs analytics and then defers to
 * mOnPreferenceChangeListener, which compares the request with mWifiConfiguration and either asks
 * for confirmation or calls enableWifi. FreeplugRebootTask fetches the freeplug networks, flattens
 * their members and resets them one by one, each request started from the previous one's success
 * callback.
 */
package fr.evlevel.android.compagnon.state;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.Analytics;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ui.DoubleStatePreference;
import fr.evlevel.android.compagnon.ui.ImagePreference;
import fr.evlevel.android.compagnon.utils.FbxLog;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.ConnectionStatus;
import fr.evlevel.android.fbxosapi.entity.FreeplugNetwork;
import fr.evlevel.android.fbxosapi.entity.WifiConfiguration;
import fr.evlevel.android.fbxosapi.requestdata.RrdData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class EvlevelStateConnectionFragment extends EvlevelStateActivity.BasePreferencePageFragment {

    /**
     * Last BSS list given to setConfiguration; the Wi-Fi change listener reads it to learn the
     * box's real Wi-Fi state, and it becomes null when no list was given or after a failed Wi-Fi
     * change.
     */
    public ArrayList<WifiConfiguration.Bss> mWifiConfiguration;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.evlevel_state_connection);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the reboot preference is wired here; the Wi-Fi switch gets its listener in
        // setConfiguration(ArrayList) once Wi-Fi data exists.
        findPreference(getString(R.string.pref_key_reboot_freeplugs)).setOnPreferenceClickListener(mOnPreferenceClickListener);
    }

    /**
     * Consumes clicks only for the reboot key, returning false for any other preference so default
     * handling still runs.
     */
    public Preference.OnPreferenceClickListener mOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference.getKey().equals(getString(R.string.pref_key_reboot_freeplugs))) {
                rebootFreeplugs();
                return true;
            }
            return false;
        }
    };

    /**
     * Returning true accepts the new value, so the switch moves at once, before any request to the
     * box has finished.
     */
    public Preference.OnPreferenceChangeListener mOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference.getKey().equals(getString(R.string.pref_state_wifi_activated))) {
                boolean enable = (boolean) newValue;
                boolean currentValue = preference.getSharedPreferences().getBoolean(
                    getString(R.string.pref_state_wifi_activated), false);
                // The stored preference already matches the requested value, so no request is
                // sent.
                if (currentValue == enable) {
                    return true;
                }

                // A request goes out only when the user's choice differs from what the last BSS
                // list reports; for example, with the box off (isActive false) and the switch
                // turned on, enable != isActive, so enableWifi(true) runs.
                boolean isActive = (WifiConfiguration.isWifiActive(mWifiConfiguration));
                if (enable != isActive) {
                    if (!enable) {
                        // Disabling waits for a dialog; the switch already shows off and the
                        // dialog turns it back on if the user backs out.
                        askDisableWifi(preference);

                    } else {
                        enableWifi(true);
                    }
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Returns early when the fragment is detached, because getString, findPreference and
     * getResources need a host activity.
     */
    public void setConfiguration(ConnectionStatus connectionStatus) {
        if (getActivity() == null) {
            return;
        }

        // Copies the clicked preference's summary to the clipboard with its title as the clip
        // label; returning false leaves other click handling in place.
        Preference.OnPreferenceClickListener copyListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(preference.getTitle(), preference.getSummary());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), R.string.state_copy_toast, Toast.LENGTH_SHORT).show();
                return false;
            }
        };

        // The whole state name is shown upper-cased and coloured with the state's own colour; the
        // span covers index 0 to the text length.
        Spannable stateText = new SpannableString(connectionStatus.state.name().toUpperCase());
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(connectionStatus.state.color);
        stateText.setSpan(colorSpan, 0, stateText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        findPreference(getString(R.string.pref_state_connection)).setSummary(stateText);

        // The media enum's ordinal indexes the string array, so the array's order must match the
        // enum's declaration order.
        findPreference(getString(R.string.pref_state_connection_type)).setSummary(getResources().getStringArray(R.array.state_connection_media)[connectionStatus.media.ordinal()]);

        Preference refPref = findPreference(getString(R.string.pref_state_ipv4));
        refPref.setOnPreferenceClickListener(copyListener);
        int[] ipv4PortRange = connectionStatus.ipv4PortRange;
        // The port range is shown only when exactly two bounds exist; for example {1024, 2047} is
        // formatted into the IPv4 summary with the address, while null or any other length shows
        // the bare address.
        if (ipv4PortRange != null && ipv4PortRange.length == 2) {
            refPref.setSummary(getString(R.string.state_connection_ipv4_port_range, connectionStatus.ipv4, ipv4PortRange[0], ipv4PortRange[1]));
        } else {
            refPref.setSummary(connectionStatus.ipv4);
        }

        refPref = findPreference(getString(R.string.pref_state_ipv6));
        refPref.setOnPreferenceClickListener(copyListener);
        refPref.setSummary(connectionStatus.ipv6);

        // Opens ChartActivity on the net database over one hour, which TimeUnit turns into
        // 3,600,000 ms.
        Preference.OnPreferenceClickListener rrdListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity().getApplicationContext(), ChartActivity.class);
                intent.putExtra("rrdDb", RrdData.Db.net);
                intent.putExtra("rrdDuration", TimeUnit.HOURS.toMillis(1));
                startActivity(intent);
                return true;
            }
        };

        DoubleStatePreference doubleStatePreference = findPreference(getString(R.string.pref_state_rate));
        doubleStatePreference.setSummary(Utils.getFormatedRate(connectionStatus.rateDown, getActivity()));
        doubleStatePreference.setSummary2(Utils.getFormatedRate(connectionStatus.rateUp, getActivity()));
        doubleStatePreference.setOnPreferenceClickListener(rrdListener);

        doubleStatePreference = findPreference(getString(R.string.pref_state_max_rate));
        // Bandwidth goes through the bit-rate formatter, while current rates above use the plain
        // rate formatter.
        doubleStatePreference.setSummary(Utils.getFormatedBitRate(connectionStatus.bandwidthDown, getActivity()));
        doubleStatePreference.setSummary2(Utils.getFormatedBitRate(connectionStatus.bandwidthUp, getActivity()));
        doubleStatePreference.setOnPreferenceClickListener(rrdListener);

        // Byte counters get no click listener, so tapping them opens no chart.
        doubleStatePreference = findPreference(getString(R.string.pref_state_bytes));
        doubleStatePreference.setSummary(Utils.getFormatedFileSize(connectionStatus.bytesDown, getActivity()));
        doubleStatePreference.setSummary2(Utils.getFormatedFileSize(connectionStatus.bytesUp, getActivity()));
    }

    public void setConfiguration(ArrayList<WifiConfiguration.Bss> wifiConfiguration) {

        if (getActivity() == null) {
            return;
        }
        mWifiConfiguration = wifiConfiguration;

        SwitchPreference refWifiActivated = findPreference(getString(R.string.pref_state_wifi_activated));
        // The listener is detached while the switch is updated and a new one is attached at the
        // end of this method.
        refWifiActivated.setOnPreferenceChangeListener(null);

        String defaultSsid = null;
        String defaultKey = null;
        boolean wifiActivated = false;
        // A null list leaves wifiActivated false, so the branch below disables the switch and the
        // later branch hides the QR code.
        if (wifiConfiguration != null) {
            // A set merges identical SSIDs from several BSS, so two BSS both named "Home" give the
            // summary "Home"; HashSet order is not fixed, so the joined names may appear in any
            // order.
            Set<String> ssids = new HashSet<>(wifiConfiguration.size());
            for (WifiConfiguration.Bss bss: wifiConfiguration) {
                boolean activated = bss.isWifiActive();
                // Wi-Fi counts as on if at least one BSS is active, even one skipped below for
                // lacking an SSID.
                wifiActivated |= activated;
                WifiConfiguration.Bss.Configuration configuration = bss.getActiveBssParams();
                if (configuration != null && !TextUtils.isEmpty(configuration.ssid)) {
                    ssids.add(configuration.ssid);
                    if (activated && defaultSsid == null) {
                        // Take first activated BSS as default
                        defaultSsid = configuration.ssid;
                        defaultKey = configuration.key;
                    }
                }
            }
            refWifiActivated.setChecked(wifiActivated);
            refWifiActivated.setEnabled(true);
            if (wifiActivated) {
                refWifiActivated.setSummary(TextUtils.join(", ", ssids));
            }
            else {
                refWifiActivated.setSummary(null);
            }
        } else {
            refWifiActivated.setSummary(null);
            refWifiActivated.setChecked(false);
            refWifiActivated.setEnabled(false);
        }

        ImagePreference qrcodePreference = findPreference(getString(R.string.pref_wifi_state_qrcode));
        Preference qrcodePreferenceHeader = findPreference(getString(R.string.pref_wifi_state_qrcode_header));
        if (wifiActivated) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // 300 density-independent pixels converted to pixels; at density 2.0 the QR bitmap is
            // 600 × 600.
            int qrCodeSize = (int) (300 * dm.density);
            // The QR code encodes the SSID and key picked from the first active BSS above.
            qrcodePreference.setImage(Utils.getWifiQrCode(defaultSsid, defaultKey, qrCodeSize).bitmap());
            qrcodePreference.setVisible(true);
            qrcodePreferenceHeader.setVisible(true);
        } else {
            qrcodePreference.setVisible(false);
            qrcodePreferenceHeader.setVisible(false);
        }

        // Every user toggle is logged as On or Off before mOnPreferenceChangeListener decides
        // whether to accept it and what to send.
        refWifiActivated.setOnPreferenceChangeListener((preference, newValue) -> {
            if ((boolean) newValue) {
                Analytics.INSTANCE.logWifiSwitch(Analytics.WifiSwitchMethodValue.EvlevelState, Analytics.WifiSwitchValue.On);
            } else {
                Analytics.INSTANCE.logWifiSwitch(Analytics.WifiSwitchMethodValue.EvlevelState, Analytics.WifiSwitchValue.Off);
            }

            return mOnPreferenceChangeListener.onPreferenceChange(preference, newValue);
        });
    }

    /**
     * Asks for confirmation first; Cancel passes a null listener and only closes the dialog, while
     * OK starts a fresh FreeplugRebootTask.
     */
    public final void rebootFreeplugs() {
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.pref_reset_freeplugs_popup_title)
            .setMessage(R.string.pref_reset_freeplugs_popup_message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       new FreeplugRebootTask().execute();
                                   }
                               }
            )
            .show();
    }

    /**
     * Holds the flattened freeplug list and the index of the next one to reset; a new instance per
     * confirmation means the index starts at 0 each time.
     */
    public class FreeplugRebootTask {

        public ArrayList<FreeplugNetwork.Freeplug> mFreeplugs = new ArrayList<>();
        public int mCurrentFreeplug = 0;

        public void execute() {
            final AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
            if (activity == null) {
                return;
            }

            // The progress shown here is dismissed once the network list arrives; the reset chain
            // dismisses it again when it ends or fails.
            activity.showProgress();
            EvlevelOsService.Factory.getInstance().getFreeplugNetworks().enqueue(getActivity(), new FbxCallback<List<FreeplugNetwork>>() {
                @Override
                public void onSuccess(List<FreeplugNetwork> freeplugNetworks) {
                    AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
                    if (activity == null) {
                        return;
                    }

                    activity.dismissProgress();

                    // A null list shows the not-found toast; an empty list continues and
                    // rebootNextFreeplug shows the confirmation toast at once.
                    if (freeplugNetworks == null) {
                        Toast.makeText(activity.getApplicationContext(), R.string.pref_freeplug_not_found_toast, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    buildFreeplugList(new ArrayList<>(freeplugNetworks));
                    rebootNextFreeplug();
                }

                @Override
                public void onFailure(ApiException e) {
                    AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
                    if (activity == null) {
                        return;
                    }

                    activity.dismissProgress();
                    activity.displayError(e);
                }
            });
        }

        /**
         * The index is post-incremented before each request, and each success calls this method
         * again; with three freeplugs, indexes 0, 1 and 2 are reset, then 3 equals the size and
         * the confirmation toast is shown.
         */
        public final void rebootNextFreeplug() {
            AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
            if (getActivity() == null) {
                return;
            }

            if (mCurrentFreeplug < mFreeplugs.size()){
                String freeplugId = mFreeplugs.get(mCurrentFreeplug++).id;
                EvlevelOsService.Factory.getInstance().resetFreeplug(freeplugId)
                    .enqueue(getActivity(), new FbxCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            if (getActivity() == null) {
                                return;
                            }
                            rebootNextFreeplug();
                        }

                        @Override
                        public void onFailure(ApiException e) {
                            // A failed reset ends the chain, so freeplugs after it in the list are
                            // not reset.
                            AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.dismissProgress();
                            activity.displayError(e);
                        }
                    });


            } else {
                Toast.makeText(activity.getApplicationContext(), R.string.pref_freeplug_reset_confirmation_toast, Toast.LENGTH_SHORT).show();
                activity.dismissProgress();
            }
        }

        /**
         * Concatenates the members of each network in list order into mFreeplugs, skipping
         * networks whose member list is null.
         */
        public final void buildFreeplugList(ArrayList<FreeplugNetwork> freeplugNetworks) {
            mFreeplugs.clear();
            for(FreeplugNetwork network : freeplugNetworks) {
                if (network.members != null) {
                    mFreeplugs.addAll(network.members);
                }
            }
        }
    }

    /**
     * Does nothing when detached; OK sends the disable request, while Cancel and dismissing the
     * dialog both set the switch back on.
     */
    public final void askDisableWifi(Preference preference) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            new AlertDialog.Builder(activity)
                .setTitle(R.string.state_wifi_title)
                .setMessage(R.string.state_disable_wifi_confirmation_popup_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        enableWifi(false);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The Cancel button and dismissing the dialog both restore the
                    // checked state, because the switch was already flipped off.
                    SwitchPreference pref = (SwitchPreference) preference;
                    pref.setChecked(true);

                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    SwitchPreference pref = (SwitchPreference) preference;
                    pref.setChecked(true);
                }
            }).show();
        }
    }

    /**
     * Sends a global Wi-Fi setting carrying only the enabled flag; on success nothing is
     * refreshed, because the switch already shows the new state.
     */
    public final void enableWifi(boolean enabled) {
        AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
        if (activity != null) {

            activity.showProgress();
            WifiConfiguration.Global wifiConfiguration = new WifiConfiguration.Global(enabled, null);
            EvlevelOsService.Factory.getInstance().setWifiConfiguration(wifiConfiguration).enqueue(getActivity(), new FbxCallback<WifiConfiguration.Global>() {
                    @Override
                    public void onSuccess(WifiConfiguration.Global wifiConfiguration) {
                        AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
                        if (activity != null) {
                            activity.dismissProgress();
                        }
                    }

                    @Override
                    public void onFailure(ApiException e) {
                        AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
                        if (activity != null) {
                            activity.dismissProgress();

                            FbxLog.e("THE ERROR", "class : " + e.getClass());

                            activity.displayError(e);
                            // Clearing the configuration disables and unchecks the switch, hides
                            // the QR code and sets mWifiConfiguration to null until the next list
                            // arrives; the cast picks the BSS-list overload for the null argument.
                            setConfiguration((ArrayList<WifiConfiguration.Bss>) null);
                        }
                    }
                });
            }
        }
}
