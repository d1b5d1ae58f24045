/*
 * Fills the internet line page from whichever status arrives: setConfiguration(FTTHStatus) for
 * fibre or setConfiguration(XDSLStatus) for DSL. Each first checks that the fragment is attached.
 * It then shows its own category and hides the other through showCategory, and writes the
 * summaries. A later call of the other kind switches the page over.
 */
package fr.evlevel.android.compagnon.state;

import android.os.Bundle;

import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ui.DoubleStatePreference;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.entity.FTTHStatus;
import fr.evlevel.android.fbxosapi.entity.XDSLStatus;

/**
 * The line to the internet: fibre or DSL, whichever the connection uses. Only the category of
 * the last status received is shown.
 */
public class EvlevelStateInternetFragment extends EvlevelStateActivity.BasePreferencePageFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.evlevel_state_internet);
    }

    public void setConfiguration(FTTHStatus status) {
        // A detached fragment has no context for getString, so the call is dropped.
        if (getActivity() == null) {
            return;
        }
        showCategory(true);

        findPreference(getString(R.string.pref_state_ftth_link)).setSummary(status.link ? R.string.state_link_up : R.string.state_link_down);
        // With no SFP module, the vendor and model are replaced by the no-SFP text.
        findPreference(getString(R.string.pref_state_ftth_sfp)).setSummary(status.sfpPresent
                ? status.sfpVendor + " " + status.sfpModel : getString(R.string.state_ftth_no_sfp));
        findPreference(getString(R.string.pref_state_ftth_signal)).setSummary(status.sfpHasSignal ? R.string.state_yes : R.string.state_no);

        // First summary is the received power, second the sent one.
        DoubleStatePreference power = findPreference(getString(R.string.pref_state_ftth_power));
        // The raw value is divided by 100, so -1520 is shown as -15.2 through the
        // state_ftth_power_value format.
        power.setSummary(getString(R.string.state_ftth_power_value, status.sfpPwrRx / 100f));
        power.setSummary2(getString(R.string.state_ftth_power_value, status.sfpPwrTx / 100f));
    }

    public void setConfiguration(XDSLStatus status) {
        if (getActivity() == null) {
            return;
        }
        showCategory(false);

        // Status and modulation come as text from the box and are shown as they are.
        findPreference(getString(R.string.pref_state_xdsl_status)).setSummary(status.status.status);
        findPreference(getString(R.string.pref_state_xdsl_modulation)).setSummary(status.status.modulation);

        // Down values first, then up; the box gives rates in kbit/s and dB in tenths.
        DoubleStatePreference pref = findPreference(getString(R.string.pref_state_xdsl_rate));
        pref.setSummary(Utils.getFormatedBitRate(status.down.rate * 1000, getActivity()));
        pref.setSummary2(Utils.getFormatedBitRate(status.up.rate * 1000, getActivity()));
        pref = findPreference(getString(R.string.pref_state_xdsl_max_rate));
        pref.setSummary(Utils.getFormatedBitRate(status.down.maxrate * 1000, getActivity()));
        pref.setSummary2(Utils.getFormatedBitRate(status.up.maxrate * 1000, getActivity()));
        pref = findPreference(getString(R.string.pref_state_xdsl_snr));
        // A raw 63 is shown as 6.3 through state_db_value. Attenuation below is scaled the same
        // way.
        pref.setSummary(getString(R.string.state_db_value, status.down.snr10 / 10f));
        pref.setSummary2(getString(R.string.state_db_value, status.up.snr10 / 10f));
        pref = findPreference(getString(R.string.pref_state_xdsl_attn));
        pref.setSummary(getString(R.string.state_db_value, status.down.attn10 / 10f));
        pref.setSummary2(getString(R.string.state_db_value, status.up.attn10 / 10f));
    }

    /**
     * After each call exactly one of the two categories is visible.
     */
    private void showCategory(boolean ftth) {
        findPreference(getString(R.string.pref_state_ftth_category)).setVisible(ftth);
        findPreference(getString(R.string.pref_state_xdsl_category)).setVisible(!ftth);
    }
}
