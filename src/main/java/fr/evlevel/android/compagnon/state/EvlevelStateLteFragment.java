/*
 * Fills the LTE page from one LteConfiguration once the fragment is attached: state, signal level,
 * IPv4 address, SIM, and tunnel rates.
 */
package fr.evlevel.android.compagnon.state;

import android.os.Bundle;

import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ui.DoubleStatePreference;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.entity.LteConfiguration;

/**
 * The LTE link of boxes that have one: state, signal, address and rates.
 */
public class EvlevelStateLteFragment extends EvlevelStateActivity.BasePreferencePageFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.evlevel_state_lte);
    }

    public void setConfiguration(LteConfiguration configuration) {
        // A detached fragment gives getString and getResources no context to use, so the update is
        // dropped.
        if (getActivity() == null) {
            return;
        }

        // The state_lte_state array is indexed by the state's ordinal, so its entries must follow
        // the enum's order.
        findPreference(getString(R.string.pref_state_lte_state)).setSummary(
                getResources().getStringArray(R.array.state_lte_state)[configuration.getState().ordinal()]);
        findPreference(getString(R.string.pref_state_lte_signal)).setSummary(
                getString(R.string.state_lte_signal_value, configuration.getRadio().getSignalLevel()));
        findPreference(getString(R.string.pref_state_lte_ipv4)).setSummary(configuration.getNetwork().getIpv4());
        // With no SIM present, the ICCID is replaced by the state_lte_no_sim text.
        findPreference(getString(R.string.pref_state_lte_sim)).setSummary(configuration.getSim().getPresent()
                ? configuration.getSim().getIccid() : getString(R.string.state_lte_no_sim));

        // Rates of the LTE tunnel, in bytes per second: received first, then sent.
        DoubleStatePreference rate = findPreference(getString(R.string.pref_state_lte_rate));
        LteConfiguration.Tunnel.Lte tunnel = configuration.getTunnel().getLte();
        rate.setSummary(Utils.getFormatedRate(tunnel.getRxUsedRate(), getActivity()));
        rate.setSummary2(Utils.getFormatedRate(tunnel.getTxUsedRate(), getActivity()));
    }
}
