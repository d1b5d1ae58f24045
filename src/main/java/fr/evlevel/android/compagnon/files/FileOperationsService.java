/*
 * Watches file tasks on the box in the background and reports them through notifications. A start
 * intent with ACTION_TRACK_TASK adds a task id to mTrackedTasks and polls with getFileTasks.
 * handleTasks then sorts the tracked tasks, posts notifications, and either schedules the next
 * poll two seconds later on mRefreshHandler or clears tracking and stops. Finished and failed
 * tasks are shown as a toast and deleted at once while a client is bound. Otherwise each gets its
 * own notification, and dismissing it sends ACTION_DELETE_TASK back here.
 */
package fr.evlevel.android.compagnon.files;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.utils.EntityResourcesUtils;
import fr.evlevel.android.compagnon.utils.FbxLog;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.FileTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileOperationsService extends Service {

    /**
     * Channel id used by each notification built below; the channel itself is only created in
     * onCreate on Android 8 and later.
     */
    public static final String NOTIFICATION_CHANNEL_ID = FileOperationsService.class.getSimpleName();

    private static final String TAG = "FOP";

    /**
     * Single id shared by the ongoing-progress notifications, so each poll replaces the previous
     * one and stop() can cancel it; per-task results are posted under other ids.
     */
    private static final int NOTIFICATION_ID = 12345;

    private static final String BASE_ACTION = "fr.evlevel.android.compagnon.files.FileOperationsService.";
    /**
     * Start actions handled by onStartCommand; the track and delete actions carry the task id in
     * EXTRA_TASK_ID.
     */
    static final String ACTION_TRACK_TASK = BASE_ACTION + "ACTION_TRACK_TASK";
    static final String ACTION_DELETE_TASK = BASE_ACTION + "ACTION_DELETE_TASK";
    static final String ACTION_STOP_TRACKING = BASE_ACTION + "ACTION_STOP_TRACKING";

    /**
     * Sent through LocalBroadcastManager each time a tracked task is seen done; failed tasks send
     * nothing.
     */
    static final String BROADCAST_TASK_FINISHED = BASE_ACTION + "BROADCAST_TASK_FINISHED";

    static final String EXTRA_TASK_ID = "task_id";

    /**
     * Ids of the tasks this service reports on; tasks listed by the box but absent here are
     * skipped by handleTasks. Cleared whenever polling ends.
     */
    public Set<Long> mTrackedTasks = new HashSet<>();
    public Handler mRefreshHandler;
    /**
     * True while a client is bound; decides whether a finished task appears as a toast with
     * immediate deletion or as its own notification.
     */
    public boolean mBound;

    public FileOperationsService() {
        // The no-argument Handler binds to the looper of the thread constructing the service;
        // message 0 is the only message used and means poll again.
        mRefreshHandler = new RefreshHandler(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Notification channels exist only from API 26; earlier versions post notifications
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = getString(R.string.notification_channel_file_operations);
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        FbxLog.d(TAG, "bind !");
        mBound = true;
        // No interface is returned; binding only sets mBound.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        FbxLog.d(TAG, "unbind !");
        mBound = false;
        // Returning true makes the system call onRebind for later binds, which sets mBound again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        FbxLog.d(TAG, "rebind !");
        super.onRebind(intent);
        mBound = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_TRACK_TASK:
                    // A missing extra yields 0, which is then tracked like any other id. Polling
                    // starts at once instead of waiting for the next scheduled refresh.
                    mTrackedTasks.add(intent.getLongExtra(EXTRA_TASK_ID, 0));
                    getFileTasks();
                    break;
                case ACTION_DELETE_TASK:
                    deleteTask(intent.getLongExtra(EXTRA_TASK_ID, 0));
                    break;
                case ACTION_STOP_TRACKING:
                    // Sent when the multi-task notification is dismissed: drops all tracking and
                    // the pending poll before stopping.
                    mTrackedTasks.clear();
                    mRefreshHandler.removeMessages(0);
                    stop();
                    break;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Asks the box to remove a finished task. Whether the call succeeds or fails, the service
     * stops only if no task is still tracked, because polling may still be running for others.
     */
    public final void deleteTask(long taskId) {
        EvlevelOsService.Factory.getInstance().deleteFileTask(taskId).enqueue(new FbxCallback<List<FileTask>>() {
            @Override
            public void onSuccess(List<FileTask> result) {
                if (mTrackedTasks.size() == 0) {
                    FileOperationsService.this.stop();
                }
            }

            @Override
            public void onFailure(ApiException e) {
                if (mTrackedTasks.size() == 0) {
                    FileOperationsService.this.stop();
                }
            }
        });
    }

    /**
     * Polls the full task list once. An empty answer or an API failure ends all tracking and stops
     * the service; otherwise handleTasks decides whether to poll again. Removing message 0 first
     * keeps at most one refresh pending when a track request arrives during a wait.
     */
    public final void getFileTasks() {
        // Cancel next refresh
        mRefreshHandler.removeMessages(0);

        EvlevelOsService.Factory.getInstance().getFileTasks().enqueue(new FbxCallback<List<FileTask>>() {
            @Override
            public void onSuccess(List<FileTask> tasks) {
                if (tasks.size() > 0) {
                    handleTasks(new ArrayList<>(tasks));
                } else {
                    mTrackedTasks.clear();
                    FileOperationsService.this.stop();
                }
            }

            @Override
            public void onFailure(ApiException apiException) {
                mTrackedTasks.clear();
                FileOperationsService.this.stop();
            }
        });
    }

    /**
     * Done and failed tasks get their result shown and are untracked; running and queued ones are
     * collected for the progress notification. A tracked task in any other state, such as paused,
     * is neither shown nor counted, so when nothing is running or queued all tracking is cleared
     * and the service stops.
     */
    public final void handleTasks(ArrayList<FileTask> tasks) {
        ArrayList<FileTask> ongoingTasks = new ArrayList<>(tasks.size());
        for (FileTask task : tasks) {
            if (!mTrackedTasks.contains(task.id)) {
                continue;
            }
            switch (task.state) {
                case done:
                    showTaskDoneNotification(task);
                    mTrackedTasks.remove(task.id);
                    break;
                case failed:
                    showTaskFailedNotification(task);
                    mTrackedTasks.remove(task.id);
                    break;
                case running:
                case queued:
                    ongoingTasks.add(task);
                    break;
            }
        }
        int ongoingTasksCount = ongoingTasks.size();
        // One ongoing task gets its own progress bar; two or more show only a count.
        if (ongoingTasksCount == 1) {
            showSingleOngoingTaskNotification(ongoingTasks.get(0));
        } else if (ongoingTasksCount > 0) {
            showOngoingTasksNotification(ongoingTasks);
        }
        // Polling continues every two seconds only while something is running or queued.
        if (ongoingTasksCount > 0) {
            // Reschedule next refresh
            mRefreshHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            mTrackedTasks.clear();
            stop();
        }
    }

    /**
     * Ends the service and removes the ongoing notification and any pending poll; done or failed
     * notifications, posted under other ids, stay visible.
     */
    public final void stop() {
        stopSelf();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
        mRefreshHandler.removeMessages(0);
    }

    public final void showOngoingTasksNotification(ArrayList<FileTask> ongoingTasks) {
        // The count is both the plural selector and the format argument, e.g. 3 tasks picks the
        // plural form and fills in 3.
        String contentText = getResources().getQuantityString(R.plurals.filesystem_task_notification_ongoing_tasks,
                ongoingTasks.size(), ongoingTasks.size());

        Intent stopIntent = new Intent(getApplicationContext(), getClass());
        stopIntent.setAction(FileOperationsService.ACTION_STOP_TRACKING);
        // Fixed request code, so multi-task notifications share one PendingIntent; dismissing the
        // notification sends ACTION_STOP_TRACKING.
        PendingIntent stopPendingIntent = PendingIntent.getService(getApplicationContext(), 15422,
                stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.filesystem_task_notification_title))
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_stat_folder)
                .setDeleteIntent(stopPendingIntent)
                .build();

        // Later posts under the same id then update quietly instead of alerting on every poll.
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public final void showSingleOngoingTaskNotification(FileTask task) {
        // A task reporting 0 files is shown as 1 item, so the plural form and the count stay
        // meaningful.
        int itemsCount = Math.max(1, task.nfiles);
        String contentTitle = EntityResourcesUtils.FileTask.getTypeName(getApplicationContext(), task);
        String contentText = getResources().getQuantityString(R.plurals.filesystem_task_notification_ongoing_task,
                itemsCount, contentTitle, itemsCount);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.filesystem_task_notification_title))
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_stat_folder);
        // Percent of the current file's bytes, e.g. 250 of 1000 done gives 25; with no byte size
        // known the bar is indeterminate.
        if (task.currBytes > 0) {
            builder.setProgress(100, (int) ((task.currBytesDone / (double) task.currBytes) * 100), false);
        } else {
            builder.setProgress(100, 0, true);
        }
        Notification notification = builder.build();

        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public final void showTaskDoneNotification(FileTask task) {
        int itemsCount = Math.max(1, task.nfiles);
        String contentTitle = EntityResourcesUtils.FileTask.getTypeName(getApplicationContext(), task);
        String contentText = getResources().getQuantityString(R.plurals.filesystem_task_notification_done_task,
                itemsCount, contentTitle, itemsCount);

        // While a client is bound the result is toasted and the task is deleted on the box right
        // away.
        if (mBound) {
            Toast.makeText(getApplicationContext(), contentText, Toast.LENGTH_SHORT).show();
            deleteTask(task.id);
        } else {
            Intent deleteIntent = new Intent(getApplicationContext(), getClass());
            deleteIntent.setAction(FileOperationsService.ACTION_DELETE_TASK);
            deleteIntent.putExtra(EXTRA_TASK_ID, task.id);
            // The task id is the request code, so each finished task keeps its own PendingIntent
            // and extra; dismissing the notification deletes that task.
            PendingIntent deletePendingIntent = PendingIntent.getService(getApplicationContext(), (int) task.id,
                    deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.filesystem_task_notification_title))
                    .setContentText(contentText)
                    .setTicker(contentText)
                    .setSmallIcon(R.drawable.ic_stat_folder)
                    .setDeleteIntent(deletePendingIntent)
                    .build();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The offset of 1000 keeps this notification apart from the failed one, which uses
            // 2000, for the same task id.
            notificationManager.notify((int) (task.id + 1000), notification);
        }

        // Sent on both paths so that listeners learn a task has finished.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_TASK_FINISHED));
    }

    /**
     * Same flow as the done case, with the error text and an offset of 2000, but with no
     * broadcast.
     */
    public final void showTaskFailedNotification(FileTask task) {
        int itemsCount = Math.max(1, task.nfiles);
        String contentTitle = EntityResourcesUtils.FileTask.getTypeName(getApplicationContext(), task);
        String contentText = getResources().getQuantityString(R.plurals.filesystem_task_notification_error_task,
                itemsCount, contentTitle, itemsCount);

        if (mBound) {
            Toast.makeText(getApplicationContext(), contentText, Toast.LENGTH_SHORT).show();
            deleteTask(task.id);
        } else {
            Intent deleteIntent = new Intent(getApplicationContext(), getClass());
            deleteIntent.setAction(FileOperationsService.ACTION_DELETE_TASK);
            deleteIntent.putExtra(EXTRA_TASK_ID, task.id);
            PendingIntent deletePendingIntent = PendingIntent.getService(getApplicationContext(), (int) task.id,
                    deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.filesystem_task_notification_title))
                    .setContentText(contentText)
                    .setTicker(contentText)
                    .setSmallIcon(R.drawable.ic_stat_folder)
                    .setDeleteIntent(deletePendingIntent)
                    .build();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify((int) (task.id + 2000), notification);
        }
    }

    /**
     * Holds the service only weakly, so a queued refresh does not keep it reachable; once it has
     * been collected the message does nothing.
     */
    public static class RefreshHandler extends Handler {

        public final WeakReference<FileOperationsService> mServiceRef;

        public RefreshHandler(FileOperationsService service) {
            mServiceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            FileOperationsService service = mServiceRef.get();
            if (service != null) {
                service.getFileTasks();
            }
        }
    }
}
