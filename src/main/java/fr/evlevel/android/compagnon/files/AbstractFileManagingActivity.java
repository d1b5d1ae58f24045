/*
 * An abstract activity that gives its subclasses file actions on Evlevel files: download through a
 * service after a storage-permission check, opening through a one-hour share link, streaming to
 * AirMedia receivers, public share links and deletion. Each network step enqueues an
 * EvlevelOsService request with a callback bound to this activity, usually wrapped in showProgress
 * and dismissProgress. A temporary share token created for opening or streaming is kept in
 * mTempFileSharingToken, saved across recreation and deleted once a launched activity returns.
 * Local files are streamed from the phone through a FileServer, and subclasses react through the
 * openFileFallback and onFileRequestCompleted hooks.
 */
package fr.evlevel.android.compagnon.files;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.Analytics;
import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.FileDownloadService;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.utils.FbxLog;
import fr.evlevel.android.compagnon.utils.FileServer;
import fr.evlevel.android.compagnon.utils.ShareProxy;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.ErrorCode;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.FbxConfiguration;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.AirMediaReceiver;
import fr.evlevel.android.fbxosapi.entity.FileTask;
import fr.evlevel.android.fbxosapi.entity.EvlevelFile;
import fr.evlevel.android.fbxosapi.entity.ShareLink;
import fr.evlevel.android.fbxosapi.requestdata.AirMediaData;
import fr.evlevel.android.fbxosapi.requestdata.FileOperationData;
import fr.evlevel.android.fbxosapi.requestdata.ShareLinkData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFileManagingActivity extends AbstractBaseActivity {

    /**
     * File waiting for the storage permission; downloadFile stores it before asking, and the
     * request-code-5 result retries the download with it.
     */
    public EvlevelFile mFileToDownload;
    /**
     * At most one server is referenced; startFileServer stops the previous one before replacing
     * it.
     */
    public FileServer mFileServer;
    public String mCurrentPath;
    /**
     * When true, the six-argument startAirMedia treats mediaUrl as a local URI and swaps it for
     * this phone's server URL.
     */
    public boolean isLocalFile = false;
    /**
     * Token of the last temporary share link; a new link overwrites it, and onActivityResult
     * deletes the link it names and clears it.
     */
    public String mTempFileSharingToken;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a link created before a recreation, such as a rotation while the viewer app is
        // open, can still be deleted when the result comes back.
        outState.putString("tempFileSharingToken", mTempFileSharingToken);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mTempFileSharingToken = savedInstanceState.getString("tempFileSharingToken");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A stopped but not finishing activity, such as one in the background, keeps its server
        // running so a receiver can still stream the local file.
        if (mFileServer != null && isFinishing()) {
            mFileServer.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An activity recreated on rotation is a new instance that cannot reach this server, so
        // it is stopped here and frees its port.
        if (mFileServer != null) {
            mFileServer.stop();
        }
    }

    /**
     * Returns true when the permission is already granted, or on releases before M where it is
     * granted at install; otherwise it asks and returns false, and the answer arrives in
     * onRequestPermissionsResult with the same requestCode.
     */
    public boolean checkStoragePermission(int requestCode) {
        // Check if we have read permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // ask permission
            requestPermissions(new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    requestCode);
            return false;
        }
        // Analytics records access only on the granted path; a denial is recorded in the
        // permission callback.
        Analytics.INSTANCE.setStorageAccess(true);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 5 is the one downloadFile passes, so only the download flow is handled here and
        // other codes go to the parent.
        if (requestCode == 5) {
            // An empty grantResults, as when the request is cancelled, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Analytics.INSTANCE.setStorageAccess(true);
                // Resumes the download stored by downloadFile; the field is not cleared, so it
                // holds the last requested file.
                downloadFile(mFileToDownload);
            } else {
                Analytics.INSTANCE.setStorageAccess(false);
                displayPermissionDeniedMessage(getString(R.string.permissions_denied_popup_storage_message));
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Starts the download service for the given file.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void downloadFile(EvlevelFile file) {
        // Check if we have read permission
        if (!checkStoragePermission(5)) {
            // Remembered so the permission callback can restart this download without the caller.
            mFileToDownload = file;
            return;
        }

        Intent serviceIntent = new Intent(getApplicationContext(), FileDownloadService.class);
        // The action and the extra share the key "evlevelFile", the key the service reads the file
        // under.
        serviceIntent.setAction("evlevelFile");
        serviceIntent.putExtra("evlevelFile", file);
        serviceIntent.putExtra("evlevelUid", Configuration.getInstance(getApplicationContext()).getEvlevelUid());
        // The Evlevel uid goes with the file so the service can tell which box to download from.
        startService(serviceIntent);
    }

    /**
     * Create a temporary shared link and initiate the Intent to open the file.
     */
    public void tryToOpenFile(final EvlevelFile file, final boolean forceChooser) {
        // Test if there is an app for this mime type.
        final Intent openIntent = new Intent(Intent.ACTION_VIEW);
        // This Uri only serves to ask which apps handle the type; the file itself is opened later
        // through the share link URL.
        openIntent.setDataAndType(Uri.parse(Configuration.getInstance(getApplicationContext()).getEvlevel().getApiUrl() + file.name), file.mimetype);
        PackageManager packageManager = getPackageManager();
        // With forceChooser the flag 0 also matches activities without the default category;
        // otherwise only apps that can be started directly count.
        List<ResolveInfo> list = packageManager.queryIntentActivities(openIntent, forceChooser ? 0 : PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            // Create a temporary share link valid for one hour
            long expiration = (System.currentTimeMillis() / 1000) + 3600;
            // Expiration is in Unix seconds: at 5,000,000 ms the link expires at 5,000 + 3600 =
            // 8,600.
            showProgress();
            ShareLinkData shareLinkData = new ShareLinkData(file.path, expiration);
            EvlevelOsService.Factory.getInstance().createShareLink(shareLinkData)
                    .enqueue(this, new FbxCallback<ShareLink>() {
                        @Override
                        public void onFailure(ApiException e) {
                            dismissProgress();
                            // Any API failure goes to the same hook as the no-app case, with the
                            // API exception instead of the generic message.
                            openFileFallback(file, e, forceChooser);
                        }

                        @Override
                        public void onSuccess(ShareLink shareLink) {
                            dismissProgress();
                            // Stored so onActivityResult removes the link once the viewer returns.
                            mTempFileSharingToken = shareLink.token;
                            Uri fileUri = Uri.parse(shareLink.fullurl);
                            openSharedFile(fileUri, file, forceChooser);
                        }
                    });
        } else {
            // There is no app for this mime type
            openFileFallback(file, new Exception(getString(R.string.filesystem_cannot_open_file_error_message)), forceChooser);
        }
    }

    /**
     * Default hook does nothing, so a file that cannot be opened gives no feedback unless a
     * subclass overrides this.
     */
    public void openFileFallback(EvlevelFile file, Exception e, boolean forceChooser) {
        return;
    }

    /**
     * First step of streaming: fetch receivers from the local Evlevel, then let the user pick one.
     */
    public final void startAirMedia(final EvlevelFile file) {
        FbxConfiguration localEvlevel = Configuration.getInstance(getApplicationContext()).getLocalEvlevel();
        // Without a local Evlevel, no receiver can be listed, and the same authentication message
        // is shown.
        if (localEvlevel != null) {
            showProgress();

            EvlevelOsService.Factory.getInstance(localEvlevel).getAirMediaReceivers()
                    .enqueue(this, new FbxCallback<List<AirMediaReceiver>>() {
                        @Override
                        public void onFailure(ApiException e) {
                            dismissProgress();
                            // An auth_required error is rebuilt with the same code name but a
                            // readable message; other errors are shown unchanged.
                            if (e.errorCode == ErrorCode.auth_required) {
                                e = new ApiException(ErrorCode.auth_required.name(), getString(R.string.airmedia_authentication_error_message));
                            }
                            displayError(e);
                        }

                        @Override
                        public void onSuccess(List<AirMediaReceiver> airMediaReceivers) {
                            dismissProgress();
                            // ask to the user
                            askAirMediaReceiver(file, new ArrayList<>(airMediaReceivers));
                        }
                    });
        } else {
            displayError(new Exception(getString(R.string.airmedia_authentication_error_message)));
        }

    }

    /**
     * Keeps receivers able to play the file and asks the user to pick one; a null or empty list
     * and a list with no match both show the same no-receiver error.
     */
    public final void askAirMediaReceiver(final EvlevelFile file, ArrayList<AirMediaReceiver> airMediaReceivers) {
        if (airMediaReceivers != null && airMediaReceivers.size() > 0) {
            // Filter available receivers according to file mimetype we are going to send
            final ArrayList<AirMediaReceiver> filteredList = new ArrayList<AirMediaReceiver>(airMediaReceivers.size());
            for (AirMediaReceiver airMediaReceiver : airMediaReceivers) {
                // && binds tighter than ||: images need the photo capability, video or audio need
                // the video capability, and any other type matches none, so the no-receiver error
                // follows.
                if (file.isImage() && airMediaReceiver.capabilities.photo
                        || (file.isVideo() || file.isAudio()) && airMediaReceiver.capabilities.video) {
                    filteredList.add(airMediaReceiver);
                }
            }
            if (filteredList.size() == 0) {
                displayError(new ApiException("noreceiver", getString(R.string.airmedia_no_receiver_error_message)));
                return;
            }

            // Ask user which AirMedia receiver to stream the file to.
            AlertDialog.Builder builder = new AlertDialog.Builder(AbstractFileManagingActivity.this);
            builder.setTitle(R.string.airmedia_select_receiver_dialog_title)
                    .setAdapter(new ArrayAdapter<AirMediaReceiver>(this, android.R.layout.simple_list_item_1, filteredList), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // which indexes filteredList, the list the adapter was built from.
                            startAirMedia(file, filteredList.get(which));
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
        } else {
            displayError(new ApiException("noreceiver", getString(R.string.airmedia_no_receiver_error_message)));
        }
    }

    /**
     * Audio is also sent with the video media type, the capability the filter checked for it.
     */
    public final void startAirMedia(EvlevelFile media, final AirMediaReceiver airMediaReceiver) {
        // Video and audio are sent through a one-hour share link URL. Images send the Evlevel path
        // as is. Any other type does nothing.
        if (media.isVideo() || media.isAudio()) {
            // Create a temporary share link valid for one hour
            showProgress();
            // Same one-hour expiration in seconds as in tryToOpenFile.
            long expiration = (System.currentTimeMillis() / 1000) + 3600;
            ShareLinkData shareLinkData = new ShareLinkData(media.path, expiration);
            EvlevelOsService.Factory.getInstance().createShareLink(shareLinkData)
                    .enqueue(this, new FbxCallback<ShareLink>() {
                        @Override
                        public void onFailure(ApiException e) {
                            dismissProgress();
                            displayError(e);
                        }

                        @Override
                        public void onSuccess(ShareLink shareLink) {
                            dismissProgress();
                            // Kept so the next onActivityResult deletes the link.
                            mTempFileSharingToken = shareLink.token;
                            startAirMedia(airMediaReceiver, AirMediaData.Action.start, AirMediaData.MediaType.video, shareLink.fullurl);
                        }
                    });
        } else if (media.isImage()) {
            // The path goes unchanged; with isLocalFile set it is served from the phone by the
            // final overload.
            startAirMedia(airMediaReceiver, AirMediaData.Action.start, AirMediaData.MediaType.photo, media.path);
        }

    }

    public void startAirMedia(final AirMediaReceiver airMediaReceiver, final AirMediaData.Action action, final AirMediaData.MediaType mediaType, final String mediaUrl) {
        // Starts playback from position 0.
        startAirMedia(airMediaReceiver, action, mediaType, mediaUrl, 0);
    }

    public final void startAirMedia(final AirMediaReceiver airMediaReceiver, final AirMediaData.Action action, final AirMediaData.MediaType mediaType, final String mediaUrl, final int start) {
        // A protected receiver needs a password first; cancelling the dialog sends nothing.
        if (airMediaReceiver.passwordProtected) {
            final AppCompatEditText input = new AppCompatEditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());
            // Need to enter AirMedia receiver password
            AlertDialog.Builder builder = new AlertDialog.Builder(AbstractFileManagingActivity.this);
            builder.setTitle(R.string.airmedia_password_dialog_title)
                    .setMessage(R.string.airmedia_password_dialog_message)
                    .setView(Utils.makeDialogCustomView(input))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The text is sent as typed, empty included.
                            startAirMedia(airMediaReceiver, input.getText().toString(), action, mediaType, mediaUrl, start);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null).show();
        } else {
            // Send url of the file from the Evlevel
            startAirMedia(airMediaReceiver, null, action, mediaType, mediaUrl, start);
        }
    }

    /**
     * Performs the actual send: null password for open receivers, the typed one otherwise.
     */
    public final void startAirMedia(final AirMediaReceiver airMediaReceiver, String password, final AirMediaData.Action action, AirMediaData.MediaType mediaType, String mediaUrl, int start) {

        if (isLocalFile) {
            // Send url of the file from the phone
            final String ip = Utils.getIPAddress(true);
            startFileServer(mediaUrl);
            mediaUrl = "http://" + ip + ":1337/localfile";
        }
        // Read again here, as the local Evlevel can be null, which shows the authentication
        // message instead.
        FbxConfiguration localEvlevel = Configuration.getInstance(getApplicationContext()).getLocalEvlevel();
        if (localEvlevel != null) {
            AirMediaData airMediaData = new AirMediaData(action, mediaType, mediaUrl, password, start);
            EvlevelOsService.Factory.getInstance(localEvlevel).sendAirMedia(airMediaReceiver.name, airMediaData)
                    .enqueue(this, new FbxCallback<Void>() {

                        @Override
                        public void onFailure(ApiException e) {
                            displayError(e);
                        }

                        // Success needs no action; playback happens on the receiver.
                        @Override
                        public void onSuccess(Void v) {

                        }
                    });
        } else {
            displayError(new Exception(getString(R.string.airmedia_authentication_error_message)));
        }
    }

    /**
     * Stops any running server before creating a new one, so only one holds the port; a start
     * failure is only logged, and the caller still sends the local URL.
     */
    public void startFileServer(String mediaUrl) {
        try {
            String path = Uri.parse(mediaUrl).getPath();
            if (mFileServer != null) {
                mFileServer.stop();
            }
            mFileServer = new FileServer(path);
            mFileServer.start();
            FbxLog.d("HTTPD", "File server started for file " + path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Launched for a result, request code 1, so onActivityResult runs on return and deletes the
     * temporary share link.
     */
    public void openSharedFile(Uri fileUri, EvlevelFile file, boolean forceChooser) {
        // Try to instantiate the intent in order to open the file
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(fileUri, file.mimetype);
        // With forceChooser the user picks the app each time; otherwise Android may reuse a
        // default handler.
        Intent chooserIntent = forceChooser ? Intent.createChooser(openIntent, getResources().getString(R.string.filesystem_menu_open_with)) : openIntent;
        startActivityForResult(chooserIntent, 1);
    }

    /**
     * Asks for confirmation; OK goes through downloadFile and so its permission check.
     */
    public void askDownloadFile(final EvlevelFile file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AbstractFileManagingActivity.this);
        builder.setTitle(file.name)
                .setMessage(R.string.filesystem_ask_dowload_popup_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        downloadFile(file);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs for any request code and any result; the deletion is sent with no callback and the
        // token is cleared at once, whatever the deletion's outcome.
        if (mTempFileSharingToken != null) {
            EvlevelOsService.Factory.getInstance().deleteShareLink(mTempFileSharingToken)
                    .enqueue(this, null);
            mTempFileSharingToken = null;
        }
    }

    /**
     * Creates a shared link of the given file and proposes to share it
     */
    public void createFileSharing(final EvlevelFile file) {
        // Select duration of the share link
        AlertDialog.Builder builder = new AlertDialog.Builder(AbstractFileManagingActivity.this);
        builder.setTitle(R.string.filesystem_sharing_duration_popup_title)
                .setItems(R.array.filesystem_sharing_durations, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int[] durationValues = getResources().getIntArray(R.array.filesystem_sharing_duration_values);
                        int duration = durationValues[which];
                        // For 86400, expiration is now in seconds + 86400; analytics logs 86400 /
                        // 3600 = 24 hours, and integer division logs 1800 as 0.
                        long expiration = (duration > 0) ? (System.currentTimeMillis() / 1000) + duration : 0;
                        ShareLinkData shareLinkData = new ShareLinkData(file.path, expiration);
                        Analytics.INSTANCE.logFileSharing(duration / 3600);
                        EvlevelOsService.Factory.getInstance().createShareLink(shareLinkData)
                                .enqueue(AbstractFileManagingActivity.this, new FbxCallback<ShareLink>() {
                                    @Override
                                    public void onFailure(ApiException e) {
                                        displayError(e);
                                    }

                                    @Override
                                    public void onSuccess(ShareLink shareLink) {
                                        PackageManager pm = getPackageManager();
                                        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(shareLink.fullurl));
                                        // Tells receiving apps whether the link points to a
                                        // folder.
                                        shareIntent.putExtra("isFolder", file.type == EvlevelFile.Type.dir);
                                        shareIntent.setType(file.mimetype);
                                        final Intent chooserIntent = Intent.createChooser(shareIntent, getString(R.string.filesystem_share_chooser_title));

                                        // An extra chooser entry, labelled with the app icon,
                                        // sends the bare URL through ShareProxy instead of a
                                        // stream extra.
                                        final Intent sendUrlIntent = new Intent(getApplicationContext(), ShareProxy.class);
                                        sendUrlIntent.putExtra("url", shareLink.fullurl);
                                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{
                                                new LabeledIntent(sendUrlIntent, getPackageName(), R.string.filesystem_share_send_url_intent_label, R.mipmap.ic_launcher)
                                        });
                                        startActivity(chooserIntent);
                                    }
                                });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }


    /**
     * Request the deletion of the given file.
     */
    public void deleteFile(final EvlevelFile file) {
        // Folder or file wording is put into the confirmation message.
        final String fileTypeName = getString(file.type == EvlevelFile.Type.dir ? R.string.filesystem_folder : R.string.filesystem_file);
        AlertDialog.Builder builder = new AlertDialog.Builder(AbstractFileManagingActivity.this);
        builder.setTitle(file.name)
                .setMessage(getString(R.string.filesystem_remove_file_popup_message, fileTypeName))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FileOperationData.Remove removeFileData = new FileOperationData.Remove(file.path);
                        // The result goes to the shared file-operation listener, which toasts,
                        // tracks the task and calls the hook.
                        EvlevelOsService.Factory.getInstance().deleteFiles(removeFileData)
                                .enqueue(AbstractFileManagingActivity.this, mFileOperationRequestListener);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Callback for file operation action.
     */
    public FbxCallback<FileTask> mFileOperationRequestListener = new FbxCallback<FileTask>() {
        @Override
        public void onFailure(ApiException e) {
            displayError(e);
        }

        @Override
        public void onSuccess(FileTask fileTask) {
            if (fileTask != null && fileTask.error == FileTask.Error.none
                    && (fileTask.nfilesDone != fileTask.nfiles || fileTask.nfiles == 0)) {
                String confirmationMessage = null;
                switch (fileTask.type) {
                    case rm:
                        confirmationMessage = getResources().getQuantityString(R.plurals.filesystem_delete_file_confirmation_toast, fileTask.nfiles, fileTask.nfiles);
                        break;
                    case archive:
                        confirmationMessage = getResources().getQuantityString(R.plurals.filesystem_archive_file_confirmation_toast, fileTask.nfiles, fileTask.nfiles);
                        break;
                    case extract:
                        confirmationMessage = getString(R.string.filesystem_extract_file_confirmation_toast);
                        break;
                    case cp:
                        // Copies count both parts: nfiles 2 and nfilesDone 1 give a plural for 3.
                        confirmationMessage = getResources().getQuantityString(R.plurals.filesystem_copy_file_confirmation_toast, fileTask.nfiles + fileTask.nfilesDone, fileTask.nfiles + fileTask.nfilesDone);
                        break;
                    case mv:
                        confirmationMessage = getResources().getQuantityString(R.plurals.filesystem_move_file_confirmation_toast, fileTask.nfiles, fileTask.nfiles);
                        break;
                }
                // A type with no case leaves the message null: no toast, but the task is still
                // tracked.
                if (confirmationMessage != null) {
                    Toast.makeText(getApplicationContext(), confirmationMessage, Toast.LENGTH_SHORT).show();
                }
                // The task has been successfully created, track it
                Intent intent = new Intent(getApplicationContext(), FileOperationsService.class);
                // The tracking service gets the task id to follow its progress.
                intent.setAction("fr.evlevel.android.compagnon.files.FileOperationsService.ACTION_TRACK_TASK");
                intent.putExtra("task_id", fileTask.id);
                startService(intent);

                onFileRequestCompleted(true);
            } else {
                // Failed to start task
                onFileRequestCompleted(false);
            }
        }
    };

    /**
     * Empty hook called with the outcome of each file-operation request; subclasses override it to
     * refresh their view.
     */
    public void onFileRequestCompleted(boolean success) {
    }
}
