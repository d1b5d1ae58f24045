/*
 * Edits one pause rule of the profile in the "profileId" extra and sends it to the box. Days and
 * times live in fields, seeded from the saved state, else from the passed rule, else from
 * defaults, and kept across re-creation by onSaveInstanceState. The name and mode live in their
 * views. Done creates or edits the rule depending on whether one was passed, and delete asks for
 * confirmation first. Either way the screen finishes with RESULT_OK once the box replies.
 */
package fr.evlevel.android.compagnon.parental

import android.app.Activity
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import fr.evlevel.android.compagnon.AbstractBaseActivity
import fr.evlevel.android.compagnon.R
import fr.evlevel.android.fbxosapi.ApiException
import fr.evlevel.android.fbxosapi.EvlevelOsService
import fr.evlevel.android.fbxosapi.FbxCallback
import fr.evlevel.android.fbxosapi.entity.NetworkControlRule
import fr.evlevel.android.fbxosapi.entity.ParentalControlConfiguration
import fr.evlevel.android.fbxosapi.requestdata.NetworkControlRuleData
import java.util.Locale

/**
 * Creates (extra "createIndex") or edits (extra "rule") one pause rule of a profile: its name,
 * days, start and end times and mode. An edited rule can also be deleted.
 */
class ProfilePauseConfigurationActivity : AbstractBaseActivity() {

    val profileId by lazy {
        intent.getLongExtra("profileId", 0)
    }

    /**
     * Null when a rule is created.
     */
    val rule by lazy {
        intent.getParcelableExtra<NetworkControlRule>("rule")
    }

    /**
     * Seven days from Monday, then the profile's holidays.
     */
    lateinit var weekdays: BooleanArray

    /**
     * Seconds since midnight.
     */
    var startTime = 0
    var endTime = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile_pause_configuration)
        setTitle(R.string.rule_configuration_title)

        val rule = rule
        // Saved state is used before the rule, and the rule before eight unchecked days. The
        // bundle values are missing only when the bundle itself is null, since onSaveInstanceState
        // always writes them.
        weekdays = savedInstanceState?.getBooleanArray("weekdays") ?: rule?.weekdays?.toBooleanArray() ?: BooleanArray(8)
        startTime = savedInstanceState?.getInt("startTime") ?: rule?.startTime ?: 0
        endTime = savedInstanceState?.getInt("endTime") ?: rule?.endTime ?: 0

        if (savedInstanceState == null) {
            // Runs only on first creation, since on re-creation the views restore their own text
            // and selection. A new rule is named from createIndex + 1, so index 2 gives rule
            // number 3.
            findViewById<EditText>(R.id.name).setText(rule?.name
                ?: getString(R.string.rule_default_name, intent.getIntExtra("createIndex", 0) + 1))
            // Spinner position 1 means allowed and 0 means denied; save reads it back with the
            // same mapping.
            findViewById<Spinner>(R.id.mode).setSelection(if (rule?.mode == ParentalControlConfiguration.Mode.allowed) 1 else 0)
        }

        // The holidays are offered only when the profile has some.
        val dayNames = resources.getStringArray(R.array.rule_days_compact)
        // Capped by the array size, so a rule with seven days shows seven boxes even when the
        // profile has holidays.
        val dayCount = minOf(weekdays.size, if (intent.getBooleanExtra("hasHolidays", false)) 8 else 7)
        val days = findViewById<LinearLayout>(R.id.days)
        for (day in 0 until dayCount) {
            days.addView(CheckBox(this).apply {
                text = dayNames[day]
                isChecked = weekdays[day]
                // Each box writes straight into weekdays, which save sends as it is.
                setOnCheckedChangeListener { _, checked -> weekdays[day] = checked }
            })
        }

        configureTime(findViewById(R.id.start_time), { startTime }, { startTime = it })
        configureTime(findViewById(R.id.end_time), { endTime }, { endTime = it })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBooleanArray("weekdays", weekdays)
        outState.putInt("startTime", startTime)
        outState.putInt("endTime", endTime)
    }

    /**
     * The getter and setter lambdas let one method serve both times. Values are seconds since
     * midnight, e.g. 27000 shows as 07:30. The picker opens at the current value in 24-hour mode
     * and stores whole minutes.
     */
    fun configureTime(view: TextView, get: () -> Int, set: (Int) -> Unit) {
        val show = { view.text = String.format(Locale.FRANCE, "%02d:%02d", get() / 3600, get() % 3600 / 60) }
        show()
        view.setOnClickListener {
            TimePickerDialog(this, { _, hours, minutes ->
                set(hours * 3600 + minutes * 60)
                show()
            }, get() / 3600, get() % 3600 / 60, true).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.profile_pause_configuration, menu)
        // Delete appears only for an existing rule, which is what makes rule!! in delete hold.
        menu.findItem(R.id.action_delete).isVisible = rule != null
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_done -> {
                save()
                true
            }
            R.id.action_delete -> {
                AlertDialog.Builder(this)
                    .setMessage(R.string.rule_delete_confirmation_message)
                    .setPositiveButton(android.R.string.ok) { _, _ -> delete() }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun save() {
        val mode = if (findViewById<Spinner>(R.id.mode).selectedItemPosition == 1)
            ParentalControlConfiguration.Mode.allowed else ParentalControlConfiguration.Mode.denied
        // A new rule starts enabled; an edited one keeps its switch.
        val data = NetworkControlRuleData(findViewById<EditText>(R.id.name).text.toString(), rule?.enabled ?: true,
            startTime, endTime, mode, weekdays.toList())
        val service = EvlevelOsService.getInstance()
        // Copied to a local so the null check lets the edit call use rule.id.
        val rule = rule
        val call = if (rule == null) service.createNetworkControlRule(profileId, data)
            else service.editNetworkControlRule(profileId, rule.id, data)
        showProgress()
        call.enqueue(this, object : FbxCallback<NetworkControlRule> {
            override fun onSuccess(result: NetworkControlRule) {
                dismissProgress()
                // Create and edit give the same result, so the caller learns only that something
                // changed.
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun onFailure(e: ApiException) {
                dismissProgress()
                // On failure the screen stays open with the edits, so the user can try again.
                displayError(e)
            }
        })
    }

    fun delete() {
        showProgress()
        EvlevelOsService.getInstance().deleteNetworkControlRule(profileId, rule!!.id).enqueue(this, object : FbxCallback<Void> {
            override fun onSuccess(result: Void?) {
                dismissProgress()
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun onFailure(e: ApiException) {
                dismissProgress()
                displayError(e)
            }
        })
    }
}
