/*
 * Screen that lists the box's file tasks and lets the user pause, resume, cancel or remove them.
 * While visible it polls getFileTasks every second through RefreshHandler and pushes each answer
 * into the single FilesystemTaskListFragment. Actions picked in that fragment's popup arrive in
 * onTaskActionSelected and are sent to the box. The list is never edited locally, so the outcome
 * of an action appears only through a later poll.
 */
package fr.evlevel.android.compagnon.files;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.utils.EntityResourcesUtils;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.FileTask;
import fr.evlevel.android.fbxosapi.requestdata.FileOperationData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FilesystemTasksActivity extends AbstractBaseActivity implements FilesystemTaskListFragment.FilesystemTaskListListener {

    public RefreshHandler mRefreshHandler;

    public FilesystemTasksActivity() {
        mRefreshHandler = new RefreshHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, new FilesystemTaskListFragment())
                    .commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Polling runs between onStart and onStop; onStop drops the pending refresh.
        startGetTasksRequest();
    }

    @Override
    public void onStop() {
        super.onStop();
        mRefreshHandler.removeMessages(0);
    }

    /**
     * Removing message 0 first keeps at most one refresh queued. On success the next poll is
     * scheduled one second later, but only while the list fragment is present; a failure shows the
     * error and polling stays stopped until the next onStart.
     */
    public final void startGetTasksRequest() {
        mRefreshHandler.removeMessages(0);
        EvlevelOsService.Factory.getInstance().getFileTasks().enqueue(this, new FbxCallback<List<FileTask>>() {
            @Override
            public void onSuccess(List<FileTask> tasks) {
                FilesystemTaskListFragment taskListFragment = (FilesystemTaskListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (taskListFragment != null) {
                    taskListFragment.setItems(new ArrayList<>(tasks));
                    mRefreshHandler.sendEmptyMessageDelayed(0, 1000);
                }
            }

            @Override
            public void onFailure(ApiException apiException) {
                FilesystemTasksActivity.this.displayError(apiException, true);
            }
        });
    }

    @Override
    public boolean onTaskActionSelected(final FileTask task, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.context_filesystem_task_remove:
                // Finished tasks are removed directly; any other task is still in progress, so the
                // user must confirm its cancellation first.
                if (task.state == FileTask.State.done || task.state == FileTask.State.failed) {
                    deleteTask(task.id);
                } else {
                    askCancelTask(task);
                }
                return true;
            case R.id.context_filesystem_task_pause:
                updateTask(task.id, FileTask.State.paused);
                return true;
            case R.id.context_filesystem_task_resume:
                updateTask(task.id, FileTask.State.running);
                return true;
        }
        // Items not matched above are reported as unhandled.
        return false;
    }

    /**
     * Sends the new state and shows a progress indicator until the call returns either way; the
     * returned task is not applied to the list.
     */
    public final void updateTask(long taskId, FileTask.State state) {
        showProgress();
        FileOperationData.UpdateTaskState updateData = new FileOperationData.UpdateTaskState(state);
        EvlevelOsService.Factory.getInstance().setFileTaskState(taskId, updateData).enqueue(this, new FbxCallback<FileTask>() {
            @Override
            public void onSuccess(FileTask result) {
                FilesystemTasksActivity.this.dismissProgress();
            }

            @Override
            public void onFailure(ApiException exception) {
                FilesystemTasksActivity.this.dismissProgress();
                FilesystemTasksActivity.this.displayError(exception);
            }
        });
    }

    public final void askCancelTask(final FileTask task) {
        new AlertDialog.Builder(this)
                .setTitle(EntityResourcesUtils.FileTask.getTypeName(getApplicationContext(), task))
                .setMessage(R.string.filesystem_task_cancel_confirmation_popup_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteTask(task.id);
                    }
                })
                .show();
    }

    /**
     * Deletes or cancels the task on the box; the returned list is discarded, and unlike in
     * updateTask a failure is not displayed.
     */
    public final void deleteTask(long taskId) {
        showProgress();
        EvlevelOsService.Factory.getInstance().deleteFileTask(taskId).enqueue(this, new FbxCallback<List<FileTask>>() {
            @Override
            public void onSuccess(List<FileTask> result) {
                FilesystemTasksActivity.this.dismissProgress();
            }

            @Override
            public void onFailure(ApiException e) {
                FilesystemTasksActivity.this.dismissProgress();
            }
        });
    }

    /**
     * Holds the activity only weakly, so a queued refresh does nothing once the activity has been
     * collected.
     */
    public static class RefreshHandler extends Handler {

        public final WeakReference<FilesystemTasksActivity> mActivityRef;

        public RefreshHandler(FilesystemTasksActivity activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FilesystemTasksActivity activity = mActivityRef.get();
            if (activity != null) {
                activity.startGetTasksRequest();
            }
        }
    }
}
