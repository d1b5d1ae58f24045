/*
 * Base rename step of the pairing wizard; each nested subclass supplies the layout to inflate and
 * the fragment that follows, or null to finish the activity. Pressing the button starts a chain of
 * requests: setTempZone may set the node's "timed" endpoint, then setGroupAndName either edits
 * name and group or only renames, and on success next moves on. The layout decides which branches
 * run, because the temp_zone checkbox, group field and info_action view are looked up by id and
 * skipped when absent. Each request starts only after the previous one succeeds, and any failure
 * stops the chain.
 */
package fr.evlevel.android.compagnon.automation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import fr.evlevel.android.compagnon.R
import fr.evlevel.android.compagnon.utils.displayError
import fr.evlevel.android.fbxosapi.ApiException
import fr.evlevel.android.fbxosapi.FbxCallback
import fr.evlevel.android.fbxosapi.EvlevelOsService
import fr.evlevel.android.fbxosapi.entity.HomeNode
import fr.evlevel.android.fbxosapi.requestdata.HomeEndpointValueData
import fr.evlevel.android.fbxosapi.requestdata.HomeNodeEditData
import fr.evlevel.android.fbxosapi.requestdata.HomeNodeRenameData

abstract class HomePairingRenameStepFragment : Fragment() {

    lateinit var node: HomeNode

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        node = arguments?.getParcelable("node") ?: throw IllegalStateException("missing node")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // layout is overridden by each subclass, so one onCreateView serves every device type.
        return inflater.inflate(layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.button).setOnClickListener {
            validate()
        }

        // Only layouts that contain info_action get this handler. It opens a dialog built from the
        // temp_zone_info strings.
        view.findViewById<View>(R.id.info_action)?.setOnClickListener {
            val activity = activity ?: return@setOnClickListener
            AlertDialog.Builder(activity)
                .setTitle(R.string.temp_zone_info_title)
                .setMessage(R.string.temp_zone_info_message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }

        // Without a context the group dropdown is not set up. The button and info listeners above
        // are already attached by this point.
        val context = context ?: return

        val groupList = resources.getStringArray(R.array.xxx_step_rename_group_list)
        val groupAdapter = ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, groupList)
        // Group suggestions come from a string array. A click or a focus gain opens the full list
        // at once instead of waiting for typed text.
        view.findViewById<AutoCompleteTextView>(R.id.group)?.let { groupTextView ->
            groupTextView.setAdapter(groupAdapter)
            groupTextView.setOnClickListener {
                groupTextView.showDropDown()
            }
            groupTextView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    groupTextView.showDropDown()
                }
            }
        }
    }

    abstract val layout: Int
    /**
     * The step shown after a successful save, or null to finish the activity. Some subclass
     * getters build a new fragment on every read.
     */
    abstract val nextFragment: Fragment?

    class Pir : HomePairingRenameStepFragment() {
        override val layout
            get() = R.layout.home_pairing_wizard__pir__step_rename

        override val nextFragment
            get() = HomePairingStaticStepPirInstall()
    }

    class Keyfob : HomePairingRenameStepFragment() {
        override val layout
            get() = R.layout.home_pairing_wizard__kfb__step_rename

        override val nextFragment: Fragment?
            get() = null
    }

    class DoorSwitch : HomePairingRenameStepFragment() {
        override val layout
            get() = R.layout.home_pairing_wizard__dws__step_rename

        override val nextFragment
            get() = HomePairingStaticStepDwsInstall()
    }

    class Camera : HomePairingRenameStepFragment() {
        override val layout
            get() = R.layout.home_pairing_wizard__cam__step_rename

        override val nextFragment: Fragment?
            get() = null
    }

    private fun setGroupAndName() {
        val nameLabel = view?.findViewById<EditText>(R.id.label)
        val groupTextView = view?.findViewById<EditText>(R.id.group)
        // An empty label submits its hint, so leaving the field blank keeps the suggested name.
        val name = if (nameLabel != null && (nameLabel.text?.isEmpty() == true)) {
            nameLabel.hint.toString()
        } else {
            nameLabel?.text.toString()
        }
        // With a group field, name and group are sent together, and an empty group is sent as "".
        // Without one, only the name is sent through the rename call.
        if (groupTextView != null) {
            val group = if (groupTextView.text.isEmpty()) {
                ""
            } else {
                groupTextView.text.toString()
            }

            EvlevelOsService.Factory.instance.editHomeNode(node.id, HomeNodeEditData(name, group)).enqueue(activity, object : FbxCallback<HomeNode> {
                override fun onSuccess(result: HomeNode) {
                    next()
                }

                // A failed save shows the error and never calls next, so the user stays on this
                // step.
                override fun onFailure(e: ApiException?) {
                    activity.displayError(e, true)
                }
            })
        } else {
            EvlevelOsService.Factory.instance.renameHomeNode(node.id, HomeNodeRenameData(name)).enqueue(activity, object : FbxCallback<HomeNode> {
                override fun onSuccess(result: HomeNode) {
                    next()
                }

                override fun onFailure(e: ApiException?) {
                    activity.displayError(e, true)
                }
            })
        }
    }


    private fun setTempZone() {
        val tempZoneCheckBox = view?.findViewById<CheckBox>(R.id.temp_zone)
        val tempZone = tempZoneCheckBox?.isChecked ?: false
        // The id of the node's "timed" endpoint, or null if the node shows none.
        val tempTimedId = node.showEndpoints?.firstOrNull { it.name == "timed" }?.id
        // The endpoint is written only when the box is checked and the endpoint exists, and the
        // value sent is therefore always true. An unchecked box sends no request for it.
        if (tempZone && tempTimedId != null) {
            EvlevelOsService.Factory.instance.setHomeEndpointValue(node.id, tempTimedId, HomeEndpointValueData.Boolean(tempZone)).enqueue(activity, object : FbxCallback<Void> {
                override fun onSuccess(result: Void?) {
                    // Name and group are saved only after the timed write succeeds, so a failure
                    // here stops the whole chain.
                    setGroupAndName()
                }

                override fun onFailure(e: ApiException?) {
                    activity.displayError(e)
                }
            })
        } else {
            setGroupAndName()
        }
    }

    /**
     * The button's entry point. The order is the timed endpoint, then name and group, then next.
     */
    fun validate() {
        setTempZone()
    }

    fun next() {
        // Reads the getter once, so the null check and the replace use the same instance even when
        // the subclass getter builds a new fragment each time.
        val nextFragment = nextFragment
        if (nextFragment != null) {
            // Popping through the "start" entry makes the next step replace the wizard's earlier
            // steps rather than stacking on them.
            activity?.supportFragmentManager?.popBackStackImmediate("start", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.fragment_container, nextFragment)?.commit()
        } else {
            activity?.finish()
        }
    }
}
