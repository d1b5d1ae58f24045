package fr.evlevel.android.compagnon.notification

import android.content.Context
import android.os.Build
import com.google.firebase.messaging.FirebaseMessaging
import fr.evlevel.android.compagnon.Configuration
import fr.evlevel.android.compagnon.utils.FbxLog
import fr.evlevel.android.fbxosapi.ApiException
import fr.evlevel.android.fbxosapi.ErrorCode
import fr.evlevel.android.fbxosapi.EvlevelOsService
import fr.evlevel.android.fbxosapi.FbxCallback
import fr.evlevel.android.fbxosapi.entity.NotificationTarget
import fr.evlevel.android.fbxosapi.requestdata.NotificationTargetData

/**
 * Registers the app, by its uuid and this device's push token, as a notification target of every
 * paired box, so that the boxes push their events to it.
 */
object FirebaseMessagingTokenManager {

    /**
     * Asks the push service for this device's token first.
     */
    fun refreshAllBoxes(context: Context) {
        try {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                refreshAllBoxes(context, token)
            }
        } catch (e: IllegalStateException) {
            // The push service is not set up in this build.
            FbxLog.w("NOTIFICATION", "No push service: ${e.message}")
        }
    }

    fun refreshAllBoxes(context: Context, token: String) {
        val configuration = Configuration.getInstance(context.applicationContext)
        val appUuid = configuration.appUuid
        for (uid in configuration.registeredFreeboxes) {
            val evlevelConfiguration = configuration.obtainEvlevelConfig(uid)
            val service = EvlevelOsService.Factory.getInstance(evlevelConfiguration.evlevel)
            // A target the box already has only gets the new token: its subscriptions stay as the
            // user chose them.
            val update = NotificationTargetData().apply { this.token = token }
            service.editNotificationTarget(appUuid, update).enqueue(null, object : FbxCallback<NotificationTarget> {
                override fun onSuccess(result: NotificationTarget) {
                    evlevelConfiguration.setPushEnabled(true)
                }

                override fun onFailure(e: ApiException) {
                    if (e.errorCode == ErrorCode.noent) {
                        createTarget(evlevelConfiguration, appUuid, token)
                    } else {
                        FbxLog.w("NOTIFICATION", "Token not sent to $uid: ${e.message}")
                    }
                }
            })
        }
    }

    fun createTarget(evlevelConfiguration: Configuration, appUuid: String, token: String) {
        val target = NotificationTargetData().apply {
            id = appUuid
            name = Build.MODEL
            type = NotificationTarget.OsType.android
            // Alarm messages are subscribed to when an alarm is paired.
            subscriptions = listOf(NotificationTarget.Subscription.phone, NotificationTarget.Subscription.downloader,
                NotificationTarget.Subscription.wan)
            this.token = token
        }
        EvlevelOsService.Factory.getInstance(evlevelConfiguration.evlevel).createNotificationTarget(target)
            .enqueue(null, object : FbxCallback<NotificationTarget> {
                override fun onSuccess(result: NotificationTarget) {
                    evlevelConfiguration.setPushEnabled(true)
                }

                override fun onFailure(e: ApiException) {
                    FbxLog.w("NOTIFICATION", "Target not created on ${evlevelConfiguration.evlevelUid}: ${e.message}")
                }
            })
    }
}
