/*
 * Turns push messages from a box into Android notifications, and passes each new messaging token
 * to FirebaseMessagingTokenManager for every box. onMessageReceived drops messages whose box_id is
 * not registered. It then routes on the "type" and "event" data keys to one of the notify methods.
 * If the type is unknown or parsing throws, it falls back to the message's own title and body.
 * Every notify method first calls checkNotificationChannel so that the channel it posts to exists
 * on API 26+. They build notifications tagged with the box uid, so each box's entries are kept
 * apart.
 */
package fr.evlevel.android.compagnon.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import fr.evlevel.android.compagnon.Configuration
import fr.evlevel.android.compagnon.R
import fr.evlevel.android.compagnon.automation.HomeDiagnosticActivity
import fr.evlevel.android.compagnon.calls.CallLogsActivity
import fr.evlevel.android.compagnon.downloads.DownloadsActivity
import fr.evlevel.android.compagnon.utils.FbxLog
import fr.evlevel.android.compagnon.utils.formatPhoneNumber
import fr.evlevel.android.fbxosapi.ApiException
import fr.evlevel.android.fbxosapi.FbxCallback
import fr.evlevel.android.fbxosapi.EvlevelOsService
import fr.evlevel.android.fbxosapi.entity.CallLog
import fr.evlevel.android.fbxosapi.entity.DownloadTask

class MyFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        /**
         * The plain channel id is just the class name; every notification except the siren alarm
         * is posted to it.
         */
        val NOTIFICATION_CHANNEL_ID = MyFirebaseMessagingService::class.java.name
        /**
         * Used only by notifySirenAlarm, so that alarms land in the high-importance channel.
         */
        private val NOTIFICATION_PRIORITY_CHANNEL_ID = MyFirebaseMessagingService::class.java.name + "-priority"
    }

    override fun onNewToken(token: String) {
        FbxLog.d("NOTIFICATION", "On new token")
        FirebaseMessagingTokenManager.refreshAllBoxes(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {

        FbxLog.d("NOTIFICATION", "on message : ${message.data}")
        FbxLog.d("NOTIFICATION", "on message : ${message.notification?.body}")

        // Each read returns null when the key is absent from the data map.
        val type = message.data["type"]
        val event = message.data["event"]
        val boxId = message.data["box_id"]

        // Messages for boxes not in the registered list are dropped before any configuration is
        // looked up.
        if (!Configuration.getInstance(applicationContext).registeredFreeboxes.contains(boxId)) {
            FbxLog.i("NOTIFICATION", "Drop notification for unknown box")
            return
        }

        val config = Configuration.getInstance(applicationContext).obtainEvlevelConfig(boxId)

        // LOWER_CASE_WITH_UNDERSCORES maps snake_case JSON keys in the "data" payload onto the
        // camelCase fields of CallLog.
        val gson = GsonBuilder()
            .serializeNulls()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create()

        // Parse errors in the branches below all land in the catch, such as bad JSON or a
        // non-numeric "data", "alert", "power" or "sound". The catch shows the payload's own title
        // and body instead.
        try {
            when {
                type == "phone" && event == "missed_call" -> {
                    notifyMissedCall(gson.fromJson(message.data["data"], CallLog::class.java), config)
                }
                type == "downloader" && event == "task_done" -> {
                    // A missing "data" returns with no notification, while a non-numeric one
                    // throws into the catch.
                    val taskId = message.data["data"]?.toLong() ?: return
                    // The task is fetched from the box to get its name. On failure nothing is
                    // shown.
                    EvlevelOsService.Factory.getInstance(config.evlevel).getDownload(taskId).enqueue(null, object: FbxCallback<DownloadTask> {
                        override fun onSuccess(result: DownloadTask) {
                            notifyDownloadComplete(result, config)
                        }

                        override fun onFailure(e: ApiException) {
                        }
                    }, true)
                }
                type == "security" -> {
                    // toBoolean yields true only for "true" in any letter case, and any other text
                    // gives false.
                    val alarm = message.data["alarm"]?.toBoolean()
                    val alert = message.data["alert"]?.toInt()
                    val power = message.data["power"]?.toInt()
                    val lowBattery = message.data["low_battery"]?.toBoolean()
                    val assistance = message.data["assistance"]
                    val sound = message.data["sound"]?.toInt()
                    // Absent values default to false or 0, and "low_battery" is stored under the
                    // key "lowbatt". This bundle becomes the extras read by
                    // HomeDiagnosticActivity.
                    val dataBundle = Bundle().apply {
                        putBoolean("alarm", alarm ?: false)
                        putInt("alert", alert ?: 0)
                        putInt("power", power ?: 0)
                        putBoolean("lowbatt", lowBattery ?: false)
                        putString("assistance", assistance)
                        putInt("sound", sound ?: 0)
                    }

                    // Title and body for alarms come from the data map, not from the notification
                    // payload.
                    notifySirenAlarm(config, message.data["body"], message.data["title"], dataBundle)
                }
                else -> {
                    val title = message.notification?.title
                    val body = message.notification?.body
                    // A notification is shown only when both title and body are non-empty.
                    if (!body.isNullOrEmpty() && !title.isNullOrEmpty()) {
                        notifyDefault(title, body, config)
                    }
                }
            }
        } catch (e: Exception) {
            val title = message.notification?.title
            val body = message.notification?.body
            if (!body.isNullOrEmpty() && !title.isNullOrEmpty()) {
                notifyDefault(title, body, config)
            }
        }
    }

    /**
     * Below API 26 there are no channels and nothing is done. Re-creating a channel with an
     * existing id does not reset settings the user changed, so calling this before every post is
     * harmless.
     */
    fun checkNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = applicationContext.getString(R.string.notification_channel_info)
            val priorityName = applicationContext.getString(R.string.notification_channel_priority)
            val notificationManager =
                applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT
            )

            notificationManager.createNotificationChannel(channel)

            val priorityChannel = NotificationChannel(
                NOTIFICATION_PRIORITY_CHANNEL_ID, priorityName, NotificationManager.IMPORTANCE_HIGH
            )
            // Lights and vibration apply only when the channel is first created; later calls
            // cannot change them.
            priorityChannel.enableLights(true)
            priorityChannel.enableVibration(true)
            notificationManager.createNotificationChannel(priorityChannel)
        }
    }

    fun notifyDefault(title: String?, body: String?, configuration: Configuration) {
        checkNotificationChannel()

        // Without a box uid no notification is posted, and the same holds in the other notify
        // methods.
        val evlevelUid = configuration.evlevelUid ?: return

        val notification = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(body)
                    .setBigContentTitle(title))
            .build()

        val notificationManager = NotificationManagerCompat.from(applicationContext)
        // Tag "<uid>-default" with id 0 means each new default message for a box replaces the
        // previous one. For uid "abc", the tag is "abc-default".
        notificationManager.notify("$evlevelUid-default", 0, notification)
    }

    fun notifyMissedCall(entry: CallLog, configuration: Configuration) {
        checkNotificationChannel()

        val intent = Intent(applicationContext, CallLogsActivity::class.java)

        val evlevelUid = configuration.evlevelUid ?: return

        intent.putExtra("selectedEvlevelId", evlevelUid)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The request code is per box, so all missed-call notifications of one box share one
        // PendingIntent, which stays usable after a tap.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext, evlevelUid.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT
        )

        val text: String
        val number = entry.number
        // A null or empty number selects the "unknown caller" text, and otherwise the number is
        // formatted into the message.
        if (number.isNullOrEmpty()) {
            text = applicationContext.getString(R.string.missed_call_notification_text_unknown)
        } else {
            text = applicationContext.getString(R.string.missed_call_notification_text, formatPhoneNumber(number))
        }

        val notificationBuilder =
            NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_ID)
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_call)
        notificationBuilder.setContentTitle(configuration.evlevelName)
        notificationBuilder.setContentText(text)
        notificationBuilder.setGroup("missed_calls")
        // Priority only matters below API 26; from API 26 the channel importance decides instead.
        notificationBuilder.priority = Notification.PRIORITY_DEFAULT
        notificationBuilder.setCategory(Notification.CATEGORY_EVENT)
        notificationBuilder.setContentIntent(pendingIntent)
        notificationBuilder.setAutoCancel(true)

        // The child is built before setGroupSummary because the builder is reused. The summary
        // below inherits its icon, title, group and tap intent.
        val notification = notificationBuilder.build()

        val notificationGroup = notificationBuilder
            .setGroupSummary(true)
            .setContentText("summary")
            .build()

        val notificationManager = NotificationManagerCompat.from(applicationContext)
        // The summary has no tag and id -1, so one summary is shared by missed calls from all
        // boxes.
        notificationManager.notify(-1, notificationGroup)
        // Each call gets its own notification, keyed by box tag and call id. toInt keeps only the
        // low 32 bits of the Long id.
        notificationManager.notify("$evlevelUid-call", entry.id.toInt(), notification)
    }

    fun notifyDownloadComplete(task: DownloadTask, configuration: Configuration) {
        checkNotificationChannel()

        val intent = Intent(applicationContext, DownloadsActivity::class.java)

        val evlevelUid = configuration.evlevelUid ?: return

        intent.putExtra("selectedEvlevelId", evlevelUid)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The request code is the same one the missed-call intent uses for this box. The target
        // activity differs, though, so the two PendingIntents do not replace each other.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext, evlevelUid.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT
        )

        val text: String = applicationContext.getString(R.string.download_notification_text, task.name)

        val notificationBuilder =
            NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_ID)
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_download)
        notificationBuilder.setContentTitle(configuration.evlevelName)
        notificationBuilder.setContentText(text)
        notificationBuilder.setGroup("downloads")
        notificationBuilder.priority = Notification.PRIORITY_DEFAULT
        notificationBuilder.setCategory(Notification.CATEGORY_EVENT)
        notificationBuilder.setContentIntent(pendingIntent)
        notificationBuilder.setAutoCancel(true)

        val notification = notificationBuilder.build()

        val notificationGroup = notificationBuilder
            .setGroupSummary(true)
            .setContentText("summary")
            .build()

        val notificationManager = NotificationManagerCompat.from(applicationContext)
        // Id -2 keeps the downloads summary apart from the missed-call summary at -1.
        notificationManager.notify(-2, notificationGroup)
        // Like missed calls, each task id gives a separate notification under the box's
        // "<uid>-download" tag.
        notificationManager.notify("$evlevelUid-download", task.id.toInt(), notification)
    }

    fun notifySirenAlarm(configuration: Configuration, text: String?, title: String?, data: Bundle?) {
        checkNotificationChannel()

        val intent = Intent(applicationContext, HomeDiagnosticActivity::class.java)

        val evlevelUid = configuration.evlevelUid ?: return

        intent.putExtra("selectedEvlevelId", evlevelUid)
        if (data != null) {
            // The alarm fields become extras, so the opened activity can show the alarm state
            // without another request.
            intent.putExtras(data)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_CANCEL_CURRENT drops any earlier alarm intent for this box, so the new extras are
        // not lost to an older match. FLAG_ONE_SHOT lets it fire only once.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext, evlevelUid.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_CANCEL_CURRENT
        )

        val finalText = text ?: getString(R.string.alarm_siren_notification_text)
        // For box name "Home" and title "Intrusion" this gives "Home : Intrusion", and without a
        // title it is just "Home".
        val finalTitle = if (title != null) "${configuration.evlevelName} : $title" else configuration.evlevelName

        val notificationBuilder =
            NotificationCompat.Builder(applicationContext, NOTIFICATION_PRIORITY_CHANNEL_ID)
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_alarm)
        notificationBuilder.setContentTitle(finalTitle)
        notificationBuilder.setContentText(finalText)
        // PRIORITY_MAX covers devices below API 26, and on newer ones the IMPORTANCE_HIGH channel
        // plays that role.
        notificationBuilder.priority = Notification.PRIORITY_MAX
        notificationBuilder.setCategory(Notification.CATEGORY_ALARM)
        notificationBuilder.setContentIntent(pendingIntent)
        notificationBuilder.setAutoCancel(true)

        val notification = notificationBuilder.build()

        val notificationManager = NotificationManagerCompat.from(applicationContext)
        // Tag "<uid>-alarm" with id 0 means a new alarm for the same box replaces the one still
        // shown.
        notificationManager.notify("$evlevelUid-alarm", 0, notification)
    }
}
