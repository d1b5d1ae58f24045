/*
 * Lists a download's files with bytes received, total size and priority, and lets the user change
 * a file's priority through a popup. Which choices the popup shows depends on the file's current
 * priority. The file and the chosen item go to the DownloadFileListener, which does the work. The
 * fragment only picks the visible choices and renders the rows.
 */
package fr.evlevel.android.compagnon.downloads;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ui.AbstractItemListPageFragment;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.entity.DownloadFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Files of a download with their priorities. Tapping a file opens the priority choices, which
 * go to the DownloadFileListener.
 */
public class DownloadFilesFragment extends AbstractItemListPageFragment<DownloadFile> {
    /**
     * Nullable; a tap before one is set still opens the popup, but the choice is dropped.
     */
    public DownloadFileListener mDownloadFileListener;

    public interface DownloadFileListener {
        boolean onDownloadFileActionSelected(DownloadFile file, MenuItem menuItem);
    }

    public static DownloadFilesFragment newInstance() {
        Bundle args = new Bundle();
        // Stores 1 under "fragmentPosition", the key the other download pages set to 0, 3, 4 and
        // 5.
        args.putInt("fragmentPosition", 1);
        DownloadFilesFragment fragment = new DownloadFilesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setDownloadFileListener(DownloadFileListener listener) {
        mDownloadFileListener = listener;
    }

    @Override
    public void configureView(View view, Bundle savedInstanceState) {
        setEmptyText(getString(R.string.download_files_empty_text));
    }

    @Override
    public void onListItemClick(AbsListView parent, View v, int position, long id) {
        final DownloadFile file = (DownloadFile) parent.getItemAtPosition(position);
        PopupMenu popup = new PopupMenu(getActivity(), v);
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.context_download_file, menu);
        // An ignored file can only be taken back; the others show the priorities they don't have.
        boolean ignored = file.priority == DownloadFile.Priority.no_dl;
        menu.findItem(R.id.action_deignore).setVisible(ignored);
        menu.findItem(R.id.action_ignore).setVisible(!ignored);
        // Worked case: a normal file shows ignore, high and low; a high file shows ignore, normal
        // and low; a no_dl file shows only de-ignore.
        menu.findItem(R.id.action_high).setVisible(!ignored && file.priority != DownloadFile.Priority.high);
        menu.findItem(R.id.action_normal).setVisible(!ignored && file.priority != DownloadFile.Priority.normal);
        menu.findItem(R.id.action_low).setVisible(!ignored && file.priority != DownloadFile.Priority.low);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returns false without a listener, leaving the popup click unhandled.
                return mDownloadFileListener != null && mDownloadFileListener.onDownloadFileActionSelected(file, item);
            }
        });
        popup.show();
    }

    @Override
    public ArrayAdapter<DownloadFile> createListAdapter(ArrayList<DownloadFile> items) {
        return new FilesAdapter(getActivity(), items);
    }

    public class FilesAdapter extends ArrayAdapter<DownloadFile> {
        public FilesAdapter(Context context, List<DownloadFile> items) {
            // super fills the title from toString; getView replaces it with the file name.
            super(context, R.layout.cell_download_item, R.id.title, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View ret = super.getView(position, convertView, parent);
            DownloadFile file = getItem(position);
            ((TextView) ret.findViewById(R.id.title)).setText(file.name);
            // The name is picked by the Priority ordinal, so the array must follow the enum's
            // order; a null priority shows an empty string. Received and total size both go
            // through Utils.getFormatedFileSize.
            String[] priorities = getResources().getStringArray(R.array.download_file_priority_names);
            ((TextView) ret.findViewById(R.id.details)).setText(getString(R.string.download_file_details,
                    Utils.getFormatedFileSize(file.rx, getContext()), Utils.getFormatedFileSize(file.size, getContext()),
                    file.priority != null ? priorities[file.priority.ordinal()] : ""));
            return ret;
        }
    }
}
