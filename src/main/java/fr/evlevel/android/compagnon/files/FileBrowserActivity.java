/*
 * Drives a remote file browser: it lists directories through the OS service, shows disk partitions
 * at the root and a file list fragment for each folder, and runs file actions such as copy, move,
 * delete, rename, archive, extract, upload and media playback. Navigation goes through
 * startListFilesRequest, which swaps fragments, pushes back stack entries and fetches the listing,
 * while onPathDisplayed updates the title, the breadcrumb root and any pending refresh. Paths are
 * kept Base64-encoded in mCurrentPath, which every file operation uses as its target folder. A
 * process-wide Clipboard holds copied or cut paths between folders, and RefreshHandler serialises
 * reloads that come from menu actions, finished tasks, uploads and failed requests.
 */
package fr.evlevel.android.compagnon.files;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fr.evlevel.android.compagnon.Analytics;
import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.UploadService;
import fr.evlevel.android.compagnon.media.ImageViewerActivity;
import fr.evlevel.android.compagnon.media.MusicPlayerActivity;
import fr.evlevel.android.compagnon.media.MusicPlayerService;
import fr.evlevel.android.compagnon.ui.CustomBreadCrumbs;
import fr.evlevel.android.compagnon.utils.FbxLog;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCall;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.DiskPartition;
import fr.evlevel.android.fbxosapi.entity.FileTask;
import fr.evlevel.android.fbxosapi.entity.EvlevelFile;
import fr.evlevel.android.fbxosapi.requestdata.FileOperationData;
import fr.evlevel.android.fbxosapi.utils.DocumentUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FileBrowserActivity extends AbstractFileManagingActivity implements FileListFragment.FileListListener,
        DiskPartitionsFragment.DiskPartitionListListener {

    /**
     * Posts reload and breadcrumb-scroll messages; pending reloads are dropped whenever the
     * progress dialog is dismissed or cancelled.
     */
    public Handler mRefreshHandler;
    /**
     * Shared singleton, so paths copied in one folder or one instance of this screen are still
     * there when pasting elsewhere.
     */
    public Clipboard mClipboard;
    /**
     * Title of the root fragment, saved and restored so the breadcrumb's first crumb survives
     * recreation.
     */
    public String mRootTitle;
    /**
     * Set when a fragment is shown again from the back stack or after a restart, and consumed by
     * onPathDisplayed, which then reloads the listing once.
     */
    public boolean mNeedRefresh;

    /**
     * Registered for two actions in onStart; a single unregisterReceiver call in onStop removes
     * both.
     */
    public BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                // A finished server-side task may have changed any folder, so the current listing
                // is always reloaded.
                case "fr.evlevel.android.compagnon.files.FileOperationsService.BROADCAST_TASK_FINISHED":
                    mRefreshHandler.sendEmptyMessage(RefreshHandler.MSG_REFRESH);
                    break;
                case "fr.evlevel.android.compagnon.UPLOAD_COMPLETE":
                    // Upload intents carry the encoded destination path set in onActivityResult,
                    // so only an upload into the folder on screen triggers a reload.
                    if (mCurrentPath != null && mCurrentPath.equals(intent.getStringExtra("encodedDestinationPath"))) {
                        mRefreshHandler.sendEmptyMessage(RefreshHandler.MSG_REFRESH);
                    }
                    break;
            }
        }
    };

    /**
     * Callbacks are empty; binding with BIND_AUTO_CREATE in onStart only keeps the file operations
     * service created while this activity is started.
     */
    public ServiceConnection mFileOperationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public FileBrowserActivity() {
        // The handler is built here, on the thread that creates the activity, so its messages are
        // handled on that thread's looper.
        mRefreshHandler = new RefreshHandler(this);
        mClipboard = Clipboard.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        if (savedInstanceState != null) {
            // The restored path lets onStart mark a refresh instead of reopening the root.
            mCurrentPath = savedInstanceState.getString("currentPath");
        }

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is assumed non-null here; the breadcrumb custom view below depends
        // on it.
        actionBar.setDisplayHomeAsUpEnabled(true); // show back button

        this.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // scroll breadcrumb view to its right end when changing directory
                mRefreshHandler.sendEmptyMessage(RefreshHandler.MSG_BACK_STACK_CHANGED);
            }
        });

        // The breadcrumb view replaces the title; its items are inflated with the action bar's
        // themed context so they match the bar.
        CustomBreadCrumbs pathHeaderView = new CustomBreadCrumbs(
                actionBar.getThemedContext(),
                R.layout.view_breacrumb_item
        );
        pathHeaderView.setActivity(this);
        pathHeaderView.setOnBreadCrumbClickListener(new CustomBreadCrumbs.OnBreadCrumbClickListener() {
            @Override
            public boolean onBreadCrumbClick(FragmentManager.BackStackEntry successfullyRemovedState, int index) {
                // Returning false leaves the pop to the breadcrumb view; the flag makes the
                // restored fragment reload in onPathDisplayed.
                mNeedRefresh = true;
                return false;
            }
        });

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(pathHeaderView);
        // The custom view is already in place here, which setBreadCrumbsTitle needs to find it.
        if (savedInstanceState != null) {
            mRootTitle = savedInstanceState.getString("rootTitle");
            setBreadCrumbsTitle();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A root path passed by the caller wins; removing the extra keeps a later onStart from
        // navigating there again and resetting the user's position.
        if (getIntent().hasExtra("rootPath")) {
            startListFilesRequest(getIntent().getStringExtra("rootPath"));
            getIntent().removeExtra("rootPath"); // consume the root path
        } else if (mCurrentPath == null) {
            // An empty path shows the disk partitions list.
            startListFilesRequest("");
        } else {
            // Returning to a folder already shown: the fragment is kept and only reloaded when
            // onPathDisplayed runs.
            mNeedRefresh = true;
        }
        IntentFilter filter = new IntentFilter("fr.evlevel.android.compagnon.files.FileOperationsService.BROADCAST_TASK_FINISHED");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mRefreshReceiver, filter);
        filter = new IntentFilter("fr.evlevel.android.compagnon.UPLOAD_COMPLETE");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mRefreshReceiver, filter);
        // Bound on every start and unbound in onStop, so each bind is paired with one unbind.
        bindService(
                new Intent(getApplicationContext(), FileOperationsService.class),
                mFileOperationServiceConnection,
                Context.BIND_AUTO_CREATE
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.INSTANCE.setCurrentScreen(this, Analytics.Screen.Evlevel_FileBrowser);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Also drops queued reload messages, so no listing request starts while the activity is
        // stopped.
        dismissProgress();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mRefreshReceiver);
        unbindService(mFileOperationServiceConnection);
    }

    @Override
    public void onFileRequestCompleted(boolean isSuccess) {
        // A failed request reloads the current folder to show its actual state; success leaves the
        // list as the listener already has it.
        if (!isSuccess) {
            mRefreshHandler.sendEmptyMessage(RefreshHandler.MSG_REFRESH);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        FragmentManager fm = getSupportFragmentManager();
        // Pops every entry back to the first one inclusive, leaving the root fragment; an empty
        // back stack is left as is.
        if (fm.getBackStackEntryCount() > 0) {
            // pop backstack to show root fragment
            fm.popBackStack(
                    fm.getBackStackEntryAt(0).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
            );
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Resources res = getResources();
        FbxLog.d("TEST", "item selected " + res.getResourceName(item.getItemId()));
        switch (item.getItemId()) {
            case R.id.menu_item_file_list_overflow_create_directory:
                createDirectory();
                break;
            case R.id.menu_item_file_list_overflow_paste:
                // Paste dispatches on the type of the last clipboard entry: copies keep the
                // sources, moves remove them.
                switch (mClipboard.operationType) {
                    case COPY:
                        copyFiles();
                        break;
                    case MOVE:
                        moveFiles();
                        break;
                }
                break;
            case R.id.menu_item_file_list_overflow_refresh:
                mRefreshHandler.sendEmptyMessage(RefreshHandler.MSG_REFRESH);
                break;
            case R.id.menu_item_file_list_overflow_filesystem_tasks:
                startActivity(new Intent(getApplicationContext(), FilesystemTasksActivity.class));
                break;
            case R.id.menu_item_file_list_overflow_sharelinks:
                startActivity(new Intent(getApplicationContext(), ShareLinksActivity.class));
                break;
            case R.id.menu_item_file_list_overflow_upload:
                // Request code 2 is matched in onRequestPermissionsResult, which opens the chooser
                // once the permission is granted.
                if (checkStoragePermission(2)) {
                    startFileChooser();
                }
                break;
            case android.R.id.home:
                // Home pops to the root fragment; only when already at the root does it fall back
                // to the default behaviour.
                if (!popToRoot()) {
                    return super.onOptionsItemSelected(item);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final void startFileChooser() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("*/*");
        // Request code 1255 is matched in onActivityResult, which turns the picked documents into
        // an upload.
        startActivityForResult(intent, 1255);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty grant array means the request was interrupted and is handled as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startFileChooser();
                } else {
                    displayPermissionDeniedMessage(getString(R.string.permissions_denied_popup_storage_message));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1255:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Intent uploadIntent = new Intent(getApplicationContext(), UploadService.class);
                    uploadIntent.putExtra("evlevelUid", Configuration.getInstance(getApplicationContext()).getEvlevelUid());
                    ArrayList<Uri> fileUris = new ArrayList<>();
                    ClipData clipData = data.getClipData();
                    // Multiple picks arrive as ClipData and a single pick as getData; documents
                    // whose info DocumentUtils cannot read are skipped in both cases.
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            if (DocumentUtils.getFileInfo(getApplicationContext(), item.getUri()) != null) {
                                fileUris.add(item.getUri());
                            }
                        }
                    } else if (data.getData() != null) {
                        if (DocumentUtils.getFileInfo(getApplicationContext(), data.getData()) != null) {
                            fileUris.add(data.getData());
                        }
                    }
                    // If every pick was skipped the user gets an error dialog and no upload
                    // service is started.
                    if (fileUris.size() == 0) {
                        new AlertDialog.Builder(this)
                                .setMessage(R.string.uploads_intent_error_message)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    } else {
                        uploadIntent.putParcelableArrayListExtra("fileUris", fileUris);
                        // The same encoded path comes back in the upload complete broadcast, where
                        // the receiver compares it with mCurrentPath.
                        uploadIntent.putExtra("encodedDestinationPath", mCurrentPath);
                        startService(uploadIntent);
                        Toast.makeText(getApplicationContext(), R.string.upload_confirmation_toast, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Pops the whole back stack to show the root fragment
     *
     * @return true if the back stack was popped, false if it was empty
     */
    public final boolean popToRoot() {
        boolean popped = false;
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            int firstEntryId = fm.getBackStackEntryAt(0).getId();
            fm.popBackStack(firstEntryId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            popped = true;
        }
        return popped;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the reads in onCreate.
        outState.putString("currentPath", mCurrentPath);
        outState.putString("rootTitle", mRootTitle);
    }

    @Override
    public void openFileFallback(EvlevelFile file, Exception exc, boolean forceChooser) {
        // With forceChooser set, only the error is shown. Otherwise the user is offered a
        // download of the file.
        if (forceChooser) {
            displayError(exc);
        } else {
            askDownloadFile(file);
        }
    }

    @Override
    public void showProgress() {
        super.showProgress();
        // Cancelling the dialog also cancels the reloads queued behind it.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel pending refreshes
                mRefreshHandler.removeMessages(RefreshHandler.MSG_REFRESH);
            }
        });
    }

    @Override
    public void dismissProgress() {
        super.dismissProgress();
        // cancel pending refreshes
        mRefreshHandler.removeMessages(RefreshHandler.MSG_REFRESH);
    }

    @Override
    public void onBackPressed() {
        // The fragment shown after the pop is reloaded once onPathDisplayed runs.
        mNeedRefresh = true;
        super.onBackPressed();
    }

    public final void startListFilesRequest(String path) {
        startListFilesRequest(path, null);
    }

    @SuppressWarnings("ConstantConditions")
    public final void startListFilesRequest(final EvlevelFile file) {
        // The folder name becomes the breadcrumb title of the new back stack entry.
        startListFilesRequest(file.path, file.name);
    }

    public final void startListFilesRequest(final String path, String folderName) {
        // An empty or null path always builds a new partitions fragment, passing along any initial
        // items given to the activity, and makes no listing request.
        if (TextUtils.isEmpty(path)) {
            Fragment f = new DiskPartitionsFragment();
            Bundle extras = new Bundle();
            extras.putParcelableArrayList(
                    "initial_items",
                    getIntent().getParcelableArrayListExtra("initial_items")
            );
            f.setArguments(extras);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, f)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
            return;
        }

        Fragment destinationFragment = null;

        // A new path gets a new list fragment; the same path reuses the fragment on screen and
        // only refreshes its data.
        if (!path.equals(mCurrentPath)) {
            FragmentTransaction fragmentTransaction = this
                    .getSupportFragmentManager()
                    .beginTransaction();
            FbxLog.d("FileBrowser", "current path : " + mCurrentPath);
            if (mCurrentPath != null) {
                // add current path to back stack unless it's a disk partitions fragment
                fragmentTransaction.addToBackStack(path);
            }
            destinationFragment = new FileListFragment();
            fragmentTransaction
                    .replace(R.id.fragment_container, destinationFragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .setBreadCrumbTitle(folderName)
                    .commit();
        }

        // The listing below already fetches fresh data, so a pending refresh would be redundant.
        mNeedRefresh = false;

        final Fragment createdFragment = destinationFragment;

        EvlevelOsService.Factory
                .getInstance()
                .listFiles(path)
                .enqueue(this, new FbxCallback<List<EvlevelFile>>() {
                    @Override
                    public void onSuccess(List<EvlevelFile> evlevelFiles) {
                        // mCurrentPath changes only once the listing succeeds, so a failed request
                        // leaves it on the previous folder.
                        mCurrentPath = path;
                        Fragment fragment = createdFragment;
                        // For a refresh of the same path, the list goes to whatever list fragment
                        // is currently in the container; if another fragment is there the data is
                        // dropped.
                        if (createdFragment == null) {
                            Fragment f = FileBrowserActivity.this.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                            if (f != null && f instanceof FileListFragment) {
                                fragment = f;
                            }
                        }
                        if (fragment != null && fragment instanceof FileListFragment) {
                            ((FileListFragment) fragment).setFileList(mCurrentPath, new ArrayList<>(evlevelFiles));
                        }
                    }

                    @Override
                    public void onFailure(ApiException e) {
                        // The second argument is passed through to displayError; its effect is
                        // defined there.
                        displayError(e, true);
                    }
                });

    }


    @Override
    public void onDiskPartitionSelected(DiskPartition diskPartition) {
        startListFilesRequest(diskPartition.path, diskPartition.label);
    }

    @Override
    public void onFileSelected(EvlevelFile file, ArrayList<EvlevelFile> fileList) {
        // Order matters: folders are opened before any type checks, and archives are offered for
        // extraction before being tested as media.
        if (file.type == EvlevelFile.Type.dir) {
            startListFilesRequest(file);
        } else if (file.isArchive()) {
            extractFile(file);
        } else if (file.isImage()) {
            openImage(file, fileList);
        } else if (file.isVideo()) {
            openVideo(file, fileList);
        } else if (file.isAudio()) {
            openAudio(file, fileList);
        } else {
            tryToOpenFile(file, false);
        }
    }

    @Override
    public void onPathDisplayed(String path) {
        FbxLog.d("FS", "PATH DISPLAYED " + path);
        // The fragment reports its path here, which also keeps mCurrentPath in step after a back
        // stack pop.
        mCurrentPath = path;
        supportInvalidateOptionsMenu();
        if (!TextUtils.isEmpty(path)) {
            // Paths are Base64 text: for an encoded "/Disk/Photos" the split gives "", "Disk" and
            // "Photos", so the title is "Photos".
            String decodedPath = new String(Base64.decode(path.getBytes(), Base64.NO_WRAP));
            String[] pathParts = TextUtils.split(decodedPath, "/");
            if (pathParts.length > 0) {
                setTitle(pathParts[pathParts.length - 1]);
            }
        } else {
            setTitle(R.string.title_activity_file_browser);
        }
        FragmentManager fm = getSupportFragmentManager();
        // Only with an empty back stack is this the root, so its title becomes the breadcrumb's
        // first crumb.
        if (fm.getBackStackEntryCount() == 0) {
            mRootTitle = getTitle().toString();
            setBreadCrumbsTitle();
        }
        // The flag is cleared before the message is sent so the reload's own onPathDisplayed call
        // does not trigger another one.
        if (mNeedRefresh) {
            mNeedRefresh = false;
            mRefreshHandler.sendEmptyMessage(RefreshHandler.MSG_REFRESH);
        }
    }

    public final void setBreadCrumbsTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The cast assumes the custom view set in onCreate; a missing view is skipped.
            CustomBreadCrumbs breadcrumbs = (CustomBreadCrumbs) actionBar.getCustomView();
            if (breadcrumbs != null) {
                breadcrumbs.setParentTitle(mRootTitle, mRootTitle, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popToRoot();
                    }
                });
            }
        }
    }

    @Override
    public boolean onFileActionSelected(final EvlevelFile file, MenuItem item) {
        // Checked before the switch even for actions that ignore it, such as copy or share.
        boolean hasRecord = checkRecord(file);

        switch (item.getItemId()) {
            case R.id.menu_item_file_list_file_open_download:
                tryToOpenFile(file, true);
                break;
            case R.id.menu_item_file_list_file_download:
                downloadFile(file);
                break;
            case R.id.menu_item_file_list_allfiletypes_share:
                createFileSharing(file);
                break;
            case R.id.menu_item_file_list_allfiletypes_cast:
                startAirMedia(file);
                break;
            case R.id.menu_item_file_list_allfiletypes_copy:
                // A copy replaces any earlier selection rather than adding to it.
                mClipboard.files.clear();
                addToClipboard(file, Clipboard.OperationType.COPY);
                break;
            case R.id.menu_item_file_list_allfiletypes_cut:
                // Cut, delete and rename of a file tied to a recording need the user to confirm in
                // a warning dialog, which then runs the same action.
                if (!hasRecord) {
                    mClipboard.files.clear();
                    addToClipboard(file, Clipboard.OperationType.MOVE);
                } else {
                    warnRecordAction(
                            file.name,
                            R.string.filesystem_operation_forbidden_cause_record_single,
                            new Runnable() {
                                @Override
                                public void run() {
                                    mClipboard.files.clear();
                                    addToClipboard(file, Clipboard.OperationType.MOVE);
                                }
                            }
                    );
                }
                break;
            case R.id.menu_item_file_list_allfiletypes_delete:
                if (!hasRecord) {
                    deleteFile(file);
                } else {
                    warnRecordAction(
                            file.name,
                            R.string.filesystem_operation_forbidden_cause_record_single,
                            new Runnable() {
                                @Override
                                public void run() {
                                    deleteFile(file);
                                }
                            }
                    );
                }
                break;
            case R.id.menu_item_file_list_allfiletypes_rename:
                if (!hasRecord) {
                    renameFile(file);
                } else {
                    warnRecordAction(
                            file.name,
                            R.string.filesystem_operation_forbidden_cause_record_single,
                            new Runnable() {
                                @Override
                                public void run() {
                                    renameFile(file);
                                }
                            }
                    );
                }
                break;
            case R.id.menu_item_file_list_allfiletypes_archive:
                ArrayList<EvlevelFile> files = new ArrayList<>();
                files.add(file);
                createArchive(files);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Resolves the displayed name from a string resource, used when several files are affected.
     */
    public final void warnRecordAction(
            @StringRes int filenameResId, @StringRes int recordCause, final Runnable callback
    ) {
        warnRecordAction(getString(filenameResId), recordCause, callback);
    }

    public final void warnRecordAction(String filename, @StringRes int recordCause, final Runnable callback) {
        // The message is formatted from the file name and the resolved cause string.
        String message = getString(
                R.string.filesystem_operation_forbidden_popup_message,
                filename,
                getString(recordCause)
        );
        new AlertDialog.Builder(this)
                .setTitle(R.string.filesystem_operation_forbidden_popup_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The action runs only on OK; Cancel just closes the dialog.
                        callback.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Two suffixes are tested in turn; a name ending in ".m2ts.idx" does not end in ".m2ts", so at
     * most one branch applies. For a file "Show.m2ts" the code looks for "Show.idx" or
     * "Show.m2ts.idx" among the listed files.
     */
    public final boolean checkRecord(@NonNull EvlevelFile evlevelFile) {
        // Actions on .m2ts file: we check if there's any associated .idx file
        //  - DEMO_.m2ts => DEMO_.idx
        //  - mafreebox_2017.06.26_17.19.m2ts => mafreebox_2017.06.26_17.19.m2ts.idx
        if (evlevelFile.name.endsWith(".m2ts")) {
            String targetFilename = evlevelFile.name.substring(0, evlevelFile.name.lastIndexOf(".m2ts"));
            // Only files in the folder currently displayed are searched, through fileExists.
            return fileExists(targetFilename + ".idx")
                    || fileExists(targetFilename + ".m2ts.idx");
        }

        // Actions on .m2ts.idx file: we check if the associated .m2ts file exists
        //  - mafreebox_2017.06.26_17.19.m2ts.idx => mafreebox_2017.06.26_17.19.m2ts
        if (evlevelFile.name.endsWith(".m2ts.idx")) {
            String targetFilename = evlevelFile.name.substring(0, evlevelFile.name.lastIndexOf(".m2ts.idx"));
            return fileExists(targetFilename + ".m2ts");
        }

        return false;
    }

    /**
     * Returns false whenever the container holds anything other than a file list, for example the
     * partitions list.
     */
    public final boolean fileExists(String filename) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (f instanceof FileListFragment) {
            FileListFragment fileListFragment = (FileListFragment) f;
            // A linear scan with an exact, case-sensitive name match. Every list item is expected
            // to be a EvlevelFile.
            for (int i = 0; i < fileListFragment.getListView().getCount(); i++) {
                EvlevelFile item = (EvlevelFile) fileListFragment.getListView().getItemAtPosition(i);
                if (item.name.equals(filename)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onFileActionSelected(final ArrayList<EvlevelFile> files, MenuItem item) {
        boolean hasRecord = false;
        for (int i = 0; i < files.size(); i++) {
            // The loop stops at the first file tied to a recording; one such file is enough to
            // require the warning for the whole selection.
            if (hasRecord = checkRecord(files.get(i))) {
                break;
            }
        }

        switch (item.getItemId()) {
            case R.id.menu_item_file_list_allfiletypes_copy:
                // The multiple-file menu offers only copy, cut, delete and archive; any other item
                // returns false so the caller can handle it.
                mClipboard.files.clear();
                addToClipboard(files, Clipboard.OperationType.COPY);
                break;
            case R.id.menu_item_file_list_allfiletypes_cut:
                if (!hasRecord) {
                    mClipboard.files.clear();
                    addToClipboard(files, Clipboard.OperationType.MOVE);
                } else {
                    warnRecordAction(
                            R.string.filesystem_operation_forbidden_obj_multiple,
                            R.string.filesystem_operation_forbidden_cause_record_multiple,
                            new Runnable() {
                                @Override
                                public void run() {
                                    mClipboard.files.clear();
                                    addToClipboard(files, Clipboard.OperationType.MOVE);
                                }
                            }
                    );
                }
                break;
            case R.id.menu_item_file_list_allfiletypes_delete:
                if (!hasRecord) {
                    deleteFiles(files);
                } else {
                    warnRecordAction(
                            R.string.filesystem_operation_forbidden_obj_multiple,
                            R.string.filesystem_operation_forbidden_cause_record_multiple,
                            new Runnable() {
                                @Override
                                public void run() {
                                    deleteFiles(files);
                                }
                            }
                    );
                }
                break;
            case R.id.menu_item_file_list_allfiletypes_archive:
                createArchive(files);
                break;
            default:
                return false;
        }
        return true;
    }

    public final void deleteFiles(final ArrayList<EvlevelFile> files) {
        // Paths are captured in a final list for the OK handler, while names only build the
        // message: a count followed by one name per line.
        final ArrayList<String> paths = new ArrayList<>(files.size());
        ArrayList<String> names = new ArrayList<>(files.size());
        for (EvlevelFile file : files) {
            paths.add(file.path);
            names.add(file.name);
        }
        String message = getString(
                R.string.filesystem_multi_delete_confirmation_popup_message,
                paths.size()
        );
        message += "\n\n" + TextUtils.join("\n", names);
        new AlertDialog.Builder(this)
                .setTitle(R.string.filesystem_multi_delete_confirmation_popup_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FileOperationData.Remove data = new FileOperationData.Remove(paths);
                        FbxCall<FileTask> call = EvlevelOsService.Factory.getInstance().deleteFiles(data);
                        // The shared file operation listener handles the result of the server
                        // task.
                        call.enqueue(FileBrowserActivity.this, mFileOperationRequestListener);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public final void extractFile(final EvlevelFile file) {
        new AlertDialog.Builder(this)
                .setTitle(file.name)
                .setMessage(R.string.filesystem_extract_file_popup_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The archive is extracted into the folder currently displayed.
                        FileOperationData.Extract data = new FileOperationData.Extract(file.path, mCurrentPath);
                        FbxCall<FileTask> call = EvlevelOsService.Factory.getInstance().extractArchive(data);
                        call.enqueue(FileBrowserActivity.this, mFileOperationRequestListener);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public final void createDirectory() {
        final AppCompatEditText input = new AppCompatEditText(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.filesystem_new_folder_popup_title)
                .setMessage(R.string.filesystem_new_folder_popup_message)
                .setView(Utils.makeDialogCustomView(input))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FileOperationData.CreateDirectory data =
                                new FileOperationData.CreateDirectory(mCurrentPath, input.getText().toString());
                        EvlevelOsService.Factory.getInstance().createDirectory(data)
                                .enqueue(FileBrowserActivity.this, new FbxCallback<String>() {
                                    @Override
                                    public void onSuccess(String response) {
                                        mRefreshHandler.sendEmptyMessage(RefreshHandler.MSG_REFRESH);
                                    }

                                    @Override
                                    public void onFailure(ApiException e) {
                                        displayError(e);
                                    }
                                });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public final void createArchive(final ArrayList<EvlevelFile> files) {
        final AppCompatEditText input = new AppCompatEditText(this);
        // A single file gets a default name: "report.pdf" becomes "report.pdf.zip"; several files
        // start with an empty field.
        if (files.size() == 1) {
            input.setText(files.get(0).name + ".zip");
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.filesystem_new_archive_popup_title)
                .setMessage(R.string.filesystem_new_archive_popup_message)
                .setView(Utils.makeDialogCustomView(input))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The destination is built in decoded form and re-encoded: decoded
                        // "/Disk/Docs" plus "a.zip" gives "/Disk/Docs/a.zip", then Base64 without
                        // line breaks, matching the encoding the path had.
                        String decodedPath = new String(Base64.decode(mCurrentPath.getBytes(), Base64.NO_WRAP));
                        String destinationPath = decodedPath + "/" + input.getText();
                        String encodedDestinationPath = Base64.encodeToString(destinationPath.getBytes(), Base64.NO_WRAP);
                        ArrayList<String> paths = new ArrayList<>(files.size());
                        for (EvlevelFile f : files) {
                            paths.add(f.path);
                        }
                        FileOperationData.Archive data = new FileOperationData.Archive(paths, encodedDestinationPath);
                        FbxCall<FileTask> call = EvlevelOsService.Factory.getInstance().archiveFiles(data);
                        call.enqueue(FileBrowserActivity.this, mFileOperationRequestListener);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public final void renameFile(final EvlevelFile file) {
        // The message names the item as a folder or a file depending on its type.
        String fileTypeName = getString(
                file.type == EvlevelFile.Type.dir
                        ? R.string.filesystem_folder
                        : R.string.filesystem_file
        );
        final AppCompatEditText input = new AppCompatEditText(this);
        input.setText(file.name);
        // The whole name is preselected so typing replaces it at once.
        input.setSelection(0, file.name.length());
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(file.name)
                .setMessage(getString(R.string.filesystem_rename_popup_message, fileTypeName))
                .setView(Utils.makeDialogCustomView(input))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        FileOperationData.Rename data = new FileOperationData.Rename(file.path, input.getText().toString());
                        EvlevelOsService.Factory.getInstance().renameFile(data)
                                .enqueue(FileBrowserActivity.this, new FbxCallback<String>() {
                                    @Override
                                    public void onSuccess(String response) {
                                        mRefreshHandler.sendEmptyMessage(RefreshHandler.MSG_REFRESH);
                                    }

                                    @Override
                                    public void onFailure(ApiException e) {
                                        displayError(e);
                                    }
                                });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The keyboard is requested only after the dialog is shown and the field has taken focus.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (input.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        dialog.show();
    }

    /**
     * Only paths are stored. Switching between copy and move empties the clipboard first, so it
     * never mixes the two; adding the same type appends.
     */
    public final void addToClipboard(ArrayList<EvlevelFile> files, Clipboard.OperationType operationType) {
        ArrayList<String> paths = new ArrayList<>(files.size());
        for (EvlevelFile file : files) {
            paths.add(file.path);
        }

        if (mClipboard.operationType != operationType) {
            mClipboard.files.clear();
        }
        mClipboard.files.addAll(paths);
        mClipboard.operationType = operationType;
        // Rebuilds the options menu so it reflects the new clipboard contents.
        supportInvalidateOptionsMenu();
        Toast.makeText(this, R.string.filesystem_clipboard_confirmation_toast, Toast.LENGTH_SHORT).show();
    }

    public final void addToClipboard(EvlevelFile file, Clipboard.OperationType operationType) {
        ArrayList<EvlevelFile> files = new ArrayList<>(1);
        files.add(file);
        addToClipboard(files, operationType);
    }

    public final void copyFiles() {
        // Conflicts use the "both" mode; files go from the clipboard into the folder on screen.
        FileOperationData.Copy data =
                new FileOperationData.Copy(
                        mClipboard.files,
                        mCurrentPath,
                        FileOperationData.Copy.ConflictMode.both
                );
        EvlevelOsService.Factory.getInstance()
                .copyFiles(data)
                .enqueue(this, mFileOperationRequestListener);
        // The clipboard is emptied as soon as the request is queued, without waiting for its
        // result; the operation type is kept.
        mClipboard.files.clear();
        supportInvalidateOptionsMenu();
    }

    public final void moveFiles() {
        FileOperationData.Move data =
                new FileOperationData.Move(
                        mClipboard.files,
                        mCurrentPath,
                        FileOperationData.Copy.ConflictMode.both
                );
        EvlevelOsService.Factory.getInstance()
                .moveFiles(data)
                .enqueue(this, mFileOperationRequestListener);
        mClipboard.files.clear();
        supportInvalidateOptionsMenu();
    }

    public final void openImage(EvlevelFile file, ArrayList<EvlevelFile> files) {
        // The index refers to the image-only sublist, so the viewer can locate the file among the
        // folder's images; indexOf yields -1 if the file is not in that list.
        ArrayList<EvlevelFile> imageFiles = new ArrayList<>(files.size());
        for (EvlevelFile f : files) {
            if (f.isImage()) {
                imageFiles.add(f);
            }
        }
        Intent viewerIntent = new Intent(getApplicationContext(), ImageViewerActivity.class);
        viewerIntent.putExtra("index", imageFiles.indexOf(file));
        viewerIntent.putExtra("folderPath", mCurrentPath);
        startActivity(viewerIntent);
    }

    public final void openVideo(EvlevelFile file, ArrayList<EvlevelFile> files) {
        // Videos go through the generic open path; the sibling list is not used.
        tryToOpenFile(file, false);
    }

    public final void openAudio(EvlevelFile file, ArrayList<EvlevelFile> files) {
        ArrayList<EvlevelFile> audioFiles = new ArrayList<>(files.size());
        for (EvlevelFile f : files) {
            if (f.isAudio()) {
                audioFiles.add(f);
            }
        }
        // The player screen gets only the folder path, while the service gets the audio-only
        // playlist and the position of the chosen track in it.
        int playlistIndex = audioFiles.indexOf(file);
        Intent intent = new Intent(getApplicationContext(), MusicPlayerActivity.class);
        intent.putExtra("folderPath", mCurrentPath);
        startActivity(intent);
        intent = new Intent(getApplicationContext(), MusicPlayerService.class);
        intent.putExtra("files", audioFiles);
        intent.putExtra("index", playlistIndex);
        intent.setAction("fr.evlevel.android.compagnon.media.MusicPlayerService.ACTION_LOAD_PLAYLIST");
        startService(intent);
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive; messages
     * arriving after it is collected are ignored.
     */
    public static class RefreshHandler extends Handler {
        private static final int MSG_REFRESH = 0;
        private static final int MSG_BACK_STACK_CHANGED = 1;

        public final WeakReference<FileBrowserActivity> mActivityRef;

        public RefreshHandler(FileBrowserActivity activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FileBrowserActivity activity = mActivityRef.get();
            switch (msg.what) {
                case MSG_REFRESH:
                    if (activity != null) {
                        FbxLog.d("REFRESH", "-- refresh " + activity.mCurrentPath);
                        // Reloads the folder in place, since the path equals mCurrentPath, then
                        // dismisses progress, which also removes other queued reloads.
                        activity.startListFilesRequest(activity.mCurrentPath);
                        activity.dismissProgress();
                    }
                    break;
                case MSG_BACK_STACK_CHANGED:
                    if (activity != null) {
                        // Scrolls the breadcrumb strip to its right end so the newest crumb is
                        // visible after each back stack change.
                        ActionBar actionBar = activity.getSupportActionBar();
                        ((CustomBreadCrumbs) actionBar.getCustomView()).getScrollView().fullScroll(View.FOCUS_RIGHT);
                    }
            }
        }
    }

    public static class Clipboard {
        /**
         * One static instance per process, returned by getInstance and shared by every instance of
         * this screen.
         */
        public static Clipboard instance = new Clipboard();

        /**
         * Null until the first add; clear resets it to null.
         */
        public OperationType operationType;
        public ArrayList<String> files;

        public enum OperationType {
            COPY, MOVE
        }

        public Clipboard() {
            // Sized for the common single-file case.
            files = new ArrayList<>(1);
        }

        public static Clipboard getInstance() {
            return instance;
        }

        /**
         * Empties the paths and forgets the operation type, unlike the direct list clears used by
         * the activity, which keep the type.
         */
        public void clear() {
            files.clear();
            operationType = null;
        }
    }
}
