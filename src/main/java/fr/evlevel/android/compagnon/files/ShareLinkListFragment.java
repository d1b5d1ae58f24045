/*
 * Lists share links on top of the shared item-list fragment and turns a tap on a row into a popup
 * menu of link actions. The chosen action is passed, together with the tapped link, to a listener
 * taken from the host context while the fragment is attached. Each row shows the link's name, its
 * full URL and its formatted expiration, through a view holder that is stored in the row's tag so
 * recycled rows can reuse it.
 */
package fr.evlevel.android.compagnon.files;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ui.AbstractItemListFragment;
import fr.evlevel.android.compagnon.utils.EntityResourcesUtils;
import fr.evlevel.android.fbxosapi.entity.ShareLink;

import java.util.ArrayList;
import java.util.List;

public class ShareLinkListFragment extends AbstractItemListFragment<ShareLink> {
    /**
     * Set only when the attached context implements the interface, and cleared on detach; while it
     * is null, menu choices are reported as unhandled.
     */
    public ShareLinkListListener mShareLinkListListener;

    public interface ShareLinkListListener {
        boolean onShareLinkActionSelected(ShareLink link, MenuItem action);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ShareLinkListListener) {
            mShareLinkListListener = (ShareLinkListListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing it means no reference to the detached context is kept or called.
        mShareLinkListListener = null;
    }

    @Override
    public void configureView(View rootView, Bundle savedInstanceState) {
        setEmptyText(getString(R.string.share_link_empty_text));
    }

    @Override
    public void onListItemClick(AbsListView parent, View v, int position, long id) {
        // Captured as final so the popup's click listener acts on the link that was tapped.
        final ShareLink shareLink = (ShareLink) parent.getItemAtPosition(position);
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.getMenuInflater().inflate(R.menu.context_share_link, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returns false when there is no listener or the listener does not handle the
                // item, so the popup treats the click as unhandled.
                return mShareLinkListListener != null && mShareLinkListListener.onShareLinkActionSelected(shareLink, item);
            }
        });
        popup.show();
    }

    @Override
    public ListAdapter createListAdapter(ArrayList<ShareLink> items) {
        return new ShareLinkAdapter(getActivity(), items);
    }

    public class ShareLinkAdapter extends ArrayAdapter<ShareLink> {
        public ShareLinkAdapter(Context context, List<ShareLink> items) {
            // Passing R.id.name makes the super call fill that view with the item's toString();
            // getView then overwrites it with the link's name.
            super(context, R.layout.cell_share_link, R.id.name, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            // A recycled row already carries its holder in its tag; a new row gets one, which
            // attaches itself in its constructor.
            ShareLinkViewHolder holder = (ShareLinkViewHolder) view.getTag();
            if (holder == null) {
                holder = new ShareLinkViewHolder(view);
            }

            ShareLink shareLink = getItem(position);

            holder.name.setText(shareLink.name);
            holder.url.setText(shareLink.fullurl);
            holder.expire.setText(EntityResourcesUtils.ShareLink.getFormattedExpiration(getContext(), shareLink));

            return view;
        }

        public class ShareLinkViewHolder {
            public final TextView expire;
            public final TextView name;
            public final TextView url;

            public ShareLinkViewHolder(View itemView) {
                expire = itemView.findViewById(R.id.expire);
                name = itemView.findViewById(R.id.name);
                url = itemView.findViewById(R.id.url);
                // Storing the holder in the tag lets the next getView for this row skip the
                // findViewById lookups.
                itemView.setTag(this);
            }
        }
    }
}
