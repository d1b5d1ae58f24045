/*
 * Shows a profile's pause rules as a list and lets the user toggle, edit or add them. Rules are
 * fetched from the service on every onStart, so coming back from the configuration screen reloads
 * the list. A row tap opens ProfilePauseConfigurationActivity with the existing rule, while the
 * floating action opens it with a creation index. Both paths pass the holiday flag taken from the
 * host ProfilePausesActivity. Each row's switch sends an edit that changes only the enabled flag,
 * then refetches the whole list.
 */
package fr.evlevel.android.compagnon.parental

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ListAdapter
import android.widget.Switch
import android.widget.TextView
import androidx.core.os.bundleOf
import fr.evlevel.android.compagnon.R
import fr.evlevel.android.compagnon.ui.AbstractItemListFragment
import fr.evlevel.android.compagnon.utils.displayError
import fr.evlevel.android.fbxosapi.ApiException
import fr.evlevel.android.fbxosapi.FbxCallback
import fr.evlevel.android.fbxosapi.EvlevelOsService
import fr.evlevel.android.fbxosapi.entity.NetworkControlRule
import fr.evlevel.android.fbxosapi.requestdata.NetworkControlRuleData
import java.util.concurrent.TimeUnit

class ProfilePausesFragment: AbstractItemListFragment<NetworkControlRule>() {

    /**
     * requireArguments throws if the fragment was built without create, which is what supplies
     * this key.
     */
    val profileId by lazy {
        requireArguments().getLong("profileId")
    }

    override fun configureView(view: View, savedInstanceState: Bundle?) {
        setEmptyText(getString(R.string.rules_empty))
    }

    /**
     * Refreshing on every start covers both first display and return from the configuration
     * activity.
     */
    override fun onStart() {
        super.onStart()

        fetchPauses()
    }

    override fun displayFloatingActionMenu(): Boolean = true

    override fun onFloatingActionMenuItemClicked(position: Int) {
        startActivityForResult(Intent(context, ProfilePauseConfigurationActivity::class.java).apply {
            // The current rule count, e.g. 3 when three rules are listed.
            putExtra("createIndex", mItems.size)
            putExtra("profileId", profileId)
            // The cast throws if this fragment is hosted by any other activity.
            putExtra("hasHolidays", (requireActivity() as ProfilePausesActivity).hasHolidays())
        }, REQUEST_CONFIGURE_PAUSE)
    }

    override fun onListItemClick(l: AbsListView, v: View, position: Int, id: Long) {
        val rule = mItems[position]
        startActivityForResult(Intent(context, ProfilePauseConfigurationActivity::class.java).apply {
            putExtra("rule", rule)
            putExtra("profileId", profileId)
            putExtra("hasHolidays", (requireActivity() as ProfilePausesActivity).hasHolidays())
        }, REQUEST_CONFIGURE_PAUSE)
    }

    fun fetchPauses() {
        EvlevelOsService.getInstance().getNetworkControlRules(profileId).enqueue(activity, object : FbxCallback<List<NetworkControlRule>> {
            override fun onSuccess(response: List<NetworkControlRule>) {
                // A fresh ArrayList is built because the list takes an ArrayList rather than the
                // returned List.
                setItems(ArrayList(response))
            }

            override fun onFailure(exception: ApiException) {
                activity?.run {
                    displayError(this, exception, true)
                }
            }

        })
    }

    fun enableRule(networkControlRule: NetworkControlRule, checked: Boolean) {
        // Every field is copied from the current rule except enabled, which takes the switch
        // state.
        val data = NetworkControlRuleData(networkControlRule.name, checked, networkControlRule.startTime, networkControlRule.endTime, networkControlRule.mode, networkControlRule.weekdays)
        EvlevelOsService.getInstance().editNetworkControlRule(profileId, networkControlRule.id, data).enqueue(activity, object : FbxCallback<NetworkControlRule> {
            override fun onSuccess(response: NetworkControlRule) {
                // The whole list is reloaded rather than patched, so rows show what the server now
                // holds.
                fetchPauses()
            }

            override fun onFailure(exception: ApiException) {
                // The activity may be gone if the fragment was detached while the request was
                // running.
                activity?.run {
                    displayError(this, exception)
                }
            }

        })
    }

    override fun createListAdapter(items: ArrayList<NetworkControlRule>): ListAdapter {
        return Adapter(requireContext(), items)
    }

    /**
     * Declared inner so rows can call enableRule on this fragment.
     */
    inner class Adapter(context: Context, items: List<NetworkControlRule>): ArrayAdapter<NetworkControlRule>(context, R.layout.cell_network_control_rule, R.id.title, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)

            val weekDays = context.resources.getStringArray(R.array.rule_days_compact)

            getItem(position)?.let { item ->
                view.findViewById<TextView>(R.id.title).text = item.name
                // The weekday flags index into the compact day names, e.g. flags set at 0 and 2
                // give names 0 and 2 joined by ", ".
                view.findViewById<TextView>(R.id.ruleDays).text = item.weekdays.mapIndexed { day, selected ->
                    if (selected) weekDays[day] else null
                }.filterNotNull().toList().joinToString(", ")

                // Times are seconds; for 27000 the hours are 7 and the minutes are 27000 % 3600 =
                // 1800 seconds, i.e. 30.
                val seconds = TimeUnit.SECONDS
                val hours = TimeUnit.HOURS
                view.findViewById<TextView>(R.id.ruleTime).text =
                    context.getString(R.string.rule_time_range,
                        seconds.toHours(item.startTime.toLong()),
                        seconds.toMinutes(item.startTime % hours.toSeconds(1)),
                        seconds.toHours(item.endTime.toLong()),
                        seconds.toMinutes(item.endTime % hours.toSeconds(1)))

                // Setting isChecked on a recycled view can fire the previous row's listener; the
                // isPressed check keeps that from sending an edit for the wrong rule.
                view.findViewById<Switch>(R.id.ruleSwitch).run {
                    isChecked = item.enabled
                    setOnCheckedChangeListener { buttonView, isChecked ->
                        // Only react to user toggles, not to programmatic state changes
                        if (buttonView.isPressed) {
                            enableRule(item, isChecked)
                        }
                    }
                }
            }

            return view
        }
    }

    companion object {
        /**
         * Request code shared by the create and edit launches.
         */
        private const val REQUEST_CONFIGURE_PAUSE = 8457

        /**
         * Stores the profile id in the arguments so it survives fragment recreation.
         */
        fun create(profileId: Long) = ProfilePausesFragment().apply {
            arguments = bundleOf("profileId" to profileId)
        }
    }
}
