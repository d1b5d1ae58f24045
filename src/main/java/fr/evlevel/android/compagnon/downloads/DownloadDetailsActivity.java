/*
 * Shows one download task in a tabbed screen and sends the user's edits for it through
 * EvlevelOsService. The activity hosts a single TabFragment and hands it the intent extras,
 * including the "downloadTask" parcel, as fragment arguments. TabFragment builds its pages with
 * TabsAdapter and loads the data of the page the user selects. RefreshHandler then polls that page
 * again every 2 s. Menu actions and the pages' listener callbacks send changes, and on success
 * they queue an immediate refresh. mTask holds the latest task and survives recreation; mActivity
 * is null while detached and is checked before most UI work.
 */
package fr.evlevel.android.compagnon.downloads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Lifecycle;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.files.FileBrowserActivity;
import fr.evlevel.android.compagnon.ui.ViewPagerFragment;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.DownloadBlacklist;
import fr.evlevel.android.fbxosapi.entity.DownloadFile;
import fr.evlevel.android.fbxosapi.entity.DownloadPeer;
import fr.evlevel.android.fbxosapi.entity.DownloadTask;
import fr.evlevel.android.fbxosapi.entity.DownloadTracker;
import fr.evlevel.android.fbxosapi.requestdata.DownloadBlacklistData;
import fr.evlevel.android.fbxosapi.requestdata.DownloadTaskData;
import fr.evlevel.android.fbxosapi.requestdata.NewDownloadTrackerData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Hosts TabFragment in a single container and opens the file browser for the task's folder from
 * its own menu.
 */
public class DownloadDetailsActivity extends AbstractBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one and a second add would stack two copies in the
        // container.
        if(savedInstanceState == null) {
            Fragment fragment = new TabFragment();
            // The whole extras bundle becomes the fragment's arguments, so the "downloadTask"
            // parcel put by the caller is what TabFragment reads in onAttach.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.download_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_see_log) {
            // The task comes from the launching intent, not from the fragment's refreshed copy, so
            // only its downloadDir is relied on, and that becomes the browser's "rootPath".
            DownloadTask task = getIntent().getParcelableExtra("downloadTask");
            Intent intent = new Intent(getApplicationContext(), FileBrowserActivity.class);
            intent.putExtra("rootPath", task.downloadDir);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Owns the pager of detail pages and acts as the listener for the files, trackers, peers and
     * blacklist pages. Every network call here runs through EvlevelOsService.Factory.getInstance()
     * and reports back through FbxCallback. The result goes to the page at the matching index or
     * to mActivity.
     */
    public static class TabFragment extends ViewPagerFragment implements DownloadTrackersFragment.DownloadTrackerListener,
            DownloadPeersFragment.DownloadPeerListener, DownloadBlacklistFragment.DownloadBlacklistListener,
            DownloadFilesFragment.DownloadFileListener {

        /**
         * Set in onAttach only when the host is an AbstractBaseActivity, so it can be null; most
         * methods return early or skip UI work when it is.
         */
        public AbstractBaseActivity mActivity;
        /**
         * The latest known task; its id addresses every request, and it is replaced by fresher
         * copies from the details, state and ratio replies.
         */
        public DownloadTask mTask;
        /**
         * Polls the shown page through message code 0; see RefreshHandler for the loop's rules.
         */
        public Handler mRefreshHandler = new RefreshHandler(this);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Needed so the activity's menu clicks for pause, resume, delete and ratio reach this
            // fragment's onOptionsItemSelected.
            setHasOptionsMenu(true);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if(context instanceof AbstractBaseActivity) {
                mActivity = (AbstractBaseActivity) context;
            }
            // The arguments must carry a "downloadTask" parcel, because onStart and every request
            // read mTask without a null check. This runs on each attach, so the argument copy
            // replaces any newer task until onViewStateRestored restores the saved one.
            mTask = getArguments().getParcelable("downloadTask");
        }

        @Override
        public void onStart() {
            super.onStart();
            // Start refresh
            if(mTask.status != DownloadTask.Status.done) {
                // A task whose status is done gets no first poll from here. Any successful fetch
                // started by onPageSelected still queues the next poll, though.
                mRefreshHandler.sendEmptyMessageDelayed(0, 2000);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saves the latest polled task, not the launching one, so a recreated screen starts
            // from the freshest state.
            outState.putParcelable("downloadTask", mTask);
        }

        @Override
        public void onStop() {
            super.onStop();
            // Stop refresh
            mRefreshHandler.removeMessages(0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_tabs, container, false);
        }

        @Override
        public void onViewStateRestored(Bundle savedInstanceState) {
            super.onViewStateRestored(savedInstanceState);
            if(savedInstanceState != null) {
                // Restores the task saved in onSaveInstanceState and pushes it to the info page if
                // that page already exists. A page created later gets mTask from
                // TabsAdapter.getItem instead.
                mTask = savedInstanceState.getParcelable("downloadTask");
                // getFragment returns null when the pager has not yet created or restored the page
                // at that index, hence the check.
                DownloadInfoFragment infoFragment = (DownloadInfoFragment) getFragment(0);
                if(infoFragment != null) {
                    infoFragment.setDownloadTask(mTask);
                }
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Handled items return true at the end. An unknown id falls through to super so the
            // activity's own items, such as the log browser, still work.
            switch(item.getItemId()) {
                case R.id.action_pause:
                    // Pause, resume and retry differ only in the status sent; changeDownloadState
                    // handles the request and polling.
                    changeDownloadState(DownloadTask.Status.stopped);
                    break;

                case R.id.action_resume:
                    changeDownloadState(DownloadTask.Status.downloading);
                    break;

                case R.id.action_retry:
                    changeDownloadState(DownloadTask.Status.retry);
                    break;

                case R.id.action_delete:
                    new AlertDialog.Builder(mActivity).setMessage(R.string.downloads_delete_confirmation_popup_message)
                            .setTitle(R.string.downloads_delete_confirmation_popup_title)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Progress is shown here and again inside removeDownload.
                                    // Dismissal only happens in removeDownload's success path.
                                    mActivity.showProgress();
                                    // First flag false keeps the downloaded files and only removes
                                    // the task. Second flag true makes the callback show the toast
                                    // or the error and leave the screen.
                                    removeDownload(false, true);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                    break;

                case R.id.action_delete_with_files:
                    new AlertDialog.Builder(mActivity).setMessage(R.string.downloads_erase_confirmation_popup_message)
                            .setTitle(R.string.downloads_delete_confirmation_popup_title)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mActivity.showProgress();
                                    // Same as plain delete, but the first flag true selects the
                                    // request that also erases the task's files.
                                    removeDownload(true, true);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                    break;

                case R.id.action_change_ratio:
                    askNewRatio();
                    break;

                default:
                    return super.onOptionsItemSelected(item);
            }
            return true;
        }

        @Override
        public void onPageSelected(int position) {
            // Rebuilds the options menu on every page change so items that depend on the shown
            // page can be refreshed.
            mActivity.supportInvalidateOptionsMenu();

            // Page indices are fixed: 0 info, 1 files, 2 logs, 3 trackers, 4 peers, 5 blacklist.
            // The same mapping is repeated in RefreshHandler.handleMessage and TabsAdapter, so all
            // three must change together.
            switch (position) {
                case 1:
                    startGetFilesRequest();
                    break;
                case 2:
                    DownloadLogFragment logFragment = (DownloadLogFragment) getFragment(2);
                    if (logFragment != null) {
                        // The log page loads its own data; this fragment only triggers it.
                        logFragment.getLogs();
                    }
                    break;
                case 3:
                    startGetTrackersRequest();
                    break;
                case 4:
                    startGetPeersRequest();
                    break;
                case 5:
                    startGetBlacklistRequest();
                    break;
                case 0:
                default:
                    // Index 0 and any unexpected index load the task details, matching the
                    // adapter's default page.
                    startDownloadDetailsRequest();
                    break;
            }
        }

        @Override
        public FragmentPagerAdapter getTabAdapter() {
            // The child fragment manager nests the pages inside this fragment, so their lifetime
            // follows it rather than the activity.
            return new TabsAdapter(getChildFragmentManager());
        }

        @Override
        public boolean onDownloadTrackerActionSelected(final DownloadTracker tracker, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    deleteTracker(tracker);
                    return true;
                case R.id.action_disable:
                    setTrackerEnabled(tracker, false);
                    return true;
                case R.id.action_enable:
                    setTrackerEnabled(tracker, true);
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onNewDownloadTrackerRequest() {
            // The dialog's only field; URI input type gives a keyboard suited to typing a tracker
            // address.
            final AppCompatEditText input = new AppCompatEditText(getContext());
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            final Dialog alertDialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.download_trackers_create_dialog_title)
                    .setMessage(R.string.download_trackers_create_dialog_message)
                    .setView(Utils.makeDialogCustomView(input))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The typed text is sent as is. The request body holds only the
                            // tracker address, and the task is named by mTask.id.
                            NewDownloadTrackerData data = new NewDownloadTrackerData(input.getText().toString());
                            EvlevelOsService.Factory.getInstance()
                                    .createDownloadTracker(mTask.id, data)
                                    .enqueue(getActivity(), new FbxCallback<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            // On success the trackers list is reloaded at once
                                            // with a direct call, and that call's success path
                                            // also requeues the 2 s poll.
                                            startGetTrackersRequest();
                                        }

                                        @Override
                                        public void onFailure(ApiException error) {
                                            // Looks the activity up again at reply time, so a
                                            // reply arriving after detach shows nothing.
                                            AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
                                            if(activity != null) {
                                                activity.displayError(error, true);
                                            }
                                        }
                                    });
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            // Focus and the soft keyboard are requested once the dialog is shown, so the field is
            // on screen when it asks for them.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    // The keyboard is opened only if the field actually took focus.
                    if (input.requestFocus()) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
            alertDialog.show();
        }

        @Override
        public boolean onDownloadPeerActionSelected(final DownloadPeer peer, MenuItem item) {
            // Block length in seconds sent to the blacklist API: 300 s is 5 minutes, 900 s 15
            // minutes, 3600 s one hour and 86400 s one day.
            int duration;

            switch (item.getItemId()) {
                case R.id.action_block_5min:
                    duration = 300;
                    break;
                case R.id.action_block_15min:
                    duration = 900;
                    break;
                case R.id.action_block_1h:
                    duration = 3600;
                    break;
                case R.id.action_block_1d:
                    duration = 86400;
                    break;
                default:
                    // Any other item is left to the calling page by returning false.
                    return false;
            }

            blockPeer(peer, duration);
            return true;
        }

        @Override
        public boolean onDownloadBlacklistActionSelected(DownloadBlacklist item, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_delete:
                    removeBlacklistEntry(item);
                    return true;
                case R.id.action_empty_blacklist:
                    emptyBlacklist();
                    return true;
            }
            return false;
        }

        @Override
        public boolean onDownloadFileActionSelected(DownloadFile file, MenuItem menuItem) {
            DownloadFile.Priority newPriority;

            // Maps the menu item to the priority sent: ignore becomes no_dl, and both normal and
            // de-ignore become normal, since de-ignoring restores the default priority.
            switch (menuItem.getItemId()) {
                case R.id.action_ignore:
                    newPriority = DownloadFile.Priority.no_dl;
                    break;
                case R.id.action_high:
                    newPriority = DownloadFile.Priority.high;
                    break;
                case R.id.action_normal:
                case R.id.action_deignore:
                    newPriority = DownloadFile.Priority.normal;
                    break;
                case R.id.action_low:
                    newPriority = DownloadFile.Priority.low;
                    break;
                default:
                    return false;
            }

            setFilePriority(file, newPriority);
            return true;
        }

        /**
         * The priority is written into the passed file object itself, and that whole object is the
         * request body, so the caller's item keeps the new value whatever the reply.
         */
        public final void setFilePriority(DownloadFile file, DownloadFile.Priority newPriority) {
            file.priority = newPriority;
            EvlevelOsService.Factory.getInstance()
                    .editDownloadFile(mTask.id, file.id, file)
                    .enqueue(getActivity(), new FbxCallback<DownloadFile>() {
                        @Override
                        public void onSuccess(DownloadFile downloadFile) {
                            if(mActivity != null) {
                                // On success the pending 2 s poll is replaced by one due at once,
                                // so the shown page reloads immediately and the loop then resumes
                                // at its usual pace. The same pattern appears in every edit method
                                // below.
                                mRefreshHandler.removeMessages(0);
                                mRefreshHandler.sendEmptyMessageDelayed(0, 0);
                            }
                        }

                        @Override
                        public void onFailure(ApiException error) {
                            if(mActivity != null) {
                                mActivity.displayError(error, true);
                            }
                        }
                    });
        }

        /**
         * Clears every blacklist entry of this task, then triggers an immediate refresh of the
         * shown page.
         */
        public final void emptyBlacklist() {
            if(mActivity == null) {
                return;
            }

            EvlevelOsService.Factory.getInstance()
                    .emptyDownloadBlacklist(mTask.id)
                    .enqueue(getActivity(), new FbxCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            if(mActivity != null) {
                                mRefreshHandler.removeMessages(0);
                                mRefreshHandler.sendEmptyMessageDelayed(0, 0);
                            }
                        }

                        @Override
                        public void onFailure(ApiException error) {
                            if(mActivity != null) {
                                mActivity.displayError(error, true);
                            }
                        }
                    });
        }

        /**
         * Removes one blacklist entry. The request names only the entry's host, not the task.
         */
        public final void removeBlacklistEntry(DownloadBlacklist item) {
            if(mActivity == null) {
                return;
            }

            EvlevelOsService.Factory.getInstance()
                    .deleteDownloadBlacklistEntry(item.host)
                    .enqueue(getActivity(), new FbxCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            if(mActivity != null) {
                                mRefreshHandler.removeMessages(0);
                                mRefreshHandler.sendEmptyMessageDelayed(0, 0);
                            }
                        }

                        @Override
                        public void onFailure(ApiException error) {
                            if(mActivity != null) {
                                mActivity.displayError(error, true);
                            }
                        }
                    });
        }

        /**
         * Blocks a peer's host for the given number of seconds by creating a blacklist entry from
         * the host and duration. The task id is not part of this request.
         */
        public final void blockPeer(DownloadPeer peer, int duration) {
            if(mActivity == null) {
                return;
            }
            DownloadBlacklistData data = new DownloadBlacklistData(peer.host, duration);
            EvlevelOsService.Factory.getInstance()
                    .createDownloadBlacklistEntry(data)
                    .enqueue(getActivity(), new FbxCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            if(mActivity != null) {
                                mRefreshHandler.removeMessages(0);
                                mRefreshHandler.sendEmptyMessageDelayed(0, 0);
                            }
                        }

                        @Override
                        public void onFailure(ApiException error) {
                            if(mActivity != null) {
                                mActivity.displayError(error, true);
                            }
                        }
                    });
        }

        /**
         * Removes a tracker from this task. The tracker is identified by its announce address and
         * also passed as the body.
         */
        public final void deleteTracker(DownloadTracker tracker) {
            if(mActivity == null) {
                return;
            }

            EvlevelOsService.Factory.getInstance()
                    .removeDownloadTracker(mTask.id, tracker.announce, tracker)
                    .enqueue(getActivity(), new FbxCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            if(mActivity != null) {
                                mRefreshHandler.removeMessages(0);
                                mRefreshHandler.sendEmptyMessageDelayed(0, 0);
                            }
                        }

                        @Override
                        public void onFailure(ApiException error) {
                            if(mActivity != null) {
                                mActivity.displayError(error, true);
                            }
                        }
                    });
        }

        public final void setTrackerEnabled(DownloadTracker tracker, boolean enable) {
            if(mActivity == null) {
                return;
            }

            // The flag is changed on the caller's tracker object before sending, because the whole
            // object is the edit body.
            tracker.isEnabled = enable;

            EvlevelOsService.Factory.getInstance()
                    .editDownloadTracker(mTask.id, tracker.announce, tracker)
                    .enqueue(getActivity(), new FbxCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            if(mActivity != null) {
                                mRefreshHandler.removeMessages(0);
                                mRefreshHandler.sendEmptyMessageDelayed(0, 0);
                            }
                        }

                        @Override
                        public void onFailure(ApiException error) {
                            if(mActivity != null) {
                                mActivity.displayError(error, true);
                            }
                        }
                    });
        }

        /**
         * Fetches the task for the info page. Each success queues the next poll in 2 s, which
         * keeps the loop running while page 0 is shown.
         */
        public final void startDownloadDetailsRequest() {
            if(mActivity == null) {
                return;
            }
            EvlevelOsService.Factory.getInstance()
                    .getDownload(mTask.id)
                    .enqueue(getActivity(), new FbxCallback<DownloadTask>() {
                        @Override
                        public void onSuccess(DownloadTask task) {
                            if(mActivity != null) {
                                // mTask is replaced only when the info page exists. Without it the
                                // fresh task is dropped and mTask keeps its previous value.
                                DownloadInfoFragment infoFragment = (DownloadInfoFragment) getFragment(0);
                                if(infoFragment != null) {
                                    infoFragment.setDownloadTask(task);
                                    mTask = task;
                                }

                                // Start refresh
                                mRefreshHandler.removeMessages(0);
                                mRefreshHandler.sendEmptyMessageDelayed(0, 2000);
                            }
                        }

                        @Override
                        public void onFailure(ApiException error) {
                            // A failed fetch shows the error and queues nothing, so polling halts
                            // until a page is selected again, an edit succeeds or onStart runs.
                            if(mActivity != null) {
                                mActivity.displayError(error, true);
                            }
                        }
                    });
        }

        public final void startGetFilesRequest() {
            if(mActivity == null) {
                return;
            }
            EvlevelOsService.Factory.getInstance()
                    .getDownloadFiles(mTask.id)
                    .enqueue(getActivity(), new FbxCallback<List<DownloadFile>>() {
                        @Override
                        public void onSuccess(List<DownloadFile> downloadFiles) {
                            if(mActivity != null) {
                                DownloadFilesFragment fragment = (DownloadFilesFragment) getFragment(1);
                                if (fragment != null) {
                                    // The reply list is copied into a new ArrayList before it
                                    // reaches the page. The later fetch methods do the same.
                                    fragment.setItems(new ArrayList<>(downloadFiles));
                                }

                                // Start refresh
                                mRefreshHandler.removeMessages(0);
                                mRefreshHandler.sendEmptyMessageDelayed(0, 2000);
                            }
                        }

                        @Override
                        public void onFailure(ApiException error) {
                            if(mActivity != null) {
                                mActivity.displayError(error, true);
                            }
                        }
                    });
        }

        public final void startGetTrackersRequest() {
            if(mActivity == null) {
                return;
            }
            EvlevelOsService.Factory.getInstance()
                    .getDownloadTrackers(mTask.id)
                    .enqueue(getActivity(), new FbxCallback<List<DownloadTracker>>() {
                        @Override
                        public void onSuccess(List<DownloadTracker> downloadTrackers) {
                            if(mActivity != null) {
                                // Trackers live at page 3, which exists only for tasks of type bt,
                                // so on other tasks getFragment(3) gives null and the list is
                                // dropped.
                                DownloadTrackersFragment fragment = (DownloadTrackersFragment) getFragment(3);
                                if (fragment != null) {
                                    fragment.setItems(new ArrayList<>(downloadTrackers));
                                }

                                // Start refresh
                                mRefreshHandler.removeMessages(0);
                                mRefreshHandler.sendEmptyMessageDelayed(0, 2000);
                            }
                        }

                        @Override
                        public void onFailure(ApiException error) {
                            if (mActivity != null) {
                                mActivity.displayError(error, true);
                            }
                        }
                    });
        }

        public final void startGetPeersRequest() {
            if(mActivity == null) {
                return;
            }
            EvlevelOsService.Factory.getInstance()
                    .getDownloadPeers(mTask.id)
                    .enqueue(getActivity(), new FbxCallback<List<DownloadPeer>>() {
                        @Override
                        public void onSuccess(List<DownloadPeer> downloadPeers) {
                            if(mActivity != null) {
                                // Peers live at page 4; as with trackers, the page exists only
                                // when getCount returns 6.
                                DownloadPeersFragment fragment = (DownloadPeersFragment) getFragment(4);
                                if (fragment != null) {
                                    fragment.setItems(new ArrayList<>(downloadPeers));
                                }

                                // Start refresh
                                mRefreshHandler.removeMessages(0);
                                mRefreshHandler.sendEmptyMessageDelayed(0, 2000);
                            }
                        }

                        @Override
                        public void onFailure(ApiException error) {
                            if (mActivity != null) {
                                mActivity.displayError(error, true);
                            }
                        }
                    });
        }

        public final void startGetBlacklistRequest() {
            if(mActivity == null) {
                return;
            }
            EvlevelOsService.Factory.getInstance()
                    .getDownloadBlacklist(mTask.id)
                    .enqueue(getActivity(), new FbxCallback<List<DownloadBlacklist>>() {
                        @Override
                        public void onSuccess(List<DownloadBlacklist> downloadBlacklists) {
                            if(mActivity != null) {
                                // Blacklist entries live at page 5, the last page of a bt task.
                                DownloadBlacklistFragment fragment = (DownloadBlacklistFragment) getFragment(5);
                                if (fragment != null) {
                                    fragment.setItems(new ArrayList<>(downloadBlacklists));
                                }

                                // Start refresh
                                mRefreshHandler.removeMessages(0);
                                mRefreshHandler.sendEmptyMessageDelayed(0, 2000);
                            }
                        }

                        @Override
                        public void onFailure(ApiException error) {
                            if (mActivity != null) {
                                mActivity.displayError(error, true);
                            }
                        }
                    });
        }

        public final void changeDownloadState(DownloadTask.Status newStatus) {
            // Polling stops while the new state is sent. The success path restarts it when the
            // info page exists, and the failure path in any case.
            mRefreshHandler.removeMessages(0);
            // The request body carries only the wanted status; the reply is the whole updated
            // task.
            DownloadTaskData.Status data = new DownloadTaskData.Status(newStatus);
            EvlevelOsService.Factory.getInstance()
                    .editDownloadState(mTask.id, data)
                    .enqueue(getActivity(), new FbxCallback<DownloadTask>() {
                        @Override
                        public void onSuccess(DownloadTask task) {
                            if(mActivity != null) {
                                DownloadInfoFragment fragment = (DownloadInfoFragment) getFragment(0);
                                if (fragment != null) {
                                    fragment.setDownloadTask(task);
                                    mTask = task;
                                    mRefreshHandler.removeMessages(0);
                                    mRefreshHandler.sendEmptyMessageDelayed(0, 2000);
                                }
                            }
                        }

                        @Override
                        public void onFailure(ApiException error) {
                            if(mActivity != null) {
                                // This call passes no second flag, unlike the fetch failures
                                // above.
                                mActivity.displayError(error);
                                mRefreshHandler.sendEmptyMessageDelayed(0, 2000);
                            }
                        }
                    });
        }

        /**
         * Deletes the task on the server, with or without its files. When notify is true, a
         * success closes this screen and a failure shows the error.
         */
        public final void removeDownload(final boolean deleteFiles, final boolean notify) {
            if(mActivity == null) {
                return;
            }

            mActivity.showProgress();

            FbxCallback<Void> callback = new FbxCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // With notify false both outcomes are silent, and the progress shown above is
                    // left for the caller to handle.
                    if(notify && mActivity != null) {
                        Toast.makeText(mActivity.getApplicationContext(), R.string.downloads_action_done_toast, Toast.LENGTH_SHORT).show();
                        mActivity.dismissProgress();
                        // Going back leaves the details screen, whose task no longer exists.
                        mActivity.onBackPressed();
                    }
                }

                @Override
                public void onFailure(ApiException error) {
                    if(notify && mActivity != null) {
                        mActivity.displayError(error);
                    }
                }
            };


            // deleteFiles picks between the request that erases the files too and the one that
            // removes only the task. Both share the same callback.
            if(deleteFiles) {
                EvlevelOsService.Factory.getInstance()
                        .deleteDownloadEraseFiles(mTask.id)
                        .enqueue(this.getActivity(), callback);
            }
            else {
                EvlevelOsService.Factory.getInstance()
                        .deleteDownload(mTask.id)
                        .enqueue(this.getActivity(), callback);
            }
        }

        /**
         * Asks for a new stop ratio, prefilled with the current one, and sends it when confirmed.
         */
        public final void askNewRatio() {
            final AppCompatEditText input = new AppCompatEditText(mActivity);
            // stopRatio is kept in hundredths and shown with two decimals, so 150 becomes "1.50".
            // Locale.ENGLISH forces a dot separator, which Double.parseDouble below can read back.
            input.setText(String.format(Locale.ENGLISH, "%.2f", ((float) mTask.stopRatio) / 100));
            // Number input with a decimal flag and no sign flag, so the keyboard offers digits and
            // a decimal point only.
            input.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.downloads_details_ratio_popup_title)
                    .setView(Utils.makeDialogCustomView(input))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty field or a detached fragment cancels silently, and polling
                            // is left untouched because it has not yet been stopped.
                            if (mActivity == null || TextUtils.isEmpty(input.getText())) {
                                return;
                            }

                            // The dialog shows the ratio as a decimal but the API takes
                            // hundredths, so the value is scaled by 100 and rounded: "1.5"
                            // becomes 150, "1.15" 115 and "1.257" 126.
                            int newRatio = (int) Math.round(Double.parseDouble(input.getText().toString()) * 100);

                            // Polling is paused from here until one of the two reply paths sends
                            // the next message.
                            mRefreshHandler.removeMessages(0);

                            DownloadTaskData.Ratio data = new DownloadTaskData.Ratio(newRatio);
                            EvlevelOsService.Factory.getInstance()
                                    .editDownloadRatio(mTask.id, data)
                                    .enqueue(getActivity(), new FbxCallback<DownloadTask>() {
                                        @Override
                                        public void onSuccess(DownloadTask task) {
                                            if(mActivity != null) {
                                                Toast.makeText(mActivity.getApplicationContext(),
                                                        R.string.downloads_action_done_toast, Toast.LENGTH_SHORT).show();

                                                DownloadInfoFragment fragment = (DownloadInfoFragment) getFragment(0);
                                                if (fragment != null) {
                                                    fragment.setDownloadTask(task);
                                                    mTask = task;
                                                    // Polling restarts only when the info page exists;
                                                    // otherwise the loop stays stopped after a
                                                    // successful change.
                                                    mRefreshHandler.sendEmptyMessageDelayed(0, 2000);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(ApiException error) {
                                            if(mActivity != null) {
                                                mActivity.displayError(error);
                                                // On failure polling resumes in 2 s so the screen
                                                // keeps updating after the error.
                                                mRefreshHandler.sendEmptyMessageDelayed(0, 2000);
                                            }
                                        }
                                    });
                        }
                    })
                    .show();
        }

        /**
         * Drives the 2 s polling loop, using message code 0 only. Every request method removes
         * code 0 before it sends a new one, so at most one refresh is pending after each call. The
         * fragment is held weakly so a queued message does not keep a destroyed fragment alive. A
         * message sent by a reply that comes after onStop finds the fragment stopped and ends the
         * loop; onStart starts it again.
         */
        public static class RefreshHandler extends Handler {
            /**
             * Weak so that a message still queued after the fragment is gone cannot keep it in
             * memory; handleMessage drops the message when the reference is cleared.
             */
            public final WeakReference<TabFragment> mRef;

            public RefreshHandler(TabFragment fragment) {
                mRef = new WeakReference<>(fragment);
            }

            @Override
            public void handleMessage(Message msg) {
                TabFragment fragment = mRef.get();
                if(fragment != null && fragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    // Dispatches on the page shown now, not the page that queued the message. The
                    // handler sends nothing itself, so the loop goes on only through the request
                    // methods' success paths, and an index outside 0 to 5 ends it.
                    switch (fragment.getCurrentPage()) {
                        case 1:
                            fragment.startGetFilesRequest();
                            break;
                        case 2:
                            // The log page is refreshed through its own getLogs.
                            DownloadLogFragment logFragment = (DownloadLogFragment) fragment.getFragment(2);
                            if (logFragment != null) {
                                logFragment.getLogs();
                            }
                            break;
                        case 3:
                            fragment.startGetTrackersRequest();
                            break;
                        case 4:
                            fragment.startGetPeersRequest();
                            break;
                        case 5:
                            fragment.startGetBlacklistRequest();
                            break;
                        case 0:
                            fragment.startDownloadDetailsRequest();
                            break;
                    }
                }
            }
        }

        /**
         * Builds the pages by index for the pager, wiring each one back to this TabFragment.
         */
        public class TabsAdapter extends FragmentPagerAdapter {

            public TabsAdapter(FragmentManager fm) {
                super(fm);
            }

            /**
             * Called only when the child fragment manager has no page yet for the position.
             * Restored pages skip this method, which is why onViewStateRestored pushes the task to
             * an existing info page.
             */
            @Override
            public Fragment getItem(int position) {
                Fragment ret;
                switch (position) {
                    case 1:
                        DownloadFilesFragment filesFragment = DownloadFilesFragment.newInstance();
                        // Each page gets this fragment as its pager owner and as the listener its
                        // menu actions report to.
                        filesFragment.setViewPagerFragment(TabFragment.this);
                        filesFragment.setDownloadFileListener(TabFragment.this);
                        ret = filesFragment;
                        break;
                    case 2:
                        DownloadLogFragment logFragment = DownloadLogFragment.newInstance();
                        logFragment.setViewPagerFragment(TabFragment.this);
                        // The log page receives only the task id, under "downloadId", as its
                        // argument rather than a listener.
                        Bundle args = new Bundle();
                        args.putLong("downloadId", mTask.id);
                        ret = logFragment;
                        ret.setArguments(args);
                        break;
                    case 3:
                        DownloadTrackersFragment trackersFragment = DownloadTrackersFragment.newInstance();
                        trackersFragment.setViewPagerFragment(TabFragment.this);
                        trackersFragment.setDownloadTrackerListener(TabFragment.this);
                        ret = trackersFragment;
                        break;
                    case 4:
                        DownloadPeersFragment peersFragment = DownloadPeersFragment.newInstance();
                        peersFragment.setViewPagerFragment(TabFragment.this);
                        peersFragment.setDownloadPeerListener(TabFragment.this);
                        ret = peersFragment;
                        break;
                    case 5:
                        DownloadBlacklistFragment blacklistFragment = DownloadBlacklistFragment.newInstance();
                        blacklistFragment.setViewPagerFragment(TabFragment.this);
                        blacklistFragment.setDownloadBlacklistListener(TabFragment.this);
                        ret = blacklistFragment;
                        break;
                    case 0:
                    default:
                        DownloadInfoFragment infoFragment = DownloadInfoFragment.newInstance();
                        // The info page starts from the current mTask and is later updated through
                        // setDownloadTask by the details, state and ratio replies.
                        infoFragment.setDownloadTask(mTask);
                        infoFragment.setViewPagerFragment(TabFragment.this);
                        ret = infoFragment;
                        break;
                }
                return ret;
            }

            @Override
            public int getCount() {
                // Tasks of type bt get all six pages; any other type gets only info, files and
                // logs, so indices 3 to 5 never exist for them.
                return mTask.type == DownloadTask.Type.bt ? 6 : 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles are upper-cased with the device's default locale, so case rules of that
                // language apply.
                Locale locale = Locale.getDefault();
                switch (position) {
                    case 1:
                        return getString(R.string.download_details_tab_files).toUpperCase(locale);
                    case 2:
                        return getString(R.string.download_details_tab_logs).toUpperCase(locale);
                    case 3:
                        return getString(R.string.download_details_tab_trackers).toUpperCase(locale);
                    case 4:
                        return getString(R.string.download_details_tab_peers).toUpperCase(locale);
                    case 5:
                        return getString(R.string.download_details_tab_blacklist).toUpperCase(locale);
                    case 0:
                        return getString(R.string.download_details_tab_info).toUpperCase(locale);
                    default:
                        break;
                }
                // An index outside 0 to 5 has no title.
                return null;
            }
        }
    }
}
