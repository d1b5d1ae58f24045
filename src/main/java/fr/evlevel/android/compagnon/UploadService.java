package fr.evlevel.android.compagnon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.FbxConfiguration;
import fr.evlevel.android.fbxosapi.FileUploadWebSocket;
import fr.evlevel.android.fbxosapi.UploadState;
import fr.evlevel.android.fbxosapi.entity.CommonResponse;

import java.util.ArrayList;

/**
 * Uploads phone files into a box folder over the box's upload socket, one at a time, while showing
 * its progress. Started with "evlevelUid", "fileUris" (ArrayList of Uri) and
 * "encodedDestinationPath". A file of the same name on the box is resumed, overwritten or skipped
 * from the conflict notification's actions. Each finished file is announced with an
 * UPLOAD_COMPLETE local broadcast carrying its destination.
 */
public class UploadService extends Service {

    public static final String NOTIFICATION_CHANNEL_ID = UploadService.class.getName();
    public static final String BROADCAST_UPLOAD_COMPLETE = "fr.evlevel.android.compagnon.UPLOAD_COMPLETE";

    private static final String BASE_ACTION = "fr.evlevel.android.compagnon.UploadService.";
    public static final String ACTION_RESUME = BASE_ACTION + "ACTION_RESUME";
    public static final String ACTION_OVERWRITE = BASE_ACTION + "ACTION_OVERWRITE";
    public static final String ACTION_SKIP = BASE_ACTION + "ACTION_SKIP";
    public static final String ACTION_CANCEL = BASE_ACTION + "ACTION_CANCEL";

    public final Handler mHandler = new Handler(Looper.getMainLooper());
    public NotificationManager mNotificationManager;
    public FileUploadWebSocket mUploadSocket;
    /**
     * Files requested and not finished yet; the service stops when it falls to 0.
     */
    public int mPendingUploads;
    public int mDoneUploads;
    /**
     * The upload waiting for the user's answer to a name conflict.
     */
    public UploadState mConflict;

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.notification_channel_uploads), NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (ACTION_RESUME.equals(action) || ACTION_OVERWRITE.equals(action) || ACTION_SKIP.equals(action)) {
            UploadState conflict = mConflict;
            mConflict = null;
            mNotificationManager.cancel(R.id.notification_upload_conflict);
            if (conflict != null) {
                if (ACTION_SKIP.equals(action)) {
                    conflict.skipUpload();
                } else {
                    conflict.resumeUpload(ACTION_RESUME.equals(action) ? UploadState.Force.resume : UploadState.Force.overwrite);
                }
            }
        } else if (ACTION_CANCEL.equals(action)) {
            if (mUploadSocket != null && mPendingUploads > 0) {
                mUploadSocket.cancelAll();
            }
            mPendingUploads = 0;
            stop();
        } else if (action == null) {
            upload(intent.getStringExtra("evlevelUid"),
                    intent.<Uri>getParcelableArrayListExtra("fileUris"),
                    intent.getStringExtra("encodedDestinationPath"));
        }
        return START_NOT_STICKY;
    }

    public final void upload(String evlevelUid, ArrayList<Uri> fileUris, String encodedDestinationPath) {
        if (evlevelUid == null || fileUris == null || fileUris.isEmpty()) {
            if (mPendingUploads == 0) {
                stopSelf();
            }
            return;
        }
        FbxConfiguration configuration = evlevelUid.equals(Configuration.getInstance(getApplicationContext()).getEvlevelUid())
                ? Configuration.getInstance(getApplicationContext()).getEvlevel()
                : Configuration.getInstance(getApplicationContext()).obtainEvlevelConfig(evlevelUid).getEvlevel();
        // The socket's client opens the box session of this configuration.
        EvlevelOsService.Factory.getInstance(configuration);
        mUploadSocket = FileUploadWebSocket.getInstance(getApplicationContext(), configuration);

        startForeground(R.id.notification_id_upload_progress, getProgressNotification(null));
        for (Uri fileUri : fileUris) {
            mPendingUploads++;
            mUploadSocket.uploadFile(encodedDestinationPath, fileUri, new UploadCallback(encodedDestinationPath));
        }
    }

    /**
     * Callbacks arrive on the socket's threads; their work is done on the main thread.
     */
    public class UploadCallback implements FileUploadWebSocket.Callback {
        public final String mDestination;

        public UploadCallback(String destination) {
            mDestination = destination;
        }

        @Override
        public void onSuccess(final UploadState uploadState) {
            final UploadState.State state = uploadState.mState;
            if (state == UploadState.State.uploading) {
                uploadState.mOnProgressListener = new UploadState.OnProgressListener() {
                    @Override
                    public void onProgress(final UploadState progressState) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(progressState);
                            }
                        });
                    }
                };
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (state) {
                        case uploading:
                            showProgress(uploadState);
                            break;
                        case conflict:
                            mConflict = uploadState;
                            showConflictNotification(uploadState);
                            break;
                        case complete:
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                                    new Intent(BROADCAST_UPLOAD_COMPLETE).putExtra("encodedDestinationPath", mDestination));
                            mDoneUploads++;
                            onUploadEnded();
                            break;
                    }
                }
            });
        }

        @Override
        public void onError(final CommonResponse errorResponse) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showErrorNotification(errorResponse.msg);
                    onUploadEnded();
                }
            });
        }

        @Override
        public void onFailure(final Exception error) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The socket is closed, and the files still queued wait for the next upload;
                    // or a file could not be read, and the socket goes on with the next ones.
                    showErrorNotification(error.getLocalizedMessage());
                    mPendingUploads = 0;
                    stop();
                }
            });
        }
    }

    public final void onUploadEnded() {
        if (mPendingUploads > 0) {
            mPendingUploads--;
        }
        if (mPendingUploads == 0) {
            if (mDoneUploads > 0) {
                Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(getString(R.string.upload_notification_title))
                        .setContentText(getResources().getQuantityString(R.plurals.upload_notification_done, mDoneUploads, mDoneUploads))
                        .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                        .setAutoCancel(true)
                        .build();
                mNotificationManager.notify(R.id.notification_upload_success, notification);
            }
            stop();
        }
    }

    public final void stop() {
        mDoneUploads = 0;
        mConflict = null;
        mNotificationManager.cancel(R.id.notification_upload_conflict);
        stopForeground(true);
        stopSelf();
    }

    public final void showProgress(UploadState uploadState) {
        if (mPendingUploads > 0) {
            mNotificationManager.notify(R.id.notification_id_upload_progress, getProgressNotification(uploadState));
        }
    }

    public final Notification getProgressNotification(UploadState uploadState) {
        PendingIntent cancelPendingIntent = getServicePendingIntent(ACTION_CANCEL);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.upload_notification_title))
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.upload_ongoing_notification_action_cancel), cancelPendingIntent);
        if (uploadState != null) {
            builder.setContentText(getString(R.string.upload_notification_ongoing, uploadState.mFileName));
            // For example, 256000 of 1024000 bytes gives 25.
            long total = uploadState.mTotalSize > 0 ? uploadState.mTotalSize : uploadState.mFileSize;
            if (total > 0) {
                builder.setProgress(100, (int) (uploadState.mSentSize * 100 / total), false);
            } else {
                builder.setProgress(100, 0, true);
            }
        } else {
            builder.setProgress(100, 0, true);
        }
        return builder.build();
    }

    public final void showConflictNotification(UploadState uploadState) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(uploadState.mFileName)
                .setContentText(getString(R.string.upload_conflict_notification_text))
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setOngoing(true)
                .addAction(0, getString(R.string.upload_conflict_action_resume), getServicePendingIntent(ACTION_RESUME))
                .addAction(0, getString(R.string.upload_conflict_action_overwrite), getServicePendingIntent(ACTION_OVERWRITE))
                .addAction(0, getString(R.string.upload_conflict_action_skip), getServicePendingIntent(ACTION_SKIP));
        mNotificationManager.notify(R.id.notification_upload_conflict, builder.build());
    }

    public final void showErrorNotification(String message) {
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.upload_notification_title))
                .setContentText(getString(R.string.upload_error_notification_text, message))
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setAutoCancel(true)
                .build();
        mNotificationManager.notify(R.id.notification_upload_error, notification);
    }

    public final PendingIntent getServicePendingIntent(String action) {
        Intent intent = new Intent(getApplicationContext(), UploadService.class).setAction(action);
        // The actions differ, so the pending intents stay distinct with one request code.
        return PendingIntent.getService(getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopped from outside (the settings stop it before loading a backup).
        if (mUploadSocket != null && mPendingUploads > 0) {
            mUploadSocket.cancelAll();
            mPendingUploads = 0;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
