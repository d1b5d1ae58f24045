/*
 * Lists a torrent's peers as host:port, with client, progress and both rates. The peer and the
 * chosen popup item go to the DownloadPeerListener. The fragment itself sends nothing to the box.
 */
package fr.evlevel.android.compagnon.downloads;

import android.content.Context;
import android.os.Bundle;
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
import fr.evlevel.android.fbxosapi.entity.DownloadPeer;

import java.util.ArrayList;
import java.util.List;

/**
 * Peers of a torrent. Tapping one offers to block it for a time, through the
 * DownloadPeerListener.
 */
public class DownloadPeersFragment extends AbstractItemListPageFragment<DownloadPeer> {
    /**
     * Nullable; without one, popup clicks return false and are ignored.
     */
    public DownloadPeerListener mDownloadPeerListener;

    public interface DownloadPeerListener {
        boolean onDownloadPeerActionSelected(DownloadPeer peer, MenuItem item);
    }

    public static DownloadPeersFragment newInstance() {
        Bundle args = new Bundle();
        // Stores 4 under "fragmentPosition"; the other download pages use 0, 1, 3 and 5.
        args.putInt("fragmentPosition", 4);
        DownloadPeersFragment fragment = new DownloadPeersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setDownloadPeerListener(DownloadPeerListener listener) {
        mDownloadPeerListener = listener;
    }

    @Override
    public void configureView(View view, Bundle savedInstanceState) {
        setEmptyText(getString(R.string.download_peers_empty_text));
    }

    @Override
    public void onListItemClick(AbsListView parent, View v, int position, long id) {
        // Final so the anonymous click handler keeps the peer that was tapped.
        final DownloadPeer peer = (DownloadPeer) parent.getItemAtPosition(position);
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.getMenuInflater().inflate(R.menu.context_download_peer, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return mDownloadPeerListener != null && mDownloadPeerListener.onDownloadPeerActionSelected(peer, item);
            }
        });
        popup.show();
    }

    @Override
    public ArrayAdapter<DownloadPeer> createListAdapter(ArrayList<DownloadPeer> items) {
        return new PeersAdapter(getActivity(), items);
    }

    public class PeersAdapter extends ArrayAdapter<DownloadPeer> {
        public PeersAdapter(Context context, List<DownloadPeer> items) {
            // super sets the title from toString; getView replaces it with the host and port
            // joined by a colon.
            super(context, R.layout.cell_download_item, R.id.title, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View ret = super.getView(position, convertView, parent);
            // progress is divided by 100 before formatting, so 2500 gives 25.0. A null client
            // shows as an empty string, and both rates go through Utils.getFormatedRate.
            DownloadPeer peer = getItem(position);
            ((TextView) ret.findViewById(R.id.title)).setText(peer.host + ":" + peer.port);
            ((TextView) ret.findViewById(R.id.details)).setText(getString(R.string.download_peer_details,
                    peer.client != null ? peer.client : "", peer.progress / 100d,
                    Utils.getFormatedRate(peer.rxRate, getContext()), Utils.getFormatedRate(peer.txRate, getContext())));
            return ret;
        }
    }
}
