/*
 * Lists a torrent's trackers with their state and seeder and leecher counts, and routes every
 * action through one DownloadTrackerListener. A row tap passes the tracker and the chosen popup
 * item to onDownloadTrackerActionSelected. The options menu's add action calls
 * onNewDownloadTrackerRequest instead, with no tracker. The popup offers only the enable or
 * disable action that would change the tracker's current state.
 */
package fr.evlevel.android.compagnon.downloads;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ui.AbstractItemListPageFragment;
import fr.evlevel.android.fbxosapi.entity.DownloadTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Trackers of a torrent. Tapping one offers to enable, disable or delete it; the options menu
 * adds one. Both go to the DownloadTrackerListener.
 */
public class DownloadTrackersFragment extends AbstractItemListPageFragment<DownloadTracker> {
    /**
     * Nullable and checked before each call, so events before setDownloadTrackerListener are
     * dropped.
     */
    public DownloadTrackerListener mDownloadTrackerListener;

    public interface DownloadTrackerListener {
        boolean onDownloadTrackerActionSelected(DownloadTracker tracker, MenuItem item);

        void onNewDownloadTrackerRequest();
    }

    public static DownloadTrackersFragment newInstance() {
        Bundle args = new Bundle();
        // Stores 3 under "fragmentPosition"; the other download pages use 0, 1, 4 and 5.
        args.putInt("fragmentPosition", 3);
        DownloadTrackersFragment fragment = new DownloadTrackersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setDownloadTrackerListener(DownloadTrackerListener listener) {
        mDownloadTrackerListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for this page's add item to join the options menu and reach
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void configureView(View view, Bundle savedInstanceState) {
        setEmptyText(getString(R.string.download_trackers_empty_text));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.download_trackers, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a listener, the add item falls through to the superclass.
        if (item.getItemId() == R.id.action_add_tracker && mDownloadTrackerListener != null) {
            mDownloadTrackerListener.onNewDownloadTrackerRequest();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(AbsListView parent, View v, int position, long id) {
        final DownloadTracker tracker = (DownloadTracker) parent.getItemAtPosition(position);
        PopupMenu popup = new PopupMenu(getActivity(), v);
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.context_download_tracker, menu);
        // Exactly one of the two is visible: an enabled tracker offers disable, and a disabled one
        // offers enable.
        menu.findItem(R.id.action_enable).setVisible(!tracker.isEnabled);
        menu.findItem(R.id.action_disable).setVisible(tracker.isEnabled);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // False with no listener, so the click counts as unhandled.
                return mDownloadTrackerListener != null && mDownloadTrackerListener.onDownloadTrackerActionSelected(tracker, item);
            }
        });
        popup.show();
    }

    @Override
    public ArrayAdapter<DownloadTracker> createListAdapter(ArrayList<DownloadTracker> items) {
        return new TrackersAdapter(getActivity(), items);
    }

    public class TrackersAdapter extends ArrayAdapter<DownloadTracker> {
        public TrackersAdapter(Context context, List<DownloadTracker> items) {
            // The title is the tracker's toString, its announce url.
            super(context, R.layout.cell_download_item, R.id.title, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View ret = super.getView(position, convertView, parent);
            DownloadTracker tracker = getItem(position);
            // States are picked by the status enum's ordinal, so the array must follow that enum's
            // order. A disabled tracker shows the disabled string whatever its status, and an
            // enabled one with a null status shows an empty string.
            String[] states = getResources().getStringArray(R.array.download_tracker_status_names);
            String state = tracker.isEnabled ? (tracker.status != null ? states[tracker.status.ordinal()] : "")
                    : getString(R.string.download_tracker_disabled);
            ((TextView) ret.findViewById(R.id.details)).setText(getString(R.string.download_tracker_details,
                    state, tracker.nseeders, tracker.nleechers));
            return ret;
        }
    }
}
