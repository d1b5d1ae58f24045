/*
 * Queues downloads requested through start intents and runs them one at a time as a foreground
 * service. onStartCommand builds an EvlevelFileDownload, CameraFileDownload or
 * VpnUserConfigDownload from the intent extras and appends it to mDownloads. nextdownload removes
 * the head, shows the progress notification and calls process, which resolves a destination and
 * starts the network call kept in mCall. Each download path, whether success, failure or a missing
 * destination, calls nextdownload again, and the service stops itself once the queue is empty.
 * Progress reaches the foreground notification through RefreshHandler, and a "cancel" action
 * clears the queue and cancels the running call.
 */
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
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import fr.evlevel.android.compagnon.utils.FbxLog;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.entity.EvlevelFile;
import fr.evlevel.android.fbxosapi.entity.VPNServer;
import fr.evlevel.android.fbxosapi.entity.VPNUser;
import fr.evlevel.android.fbxosapi.utils.DocumentUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import retrofit2.Call;

public class FileDownloadService extends Service {

    public final static String NOTIFICATION_CHANNEL_ID = FileDownloadService.class.getName();

    /**
     * A queued unit of work; process must end, directly or through its callback, in a call to
     * nextdownload so the queue keeps moving.
     */
    public abstract class Download {
        /**
         * Last percentage, from 0 to 100, pushed to the notification; 0 shows an indeterminate
         * bar.
         */
        public int progress;
        public String evlevelUid;
        /**
         * Resolved lazily by getDestination and then reused, so the completion notification points
         * at the same document that was written.
         */
        public DocumentFile mDestination;

        public abstract void process();
        public abstract String getName();
        public abstract String getType();
        public abstract String getId();

        /**
         * With no configured path, the target is a file named after getName in the public
         * Downloads folder; with a tree URI, a new document is created in that tree; any other URI
         * is read as a plain file path. A configured location that is not an existing directory
         * falls back to the Downloads folder and logs a warning.
         */
        public DocumentFile getDestination() {
            if (mDestination == null) {
                String destinationUriString = Configuration.getInstance(getApplicationContext()).getLocalDownloadPath();
                if (TextUtils.isEmpty(destinationUriString)) {
                    File dest = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getName());
                    mDestination = DocumentFile.fromFile(dest);
                } else {
                    Uri destinationUri = Uri.parse(destinationUriString);

                    DocumentFile destination = null;
                    // Tree URIs need fromTreeUri to be opened as a directory; anything else is
                    // treated as a file path below.
                    if (DocumentUtils.isTreeUri(getApplicationContext(), destinationUri)) {
                        destination = DocumentFile.fromTreeUri(getApplicationContext(), destinationUri);
                    }
                    if (destination == null) {
                        destination = DocumentFile.fromFile(new File(destinationUri.getPath()));
                    }

                    if (destination.isDirectory() && destination.exists()) {
                        mDestination = destination.createFile(getType(), getName());
                        if (!destination.canWrite()) {
                            // The caller moves on to the next download when no destination is returned
                            displayErrorNotification(this, new Exception(getString(R.string.download_file_notification_access_error)));
                            return null;
                        }
                    } else {
                        FbxLog.w(FileDownloadService.class.getSimpleName(), "Invalid download destination " + destinationUri);
                        File dest = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getName());
                        mDestination = DocumentFile.fromFile(dest);
                    }
                }
            }

            return mDestination;
        }
    }

    /**
     * Shared flow for downloads of an EvlevelFile; subclasses only supply themselves through
     * getDownload and the network call through getCall.
     */
    public abstract class FileDownload extends Download {
        public EvlevelFile file;

        public EvlevelFile getFile() {
            return file;
        }

        public void setFile(EvlevelFile evlevelFile) {
            this.file = evlevelFile;
        }

        @Override
        public String getName() {
            return file.name;
        }

        @Override
        public String getId() {
            return file.path;
        }

        @Override
        public String getType() {
            return file.mimetype;
        }

        @Override
        public void process() {
            DocumentFile destination = getDestination();
            // On a null destination the queue advances without starting a call.
            if (destination != null) {
                FbxCallback<Uri> downloadCallback = new FbxCallback<Uri>() {
                    @Override
                    public void onSuccess(Uri response) {
                        // Both callbacks show their notification and then advance the queue, so
                        // one failed item does not stop the ones after it.
                        displayCompletionNotification(getDownload());
                        nextdownload();
                    }

                    @Override
                    public void onFailure(ApiException e) {
                        displayErrorNotification(getDownload(), e);
                        nextdownload();
                    }
                };

                Utils.DownloadProgressListener progressListener = (downloaded, total) -> {
                    // The ratio is computed in double before scaling, since integer division would
                    // give 0 until the end; 3 of 50 bytes gives 6.
                    int calculatedProgress = (int) (((double) downloaded / (double) total) * 100.0);
                    // Posts only when progress rises by more than five points: from 0 the first
                    // update is at 6, the next must exceed 11, which limits notification rebuilds.
                    if (calculatedProgress > progress + 5 ) {
                        progress = calculatedProgress;
                        Message message = new Message();
                        message.obj = getDownload();
                        // Sent through the handler so the notification is rebuilt on the thread
                        // the handler was created on, whatever thread runs the progress callback.
                        mRefreshHandler.sendMessage(message);
                    }
                };

                // Kept so a "cancel" intent can abort the running transfer.
                mCall = getCall(destination, downloadCallback, progressListener);
            } else {
                nextdownload();
            }
        }

        /**
         * Lets the anonymous callbacks and the progress lambda refer to the concrete download
         * object.
         */
        public abstract Download getDownload();
        public abstract Call getCall(DocumentFile destinationFile, FbxCallback<Uri> downloadCallback, Utils.DownloadProgressListener progressListener);
    }


    /**
     * Downloads a file stored on the Evlevel.
     */
    public class EvlevelFileDownload extends FileDownload {

        @Override
        public Download getDownload() {
            return this;
        }

        @Override
        public Call getCall(DocumentFile destinationFile, FbxCallback<Uri> downloadCallback, Utils.DownloadProgressListener progressListener) {
            return Utils.downloadEvlevelFile(
                    getApplicationContext(),
                    getFile(),
                    destinationFile,
                    downloadCallback,
                    progressListener);
        }
    }

    /**
     * Downloads a camera recording. It is built from the same "evlevelFile" extra as a regular
     * file.
     */
    public class CameraFileDownload extends FileDownload {

        @Override
        public Download getDownload() {
            return this;
        }

        @Override
        public Call getCall(DocumentFile destinationFile, FbxCallback<Uri> downloadCallback, Utils.DownloadProgressListener progressListener) {
            return Utils.downloadCameraFile(
                    getApplicationContext(),
                    getFile(),
                    destinationFile,
                    downloadCallback,
                    progressListener);
        }
    }

    /**
     * Downloads a VPN user's configuration; its file name, id and MIME type are built from the
     * server name and user login instead of an EvlevelFile.
     */
    public class VpnUserConfigDownload extends Download {
        public VPNServer vpnServer;
        public VPNUser vpnUser;

        @Override
        public void process() {
            DocumentFile destination = getDestination();
            if (destination != null) {
                FbxCallback<Uri> downloadCallback = new FbxCallback<Uri>() {
                    @Override
                    public void onSuccess(Uri response) {
                        displayCompletionNotification(VpnUserConfigDownload.this);
                        nextdownload();
                    }

                    @Override
                    public void onFailure(ApiException fae) {
                        displayErrorNotification(VpnUserConfigDownload.this, fae);
                        nextdownload();
                    }
                };

                // Same throttled progress reporting as in FileDownload: a post only when the value
                // rises by more than five points.
                Utils.DownloadProgressListener progressListener = (downloaded, total) -> {
                    int calculatedProgress = (int) (((double) downloaded / (double) total) * 100.0);
                    if (calculatedProgress > progress + 5 ) {
                        progress = calculatedProgress;
                        Message message = new Message();
                        message.obj = VpnUserConfigDownload.this;
                        mRefreshHandler.sendMessage(message);
                    }
                };

                mCall = Utils.downloadUserVpnConfiguration(
                        getApplicationContext(),
                        vpnServer.name,
                        vpnUser.login,
                        destination,
                        downloadCallback,
                        progressListener
                );
            } else {
                nextdownload();
            }
        }

        @Override
        public String getName() {
            // For server srv and login bob this gives config_srv_bob.ovpn.
            return "config_" + vpnServer.name + "_" + vpnUser.login + ".ovpn";
        }

        @Override
        public String getId() {
            // Used as the notification tag, so a later download for the same server and login
            // replaces the earlier result notification.
            return vpnServer.name + vpnUser.login;
        }

        @Override
        public String getType() {
            return "application/x-openvpn-profile";
        }
    }

    // Service internals

    public static class RefreshHandler extends Handler {
        /**
         * Weak so a queued message does not keep a destroyed service reachable.
         */
        public WeakReference<FileDownloadService> mServiceRef;

        public RefreshHandler(FileDownloadService service) {
            mServiceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // We process only the last message
            removeCallbacksAndMessages(null);
            FileDownloadService service = mServiceRef.get();
            if (service != null) {
                // Messages queued behind this one were dropped above, so a burst of updates ends
                // in one rebuild; startForeground with the same id replaces the existing progress
                // notification.
                service.startForeground(R.id.notification_id_download_progress, service.getServiceNotification((Download) msg.obj));
            }
        }
    }

    /**
     * Created with the service, so its messages run on the thread that constructs the service.
     */
    public RefreshHandler mRefreshHandler = new RefreshHandler(this);
    public ArrayList<Download> mDownloads = new ArrayList<>();
    /**
     * True while a download is being processed; new requests call nextdownload only when it is
     * false and otherwise wait in the queue.
     */
    public boolean isRunning = false;

    public NotificationManager mNotificationManager;
    /**
     * The network call of the current download, still set to the last one after the queue drains.
     */
    public Call mCall;

    @Override
    public void onCreate() {
        super.onCreate();

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; older releases ignore the channel id given
        // to the builders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String description = getString(R.string.notification_channel_uploads);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, description, importance);

            // Register the channel with the system
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each download action appends one entry and starts the queue only when idle; later
        // entries are picked up by nextdownload when the current one ends.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "evlevelFile":
                    EvlevelFileDownload evlevelFileDownload = new EvlevelFileDownload();
                    evlevelFileDownload.setFile(intent.getParcelableExtra("evlevelFile"));
                    evlevelFileDownload.evlevelUid = intent.getStringExtra("evlevelUid");
                    mDownloads.add(evlevelFileDownload);
                    if (!isRunning) {
                        nextdownload();
                    }
                    break;
                case "cameraFile":
                    CameraFileDownload cameraFileDownload = new CameraFileDownload();
                    // Camera and regular file requests both read their file from the "evlevelFile"
                    // extra.
                    cameraFileDownload.setFile(intent.getParcelableExtra("evlevelFile"));
                    cameraFileDownload.evlevelUid = intent.getStringExtra("evlevelUid");
                    mDownloads.add(cameraFileDownload);
                    if (!isRunning) {
                        nextdownload();
                    }
                    break;
                case "vpnUserConfig":
                    VpnUserConfigDownload vpnUserConfigDownload = new VpnUserConfigDownload();
                    vpnUserConfigDownload.vpnServer = intent.getParcelableExtra("vpnServer");
                    vpnUserConfigDownload.vpnUser = intent.getParcelableExtra("vpnUser");
                    vpnUserConfigDownload.evlevelUid = intent.getStringExtra("evlevelUid");
                    mDownloads.add(vpnUserConfigDownload);
                    if (!isRunning) {
                        nextdownload();
                    }
                    break;
                case "cancel":
                    stopForeground(true);
                    stopSelf();
                    // With the queue cleared, any later nextdownload call finds it empty and
                    // simply stops the service.
                    mDownloads.clear();
                    if (mCall != null) {
                        mCall.cancel();
                    }
                    isRunning = false;
                    break;
                default:
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Synchronized because it is reached both from onStartCommand and from download callbacks; an
     * empty queue stops the service, otherwise the oldest request is taken and started.
     */
    public final synchronized void nextdownload() {
        if (mDownloads.size() == 0) {
            isRunning = false;
            mRefreshHandler.removeCallbacksAndMessages(null);
            stopForeground(true);
            stopSelf();
        } else {
            Download download = mDownloads.remove(0);
            // Going foreground before process keeps the service running while the transfer is in
            // progress.
            startForeground(R.id.notification_id_download_progress, getServiceNotification(download));
            download.process();
            isRunning = true;
        }
    }

    /**
     * Builds the ongoing progress notification with a cancel action that sends the "cancel" intent
     * back to this service.
     */
    public final Notification getServiceNotification(Download download) {
        // Add a quick action to cancel the download.
        Intent serviceCancelIntent = new Intent(getApplicationContext(), this.getClass());
        serviceCancelIntent.setAction("cancel");
        // Request code 0 with FLAG_UPDATE_CURRENT makes every rebuild reuse one PendingIntent;
        // FLAG_IMMUTABLE is required on Android 12 and later.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent serviceCancelPendingIntent = PendingIntent.getService(getApplicationContext(), 0, serviceCancelIntent, pendingFlags);
        String text = getString(R.string.download_file_notification_ongoing, download.getName());
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.download_file_notification_title))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setProgress(100, download.progress, download.progress == 0)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.upload_ongoing_notification_action_cancel), serviceCancelPendingIntent)
                .build();
    }

    public final void displayErrorNotification(Download download, Exception e) {
        String text = getString(R.string.download_file_notification_error, download.getName(), e.getLocalizedMessage());
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(download.getName())
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Tagged with the download id, so each failed item gets its own notification, separate
        // from the progress and success ids.
        mNotificationManager.notify(download.getId(), R.id.notification_download_error, notification);
    }

    public final void displayCompletionNotification(Download download) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        Uri uri = download.getDestination().getUri();
        // File URIs cannot be handed to other apps, so destinations that are not document URIs are
        // turned into content URIs through the FileProvider authority.
        if (!DocumentFile.isDocumentUri(getApplicationContext(), uri)) {
            uri = FileProvider.getUriForFile(getApplicationContext(),
                    "fr.evlevel.android.compagnon.provider",
                    new File(uri.getPath()));
        }
        viewIntent.setDataAndType(uri, download.getType());
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PendingIntent viewPendingIntent = null;
        // The tap action is attached only when some activity can open this MIME type; otherwise
        // the notification has no content intent.
        if (getPackageManager().queryIntentActivities(viewIntent, 0).size() > 0) {
            // Using the download's hashCode as the request code keeps several completion
            // notifications from sharing one PendingIntent.
            viewPendingIntent = PendingIntent.getActivity(getApplicationContext(), download.hashCode(), viewIntent, PendingIntent.FLAG_ONE_SHOT);
        }

        String text = getString(R.string.download_file_notification_success, download.getName());
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.download_file_notification_title))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentIntent(viewPendingIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Same tag scheme as the error notification, with the success id.
        mNotificationManager.notify(download.getId(), R.id.notification_download_success, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started through intents; any bind attempt throws.
        throw new UnsupportedOperationException("Not a bindable service !");
    }
}
