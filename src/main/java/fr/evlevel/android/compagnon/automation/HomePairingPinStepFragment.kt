/*
 * Collects a four-digit PIN for the home node passed in the "node" argument, writes it to that
 * node's "pin" endpoint, then either closes the activity or moves on to the notifications step.
 * The digit keys and the delete key edit pinBuffer, and every edit redraws the four PIN slots. The
 * next control is enabled only at exactly four characters. Pressing next calls validate, whose
 * success callback calls checkNotifications. That looks up this app's notification target and
 * chooses between finishing and showing HomePairingNotificationsStepFragment.
 */
package fr.evlevel.android.compagnon.automation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import fr.evlevel.android.compagnon.Configuration
import fr.evlevel.android.compagnon.R
import fr.evlevel.android.compagnon.utils.displayError
import fr.evlevel.android.fbxosapi.ApiException
import fr.evlevel.android.fbxosapi.ErrorCode
import fr.evlevel.android.fbxosapi.FbxCallback
import fr.evlevel.android.fbxosapi.EvlevelOsService
import fr.evlevel.android.fbxosapi.entity.HomeNode
import fr.evlevel.android.fbxosapi.entity.NotificationTarget
import fr.evlevel.android.fbxosapi.requestdata.HomeEndpointValueData

class HomePairingPinStepFragment : Fragment() {

    /**
     * Holds the digits entered so far and is capped at four by the listeners. It feeds both the
     * slot views and the value sent to the endpoint, and because it is a fragment field it
     * outlives a recreated view.
     */
    val pinBuffer = StringBuffer()

    private lateinit var node: HomeNode

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Failing here makes a fragment created without the "node" argument crash at creation
        // instead of later inside validate.
        node = arguments?.getParcelable("node") ?: throw IllegalStateException("missing node")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.home_pairing_wizard__secmod__step_pin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All ten digit buttons share this listener, which appends the pressed button's own label,
        // so a button labelled "7" adds "7". Presses after the fourth digit are ignored.
        val listener = View.OnClickListener { v ->
            if (pinBuffer.length < 4) {
                pinBuffer.append((v as? TextView)?.text)
                updatePinViews(view)
            }
        }

        view.findViewById<Button>(R.id.button_0).setOnClickListener(listener)
        view.findViewById<Button>(R.id.button_1).setOnClickListener(listener)
        view.findViewById<Button>(R.id.button_2).setOnClickListener(listener)
        view.findViewById<Button>(R.id.button_3).setOnClickListener(listener)
        view.findViewById<Button>(R.id.button_4).setOnClickListener(listener)
        view.findViewById<Button>(R.id.button_5).setOnClickListener(listener)
        view.findViewById<Button>(R.id.button_6).setOnClickListener(listener)
        view.findViewById<Button>(R.id.button_7).setOnClickListener(listener)
        view.findViewById<Button>(R.id.button_8).setOnClickListener(listener)
        view.findViewById<Button>(R.id.button_9).setOnClickListener(listener)

        // Removes only the last digit. On an empty buffer the press does nothing, so deleteCharAt
        // is never called with -1.
        view.findViewById<ImageButton>(R.id.button_del).setOnClickListener {
            if (pinBuffer.isNotEmpty()) {
                pinBuffer.deleteCharAt(pinBuffer.length - 1)
                updatePinViews(view)
            }
        }

        view.findViewById<TextView>(R.id.next).setOnClickListener {
            validate()
        }

        // The first draw makes the slots and the next control match whatever the buffer already
        // holds.
        updatePinViews(view)
    }

    /**
     * Returns the one character at this index, or null past the end. With the buffer "58",
     * 1.pinCharAt() gives "8" and 2.pinCharAt() gives null, which clears that slot.
     */
    private fun Int.pinCharAt(): String? {
        return if (this < pinBuffer.length) pinBuffer.substring(this, this + 1) else null
    }

    private fun updatePinViews(view: View) {
        view.findViewById<TextView>(R.id.pin_1).text = (0).pinCharAt()
        view.findViewById<TextView>(R.id.pin_2).text = (1).pinCharAt()
        view.findViewById<TextView>(R.id.pin_3).text = (2).pinCharAt()
        view.findViewById<TextView>(R.id.pin_4).text = (3).pinCharAt()
        // Since next is enabled only at four digits, validate is reached from the UI only with a
        // complete PIN.
        view.findViewById<TextView>(R.id.next).isEnabled = pinBuffer.length == 4
    }

    fun validate() {
        // Treats a null endpoint list as empty and picks the first endpoint named "pin". A node
        // without one throws instead of sending anything.
        val endpoint = (node.showEndpoints ?: emptyList<HomeNode.Endpoint>()).firstOrNull {
            it.name == "pin"
        } ?: throw IllegalStateException("node has no pin endpoint")
        EvlevelOsService.Factory.instance.setHomeEndpointValue(
            node.id,
            endpoint.id,
            HomeEndpointValueData.String(pinBuffer.toString())
        ).enqueue(activity, object : FbxCallback<Void> {
            override fun onSuccess(result: Void?) {
                checkNotifications()
            }

            override fun onFailure(e: ApiException?) {
                // The buffer is left intact on failure, so the user can press next again with the
                // same PIN.
                activity.displayError(e)
            }
        })
    }

    private fun startNotificationsStep() {
        // Pops every back stack entry up to and including the one named "start", so the
        // notifications step replaces the wizard's earlier steps rather than stacking on them.
        activity?.supportFragmentManager?.popBackStackImmediate("start", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.fragment_container, HomePairingNotificationsStepFragment())
            ?.commit()
    }

    fun checkNotifications() {
        // The app UUID identifies which notification target to inspect.
        val uuid = Configuration.getInstance(context).appUuid
        EvlevelOsService.Factory.instance.getNotificationTarget(uuid).enqueue(activity, object : FbxCallback<NotificationTarget> {
            override fun onSuccess(result: NotificationTarget) {
                // An existing security subscription means there is nothing left to set up, so the
                // wizard closes.
                if (result.subscriptions.contains(NotificationTarget.Subscription.security)) {
                    activity?.finish()
                } else {
                    startNotificationsStep()
                }
            }

            override fun onFailure(e: ApiException?) {
                // A noent error is handled like a target without the security subscription, and
                // the notifications step is shown. Any other error is only displayed.
                if (e?.errorCode == ErrorCode.noent) {
                    startNotificationsStep()
                } else {
                    activity.displayError(e)
                }
            }
        })
    }
}
