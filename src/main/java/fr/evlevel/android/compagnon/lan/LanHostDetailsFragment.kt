/*
 * Shows the details of one LAN host, passed as a parcelable argument, as a preference screen, and
 * offers wake, rename and remove actions from the options menu. onCreate reads the host and
 * enables the menu, onCreatePreferences inflates the fixed layout, and onStart calls
 * updatePreferences to fill it from the current host. Each action hands the request to
 * EntityResourcesUtils.LanHost with a callback that dismisses the activity's progress; a
 * successful rename swaps in the returned host and refreshes the screen. The lanHost field is the
 * state every method reads, so onCreate must set it before any of them run.
 */
package fr.evlevel.android.compagnon.lan

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat

import fr.evlevel.android.compagnon.AbstractBaseActivity
import fr.evlevel.android.compagnon.R
import fr.evlevel.android.compagnon.utils.EntityResourcesUtils
import fr.evlevel.android.fbxosapi.ApiException
import fr.evlevel.android.fbxosapi.FbxCallback
import fr.evlevel.android.fbxosapi.entity.LanHost

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class LanHostDetailsFragment : PreferenceFragmentCompat() {

    /**
     * Set in onCreate from the "lanHost" argument and replaced after a successful rename; reading
     * it before onCreate throws because it is lateinit.
     */
    lateinit var lanHost: LanHost


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument fails here at creation rather than later, at the first read of
        // lanHost.
        lanHost = arguments?.getParcelable("lanHost") ?:
                throw IllegalStateException("Missing LanHost object")
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.lan_host_details)
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the fragment becomes visible, after onCreatePreferences has built the
        // preferences it looks up.
        updatePreferences()
    }

    /**
     * Fills the fixed preferences and rebuilds the names and connectivity categories from lanHost.
     * It can run again, as after a rename, because both dynamic categories are cleared before they
     * are refilled. Any preference missing from the layout is skipped through the null-safe
     * lookups.
     */
    open fun updatePreferences() {
        // Copies the clicked preference's summary, labelled with its title. It returns false when
        // no clipboard manager is available, so the click is then not consumed.
        val clipboardListener: (Preference) -> Boolean = { pref ->
            val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(pref.title, pref.summary))
                Toast.makeText(context, R.string.state_copy_toast, Toast.LENGTH_SHORT).show()
                true
            } else {
                false
            }
        }

        findPreference<Preference>(getString(R.string.pref_key_lan_host_name))?.let {
            it.title = lanHost.primaryName
            it.icon = ResourcesCompat.getDrawable(resources, EntityResourcesUtils.LanHost.getIconResource(lanHost),
                    activity?.theme)
        }
        findPreference<Preference>(getString(R.string.pref_key_lan_host_mac))?.also {
            it.summary = lanHost.macAddress
            it.onPreferenceClickListener = Preference.OnPreferenceClickListener(clipboardListener)
        }
        findPreference<Preference>(getString(R.string.pref_key_lan_host_vendor))?.summary = lanHost.vendorName
        findPreference<Preference>(getString(R.string.pref_key_lan_host_type))?.summary =
                getString(EntityResourcesUtils.LanHost.getTypeNameResource(lanHost))
        findPreference<Preference>(getString(R.string.pref_key_lan_host_reachable))?.also {
            it.summary = if (lanHost.active) {
                getString(R.string.lan_host_active)
            } else if (lanHost.lastTimeReachable > 0) {
                // The stored value is multiplied by 1000 because Date expects milliseconds, so it
                // is read as seconds: 60 becomes 60000 ms. A value of zero or less is treated as
                // never seen and gets the never-active text.
                getString(R.string.lan_host_inactive, DATE_INACTIVITY.format(Date(lanHost.lastTimeReachable * 1000)))
            } else {
                getString(R.string.lan_host_never_active)
            }
        }

        val namesCategory = findPreference<Preference>(getString(R.string.pref_key_lan_host_category_names)) as? PreferenceCategory
        // The category is emptied first so that repeated calls do not duplicate rows. When the
        // host has no names, the whole category is removed from its parent instead.
        namesCategory?.also { cat ->
            cat.removeAll()
            val sourceNames = resources.getStringArray(R.array.lan_host_names)
            if (lanHost.names.isEmpty()) {
                cat.parent?.removePreference(cat)
            } else {
                for (hostName in lanHost.names) {
                    // Each name becomes a copyable row. Its title is taken from lan_host_names by
                    // the source's ordinal, so ordinal 2 takes the third array entry, and the
                    // array order must match the enum order. A null source shows "???".
                    Preference(cat.context).also { pref ->
                        pref.title = hostName.source?.let{ sourceNames[it.ordinal] } ?: "???"
                        pref.summary = hostName.name
                        pref.layoutResource = R.layout.preference_state_info
                        pref.onPreferenceClickListener = Preference.OnPreferenceClickListener(clipboardListener)
                        cat.addPreference(pref)
                    }
                }
            }
        }
        val connectivityCategory = findPreference<Preference>(getString(R.string.pref_key_lan_host_category_connectivity)) as? PreferenceCategory
        // This listener shadows the outer one. It copies the title, which holds the address, and
        // shows the address toast instead.
        connectivityCategory?.also { cat ->
            val clipboardListener: (Preference) -> Boolean = { pref ->
                val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(pref.title, pref.title))
                    Toast.makeText(cat.context, R.string.address_copy_toast, Toast.LENGTH_SHORT).show()
                    true
                } else {
                    false
                }
            }
            cat.removeAll()
            if (lanHost.l3connectivities.isEmpty()) {
                cat.parent?.removePreference(cat)
            } else {
                for (connectivity in lanHost.l3connectivities) {
                    Preference(cat.context).also { pref ->
                        pref.title = connectivity.addr
                        // The checks run in order. An active link comes first; then reachable with
                        // a positive lastActivity shows that date; then a positive
                        // lastTimeReachable shows the unreachable date; otherwise the undated text
                        // is shown. For example, inactive, reachable, lastActivity 0 and
                        // lastTimeReachable 50 gives the dated unreachable text.
                        pref.summary = if (connectivity.active) {
                            getString(R.string.lan_host_connectivity_active)
                        } else {
                            if (connectivity.reachable && connectivity.lastActivity > 0) {
                                getString(R.string.lan_host_connectivity_inactive, DATE_INACTIVITY.format(Date(connectivity.lastActivity * 1000)))
                            } else {
                                if (connectivity.lastTimeReachable > 0) {
                                    getString(R.string.lan_host_connectivity_unreachable, DATE_INACTIVITY.format(Date(connectivity.lastTimeReachable * 1000)))
                                } else {
                                    getString(R.string.lan_host_connectivity_unreachable_nodate)
                                }
                            }
                        }
                        pref.layoutResource = R.layout.preference_state_info
                        pref.onPreferenceClickListener = Preference.OnPreferenceClickListener(clipboardListener)
                        cat.addPreference(pref)
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.context_lan_hosts, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Removal is offered only for inactive hosts; this runs again whenever the menu is
        // invalidated.
        menu.findItem(R.id.action_lanhosts_remove).isVisible = !lanHost.active
    }

    /**
     * Handled items return true to consume the click; any other item is passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_lanhosts_wakeonlan -> {
            wakeHost()
            true
        }
        R.id.action_lanhosts_rename -> {
            renameHost()
            true
        }
        R.id.action_lanhosts_remove -> {
            removeHost()
            true
        }
        else -> {
            super.onOptionsItemSelected(item)
        }
    }

    fun removeHost() {
        // The callbacks act only when the activity is an AbstractBaseActivity, so with any other
        // activity the progress is not dismissed. On success the activity goes back; on failure it
        // shows the error.
        EntityResourcesUtils.LanHost.requestRemove(activity, lanHost.lanInterface, lanHost, object : FbxCallback<Void> {
            override fun onSuccess(result: Void?) {
                (activity as? AbstractBaseActivity)?.apply {
                    dismissProgress()
                    onBackPressed()
                }
            }
            override fun onFailure(exception: ApiException) {
                (activity as? AbstractBaseActivity)?.apply {
                    dismissProgress()
                    displayError(exception)
                }
            }
        })
    }

    fun renameHost() {
        EntityResourcesUtils.LanHost.requestRename(activity, lanHost.lanInterface, lanHost, object : FbxCallback<LanHost> {
            override fun onSuccess(result: LanHost) {
                (activity as? AbstractBaseActivity)?.apply {
                    dismissProgress()
                    // The returned host replaces the stored one, and the screen is rebuilt from
                    // it.
                    lanHost = result
                    updatePreferences()
                }
            }
            override fun onFailure(exception: ApiException) {
                (activity as? AbstractBaseActivity)?.apply {
                    dismissProgress()
                    displayError(exception)
                }
            }
        })
    }

    fun wakeHost() {
        EntityResourcesUtils.LanHost.requestWake(activity, lanHost.lanInterface, lanHost, object : FbxCallback<Void> {
            override fun onSuccess(result: Void?) {
                (activity as? AbstractBaseActivity)?.apply {
                    dismissProgress()
                    // On success the only feedback is a short confirmation toast; the screen is
                    // left unchanged.
                    Toast.makeText(applicationContext, getString(R.string.lan_hosts_wol_confirmation_toast), Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(exception: ApiException) {
                (activity as? AbstractBaseActivity)?.apply {
                    dismissProgress()
                    displayError(exception)
                }
            }
        })
    }

    companion object {
        /**
         * Shared by all instances; it formats day/month/year and 24-hour time with the French
         * locale.
         */
        private val DATE_INACTIVITY = SimpleDateFormat("dd/MM/yyyy, HH:mm", Locale.FRENCH)
    }
}
