/*
 * Hosts the list of pause rules for one profile. It reads a profile id and a NetworkControl from
 * the launching intent, and adds a ProfilePausesFragment that shows the rules. The options menu
 * opens a single-choice dialog of custom periods, built from two parallel string arrays. The
 * chosen value is sent back through editNetworkControl, which replaces the held networkControl and
 * hands it to the caller as the activity result. The fragment reads hasHolidays from this
 * activity, so networkControl must be set before the fragment asks for it.
 */
package fr.evlevel.android.compagnon.parental

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import fr.evlevel.android.compagnon.AbstractBaseActivity
import fr.evlevel.android.compagnon.R
import fr.evlevel.android.fbxosapi.ApiException
import fr.evlevel.android.fbxosapi.FbxCallback
import fr.evlevel.android.fbxosapi.EvlevelOsService
import fr.evlevel.android.fbxosapi.entity.NetworkControl
import fr.evlevel.android.fbxosapi.requestdata.NetworkControlData

class ProfilePausesActivity : AbstractBaseActivity() {

    /**
     * Falls back to 0 when the extra is absent; being lazy, it is read only after the intent is
     * available.
     */
    val profileId by lazy {
        intent.getLongExtra("profileId", 0)
    }

    /**
     * Assigned in onCreate before any menu or fragment call reads it, then replaced by each
     * successful edit.
     */
    lateinit var networkControl: NetworkControl

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_single_fragment)

        // A missing or wrongly typed extra stops the screen at once instead of failing later in
        // the menu or in hasHolidays.
        networkControl = (intent.getParcelableExtra<Parcelable>("networkControl") as? NetworkControl)
            ?: throw IllegalStateException("missing network control in extras")

        setTitle(R.string.rules_title)

        // On recreation the fragment manager restores the existing fragment, so adding again would
        // stack a second one.
        if (savedInstanceState == null) {
            val fragment = ProfilePausesFragment.create(profileId)
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit()
        }
    }

    /**
     * True if any range string is non-empty, e.g. ["", "x"] gives true, while an empty list gives
     * false.
     */
    fun hasHolidays(): Boolean =
        networkControl.cdayranges.any { range -> range.isNotEmpty() }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.profile_pauses, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_custom_periods -> {
                displayPeriodsPicker()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun displayPeriodsPicker() {
        val names = resources.getStringArray(R.array.parental_filter_planning_custom_period_names)
        val values = resources.getStringArray(R.array.parental_filter_planning_custom_period_values)
        // Only the first range string is matched against the choices; it holds comma-separated
        // period values.
        val cDayRange = networkControl.cdayranges.firstOrNull() ?: ""
        val cDayRangeValues = if (cDayRange.isNotEmpty()) TextUtils.split(cDayRange, ",").asList() else emptyList()

        // An empty period value stands for "no custom period" and matches an empty range list
        val selectedRange = values.indexOfFirst { it in cDayRangeValues || (it.isEmpty() && cDayRangeValues.isEmpty()) }

        // selectedRange is -1 when no value matches, which leaves no item checked.
        AlertDialog.Builder(this)
            .setTitle(R.string.parental_filter_planning_menu_filter_periods)
            .setSingleChoiceItems(names, selectedRange) { dialog, which ->
                editPeriods(TextUtils.join(",", listOf(values[which])))
                dialog.dismiss()
            }
            .show()
    }

    fun editPeriods(periodTag: String) {
        // The next change time is kept only while override is on; otherwise 0 is sent.
        val nextChange = if (networkControl.override) networkControl.nextChange else 0L
        val data = NetworkControlData(
            networkControl.macs ?: emptyList(),
            networkControl.override,
            networkControl.overrideMode,
            nextChange,
            listOf(periodTag)
        )
        EvlevelOsService.getInstance().editNetworkControl(profileId, data).enqueue(this, object: FbxCallback<NetworkControl> {
            override fun onSuccess(response: NetworkControl) {
                networkControl = response

                // The screen stays open; the result only lets the caller pick up the updated
                // control when it resumes.
                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra("networkControl", response)
                })
            }

            override fun onFailure(exception: ApiException) {
                displayError(exception)
            }
        })
    }
}
