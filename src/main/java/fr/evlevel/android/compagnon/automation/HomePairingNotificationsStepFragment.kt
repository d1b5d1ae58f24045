/*
 * Subscribes this install, by its app UUID, to the box's security notifications, or lets the user
 * skip this. subscribe first reads the notification target for the UUID. If it exists, its
 * subscriptions are sent back with security added. If the box answers noent, a new Android target
 * named after the device model is created with security only. Both paths end in one callback,
 * which closes the activity on success and shows the error otherwise.
 */
package fr.evlevel.android.compagnon.automation

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import fr.evlevel.android.compagnon.Configuration
import fr.evlevel.android.compagnon.R
import fr.evlevel.android.compagnon.utils.displayError
import fr.evlevel.android.fbxosapi.ApiException
import fr.evlevel.android.fbxosapi.ErrorCode
import fr.evlevel.android.fbxosapi.EvlevelOsService
import fr.evlevel.android.fbxosapi.FbxCallback
import fr.evlevel.android.fbxosapi.entity.NotificationTarget
import fr.evlevel.android.fbxosapi.requestdata.NotificationTargetData

/**
 * Last step of the keypad pairing: offers to have the alarm's alerts sent to this app. The app
 * becomes a notification target of the box if it is not one yet.
 */
class HomePairingNotificationsStepFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.home_pairing_static_step, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.text).setText(R.string.home_pairing_notifications_text)
        view.findViewById<TextView>(R.id.button).apply {
            setText(R.string.home_pairing_notifications_enable)
            setOnClickListener { subscribe() }
        }
        view.findViewById<TextView>(R.id.skip).apply {
            visibility = View.VISIBLE
            // Skipping closes the pairing activity with no request to the box.
            setOnClickListener { activity?.finish() }
        }
    }

    private fun subscribe() {
        // The UUID identifies this install as a notification target on the box.
        val uuid = Configuration.getInstance(context).appUuid
        val service = EvlevelOsService.getInstance()
        // Shared end of both the edit request and the create request.
        val done = object : FbxCallback<NotificationTarget> {
            override fun onSuccess(result: NotificationTarget) {
                activity?.finish()
            }

            override fun onFailure(e: ApiException?) {
                activity.displayError(e)
            }
        }
        service.getNotificationTarget(uuid).enqueue(activity, object : FbxCallback<NotificationTarget> {
            override fun onSuccess(result: NotificationTarget) {
                val data = NotificationTargetData()
                // The subscriptions already there are kept, with security added to them.
                data.subscriptions = result.subscriptions + NotificationTarget.Subscription.security
                service.editNotificationTarget(uuid, data).enqueue(activity, done)
            }

            override fun onFailure(e: ApiException?) {
                // noent: this app is no target yet
                if (e?.errorCode == ErrorCode.noent) {
                    val data = NotificationTargetData()
                    data.id = uuid
                    // The target is named after the device model.
                    data.name = Build.MODEL
                    data.type = NotificationTarget.OsType.android
                    data.subscriptions = listOf(NotificationTarget.Subscription.security)
                    service.createNotificationTarget(data).enqueue(activity, done)
                } else {
                    // Any other error is shown and the step stays open.
                    activity.displayError(e)
                }
            }
        })
    }
}
