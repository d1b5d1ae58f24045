/*
 * Fills the expansion module page of the state screen from the stored system configuration.
 * setConfiguration looks up slots 1 and 2 and classifies each as empty, not supported or ok. That
 * state picks the state text, shows the help row only for unsupported modules and hides the type
 * and serial rows for empty slots. Tapping a serial row copies its title and summary to the
 * clipboard.
 */
package fr.evlevel.android.compagnon.state

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.preference.Preference
import fr.evlevel.android.compagnon.Configuration
import fr.evlevel.android.compagnon.R
import fr.evlevel.android.fbxosapi.entity.SystemConfiguration

class EvlevelStateModulesFragment : EvlevelStateActivity.BasePreferencePageFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.evlevel_state_modules)
    }

    /**
     * The ordinal indexes the state_module_state string array, so reordering these entries changes
     * which text each state shows.
     */
    enum class ModuleState {
        empty,
        notSupported,
        ok
    }

    fun setConfiguration() {
        // Returns while detached, because resources and getString need an attached context.
        if (activity == null)
            return

        fun getModule(config: SystemConfiguration, id: Int): SystemConfiguration.Expansion? {
            // A null expansion list counts as no module; if several expansions share a slot, the
            // first one wins.
            val modules = config.expansions ?: return null
            return modules.firstOrNull { it.slot == id }
        }
        fun getState(module: SystemConfiguration.Expansion?): ModuleState {
            return when {
                // Missing and not-present modules both count as empty; a present but unsupported
                // module is notSupported.
                module == null -> ModuleState.empty
                !module.present -> ModuleState.empty
                !module.supported -> ModuleState.notSupported
                else -> ModuleState.ok
            }
        }

        val config = Configuration.getInstance(context).systemConfiguration
        val states = resources.getStringArray(R.array.state_module_state)
        val moduleTypes = resources.getStringArray(R.array.state_module_type)
        // One listener serves both serial rows. It returns false, so the click is not reported as
        // handled.
        val onClickListener = Preference.OnPreferenceClickListener { preference ->
            val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    ?: return@OnPreferenceClickListener false

            val clip = ClipData.newPlainText(preference.title, preference.summary)
            clipboard.setPrimaryClip(clip)

            Toast.makeText(context, R.string.state_copy_toast, Toast.LENGTH_SHORT).show()
            false
        }

        val mod1 = getModule(config, 1)
        val state1 = getState(mod1)
        findPreference<Preference>(getString(R.string.pref_key_module_1_state))?.summary = states[state1.ordinal]
        findPreference<Preference>(getString(R.string.pref_key_module_1_help))?.apply {
            isVisible = state1 == ModuleState.notSupported
        }
        findPreference<Preference>(getString(R.string.pref_key_module_1_type))?.apply {
            isVisible = state1 != ModuleState.empty
            // A null module or type falls back to index 0; for empty slots the row is hidden
            // anyway.
            summary = moduleTypes[mod1?.type?.ordinal ?: 0]
        }
        findPreference<Preference>(getString(R.string.pref_key_module_1_serial))?.apply {
            isVisible = state1 != ModuleState.empty
            summary = mod1?.bundle
            onPreferenceClickListener = onClickListener
        }
        // Slot 2 repeats the slot 1 steps with its own preference keys.
        val mod2 = getModule(config, 2)
        val state2 = getState(mod2)
        findPreference<Preference>(getString(R.string.pref_key_module_2_state))?.summary = states[state2.ordinal]
        findPreference<Preference>(getString(R.string.pref_key_module_2_help))?.apply {
            isVisible = state2 == ModuleState.notSupported
        }
        findPreference<Preference>(getString(R.string.pref_key_module_2_type))?.apply {
            isVisible = state2 != ModuleState.empty
            summary = moduleTypes[mod2?.type?.ordinal ?: 0]
        }
        findPreference<Preference>(getString(R.string.pref_key_module_2_serial))?.apply {
            isVisible = state2 != ModuleState.empty
            summary = mod2?.bundle
            onPreferenceClickListener = onClickListener
        }
    }



}
