/*
 * Shows the hosts a torrent has blocked, each with its reason and time left, and hands every
 * action to one DownloadBlacklistListener. A tap on a row opens a popup and passes that entry with
 * the chosen item. The options menu's empty action passes null as the entry, so the listener tells
 * the two cases apart by the entry and the item id. Without a listener, popup clicks return false
 * and the empty action falls through to the superclass.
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
import fr.evlevel.android.fbxosapi.entity.DownloadBlacklist;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts blocked for a torrent. Tapping one offers to remove it; the options menu empties the
 * list, with no entry passed to the DownloadBlacklistListener.
 */
public class DownloadBlacklistFragment extends AbstractItemListPageFragment<DownloadBlacklist> {
    /**
     * Nullable; every use checks it first, so events before setDownloadBlacklistListener are
     * dropped.
     */
    public DownloadBlacklistListener mDownloadBlacklistListener;

    public interface DownloadBlacklistListener {
        boolean onDownloadBlacklistActionSelected(DownloadBlacklist item, MenuItem menuItem);
    }

    public static DownloadBlacklistFragment newInstance() {
        Bundle args = new Bundle();
        // The other download pages store their own values under the same key (0, 1, 3, 4); this
        // page takes 5.
        args.putInt("fragmentPosition", 5);
        DownloadBlacklistFragment fragment = new DownloadBlacklistFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setDownloadBlacklistListener(DownloadBlacklistListener listener) {
        mDownloadBlacklistListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void configureView(View view, Bundle savedInstanceState) {
        setEmptyText(getString(R.string.download_blacklist_empty_text));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.download_blacklist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The empty action is consumed only when a listener can take it; otherwise the item goes
        // on to the superclass.
        if (item.getItemId() == R.id.action_empty_blacklist && mDownloadBlacklistListener != null) {
            mDownloadBlacklistListener.onDownloadBlacklistActionSelected(null, item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(AbsListView parent, View v, int position, long id) {
        // Final so the popup's click handler keeps the entry that was tapped.
        final DownloadBlacklist entry = (DownloadBlacklist) parent.getItemAtPosition(position);
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.getMenuInflater().inflate(R.menu.context_download_blacklist, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // False when there is no listener, so the popup treats the click as unhandled.
                return mDownloadBlacklistListener != null && mDownloadBlacklistListener.onDownloadBlacklistActionSelected(entry, item);
            }
        });
        popup.show();
    }

    @Override
    public ArrayAdapter<DownloadBlacklist> createListAdapter(ArrayList<DownloadBlacklist> items) {
        return new BlacklistAdapter(getActivity(), items);
    }

    public class BlacklistAdapter extends ArrayAdapter<DownloadBlacklist> {
        public BlacklistAdapter(Context context, List<DownloadBlacklist> items) {
            // ArrayAdapter first fills R.id.title from toString; getView then overwrites it with
            // the host.
            super(context, R.layout.cell_download_item, R.id.title, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View ret = super.getView(position, convertView, parent);
            DownloadBlacklist entry = getItem(position);
            ((TextView) ret.findViewById(R.id.title)).setText(entry.host);
            // The reason name is picked by the enum's ordinal, so this array must list names in
            // the order of the enum's constants; a null reason shows an empty string. expire / 60
            // gives whole minutes, at least 1: 600 shows 10, 90 shows 1, and 30 gives 0, which is
            // raised to 1.
            String[] reasons = getResources().getStringArray(R.array.download_blacklist_reason_names);
            // expire is the time left, in seconds.
            ((TextView) ret.findViewById(R.id.details)).setText(getString(R.string.download_blacklist_details,
                    entry.reason != null ? reasons[entry.reason.ordinal()] : "", Math.max(1, entry.expire / 60)));
            return ret;
        }
    }
}
