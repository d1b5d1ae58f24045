/*
 * Turns a reminder broadcast into a posted notification, then drops the programme's stored row. It
 * reads the programme and channel from the extras and builds the text from the start time and the
 * channel's name or number. It makes sure the notification channel shared with
 * MyFirebaseMessagingService exists, then posts a notification that opens ProgramGridActivity.
 */
package fr.evlevel.android.compagnon.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import fr.evlevel.android.compagnon.ProgramGridActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.utils.EntityCache;
import fr.evlevel.android.compagnon.utils.EntityResourcesUtils;
import fr.evlevel.android.fbxosapi.entity.TVBouquetChannel;
import fr.evlevel.android.fbxosapi.entity.TVChannel;
import fr.evlevel.android.fbxosapi.entity.TVProgram;

/**
 * Shows the reminder set from a programme's details, 5 minutes before it starts. The alarm's
 * intent carries the programme ("program") and its channel ("channel").
 */
public class NotificationReceiver extends BroadcastReceiver {
    public static final String ACTION_NOTIFY_PROGRAM = "fr.evlevel.android.compagnon.notification.ACTION_NOTIFY_PROGRAM";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, so nothing is shown and nothing is removed.
        if (!ACTION_NOTIFY_PROGRAM.equals(intent.getAction())) {
            return;
        }
        TVProgram program = intent.getParcelableExtra("program");
        TVBouquetChannel channel = intent.getParcelableExtra("channel");

        // Without both extras nothing is posted, and the row stays in NotificationDatabaseHelper.
        if (program == null || channel == null) {
            return;
        }

        // The channel name is known only if the guide was opened in this process.
        TVChannel tvChannel = EntityCache.tvChannels != null ? EntityCache.tvChannels.get(channel.uuid) : null;
        // With no cached channel the number is used instead, e.g. channel 5 reads as "5".
        String channelName = tvChannel != null ? tvChannel.name : String.valueOf(channel.number);
        String text = context.getString(R.string.epg_notification_text,
                EntityResourcesUtils.TVProgram.getFormattedStartTime(context, program), channelName);

        String channelId = MyFirebaseMessagingService.Companion.getNOTIFICATION_CHANNEL_ID();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same channel as the box's messages; creating it again keeps the user's settings.
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.notification_channel_info), NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent guide = new Intent(context, ProgramGridActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is the programme's start cast to int, so reminders with different
        // starts get separate PendingIntents. Two with the same start share one, and
        // FLAG_UPDATE_CURRENT updates it.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) program.date, guide, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_stat_tv)
                .setContentTitle(program.title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // Tagged with the programme id and id 0, so a repeated reminder for the same programme
        // replaces the one on screen instead of adding another.
        NotificationManagerCompat.from(context).notify(program.id, 0, builder.build());

        // The row is removed only after the notification is posted. The helper is closed straight
        // away because the receiver keeps no state.
        NotificationDatabaseHelper dbHelper = new NotificationDatabaseHelper(context);
        dbHelper.removeProgramNotification(program.id);
        dbHelper.close();
    }
}
