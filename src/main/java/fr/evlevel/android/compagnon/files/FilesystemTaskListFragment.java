/*
 * Lists the box's file tasks and turns a tap on a row into a popup of actions for that task. Pause
 * is offered only for running tasks and resume only for paused ones, and the chosen item goes to
 * the hosting activity through FilesystemTaskListListener. TaskAdapter renders each row with a
 * title, a progress bar, a size and a remaining time, all derived from the task's byte and file
 * counters.
 */
package fr.evlevel.android.compagnon.files;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ui.AbstractItemListFragment;
import fr.evlevel.android.compagnon.utils.EntityResourcesUtils;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.entity.FileTask;

import java.util.ArrayList;
import java.util.List;

public class FilesystemTaskListFragment extends AbstractItemListFragment<FileTask> {

    /**
     * Set only when the host context implements the interface and cleared on detach; while it is
     * null, menu clicks report unhandled.
     */
    public FilesystemTaskListListener mFilesystemTaskListListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FilesystemTaskListListener) {
            mFilesystemTaskListListener = (FilesystemTaskListListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mFilesystemTaskListListener = null;
    }

    @Override
    public void configureView(View rootView, Bundle savedInstanceState) {
        setEmptyText(getString(R.string.filesystem_task_empty_text));
    }

    @Override
    public void onListItemClick(AbsListView parent, View v, int position, long id) {
        final FileTask task = (FileTask) parent.getItemAtPosition(position);
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        Menu menu = popupMenu.getMenu();
        inflater.inflate(R.menu.context_filesystem_task, menu);
        menu.findItem(R.id.context_filesystem_task_pause).setVisible(task.state == FileTask.State.running);
        menu.findItem(R.id.context_filesystem_task_resume).setVisible(task.state == FileTask.State.paused);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return mFilesystemTaskListListener != null && mFilesystemTaskListListener.onTaskActionSelected(task, menuItem);
            }
        });
        popupMenu.show();
    }

    @Override
    public ListAdapter createListAdapter(ArrayList<FileTask> items) {
        return new TaskAdapter(getActivity(), items);
    }

    public interface FilesystemTaskListListener {
        boolean onTaskActionSelected(FileTask task, MenuItem item);
    }

    /**
     * The base ArrayAdapter inflates cell_filesystem_task and writes each item's text into the
     * name view; getView then overwrites that text and fills the other views.
     */
    public class TaskAdapter extends ArrayAdapter<FileTask> {

        public TaskAdapter(Context context, List<FileTask> tasks) {
            super(context, R.layout.cell_filesystem_task, R.id.cell_filesystem_task_name, tasks);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The holder is kept as the view's tag, so a recycled row reuses its view lookups; a
            // new row gets one created here.
            TaskViewHolder viewHolder = (TaskViewHolder) view.getTag();
            if (viewHolder == null) {
                viewHolder = new TaskViewHolder(view);
            }
            FileTask task = getItem(position);
            // The plural is chosen by file count and filled with type name, count and state name;
            // the result is parsed as HTML so the resource can hold markup.
            Spanned name = Html.fromHtml(getResources().getQuantityString(R.plurals.filesystem_task_title, task.nfiles,
                    EntityResourcesUtils.FileTask.getTypeName(getContext(), task), task.nfiles, EntityResourcesUtils.FileTask.getStateName(getContext(), task)));
            viewHolder.name.setText(name);
            if (task.state == FileTask.State.running) {
                viewHolder.progress.setVisibility(View.VISIBLE);
                // Whole-task bytes come first when known, e.g. 300 of 1200 bytes gives 25.
                if (task.totalBytes > 0) {
                    viewHolder.progress.setIndeterminate(false);
                    viewHolder.progress.setMax(100);
                    viewHolder.progress.setProgress((int) ((task.totalBytesDone / (double)task.totalBytes) * 100));
                    viewHolder.size.setText(EntityResourcesUtils.FileTask.getFormattedProgressSize(getContext(), task));
                } else if (task.nfiles > 0) {
                    viewHolder.progress.setIndeterminate(false);
                    viewHolder.progress.setMax(task.nfiles * 100);
                    viewHolder.progress.setProgress((task.nfilesDone * 100) + (int) ((task.currBytesDone / (double)task.currBytes) * 100));
                    viewHolder.size.setText(EntityResourcesUtils.FileTask.getFormattedCurrentFileProgressSize(getContext(), task));
                } else {
                    viewHolder.progress.setIndeterminate(true);
                    viewHolder.size.setText(null);
                }
                viewHolder.remainingTime.setText(EntityResourcesUtils.FileTask.getFormattedRemainingTime(getContext(), task));
            } else {
                viewHolder.remainingTime.setText(null);
                // INVISIBLE keeps the bar's space in the layout while hiding it.
                viewHolder.progress.setVisibility(View.INVISIBLE);
                // Total size when known, else the current file's size.
                long bytes = task.totalBytes > 0 ? task.totalBytes : task.currBytes;
                viewHolder.size.setText(Utils.getFormatedFileSize(bytes, getContext()));
            }
            return view;
        }

        public class TaskViewHolder {
            public final TextView name;
            public final ProgressBar progress;
            public final TextView size;
            public final TextView remainingTime;

            public TaskViewHolder(View view) {
                size = view.findViewById(R.id.cell_filesystem_task_size);
                name = view.findViewById(R.id.cell_filesystem_task_name);
                remainingTime = view.findViewById(R.id.cell_filesystem_task_remaining_time);
                progress = view.findViewById(R.id.cell_filesystem_task_progress);
                view.setTag(this);
            }
        }
    }
}
