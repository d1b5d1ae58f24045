/*
 * Lists the items of one RSS feed with the newest first, and opens a popup of item actions when a
 * row is tapped. setItems sorts the incoming list in place before handing it to the base class.
 * The adapter marks each row as new, as downloaded, or as neither. Chosen actions go to an
 * RssFeedItemListener that is taken from the host on attach and cleared on detach; with no
 * listener attached, actions report not handled.
 */
package fr.evlevel.android.compagnon.downloads;

import android.content.Context;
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
import fr.evlevel.android.compagnon.ui.AbstractItemListFragment;
import fr.evlevel.android.compagnon.utils.EntityResourcesUtils;
import fr.evlevel.android.fbxosapi.entity.RssFeedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RssFeedDetailsFragment extends AbstractItemListFragment<RssFeedItem> {
	public RssFeedItemListener mRssFeedItemListener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// This is the only place the listener is set; a host that does not implement the interface
		// leaves it null.
		if (context instanceof RssFeedItemListener) {
			mRssFeedItemListener = (RssFeedItemListener) context;
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();
		mRssFeedItemListener = null;
	}

	public interface RssFeedItemListener {
		boolean onRssFeedItemActionSelected(RssFeedItem item, MenuItem menuItem);
	}

	@Override
	public void onListItemClick(AbsListView parent, View v, int position, long id) {
		// The base click handling runs first, then the popup is anchored to the tapped row.
		super.onListItemClick(parent, v, position, id);
		final RssFeedItem item = (RssFeedItem) parent.getItemAtPosition(position);
		PopupMenu popup = new PopupMenu(getActivity(), v);
		MenuInflater inflater = popup.getMenuInflater();
		Menu menu = popup.getMenu();
		inflater.inflate(R.menu.context_feed_items, menu);
		// Mark-as-read and download are hidden once they no longer apply to this item.
		menu.findItem(R.id.mark_as_read).setVisible(!item.isRead);
		menu.findItem(R.id.download).setVisible(!item.isDownloaded);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				return notifyActionSelected(item, menuItem);
			}
		});
		popup.show();
	}

	public final boolean notifyActionSelected(RssFeedItem item, MenuItem menuItem) {
		// False when no listener is attached, so the popup treats the click as not handled.
		return mRssFeedItemListener != null && mRssFeedItemListener.onRssFeedItemActionSelected(item, menuItem);
	}

	@Override
	public ArrayAdapter<RssFeedItem> createListAdapter(ArrayList<RssFeedItem> items) {
		return new FeedItemsAdapter(getActivity(), items);
	}

	@Override
	public void setItems(ArrayList<RssFeedItem> items) {
		// A null list skips sorting and is passed on unchanged.
		if (items != null) {
			// Newest items first
			Collections.sort(items, new Comparator<RssFeedItem>() {
				@Override
				public int compare(RssFeedItem lhs, RssFeedItem rhs) {
					// Negating the comparison gives descending pubTs, so an item at 200 sorts
					// before one at 100; Long.compare avoids overflowing a subtraction.
					return -Long.compare(lhs.pubTs, rhs.pubTs);
				}
			});
		}
		super.setItems(items);
	}

	public class FeedItemsAdapter extends ArrayAdapter<RssFeedItem> {
		public FeedItemsAdapter(Context context, List<RssFeedItem> items) {
			// ArrayAdapter fills the title view from the item's toString; the other views are set
			// in getView.
			super(context, R.layout.cell_feed_item, R.id.title, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View ret = super.getView(position, convertView, parent);
			// The holder lives in the cell's unkeyed tag, which its own constructor sets.
			FeedItemViewHolder holder = (FeedItemViewHolder) ret.getTag();
			if (holder == null) {
				holder = new FeedItemViewHolder(ret);
			}

			final RssFeedItem item = getItem(position);

			holder.description.setText(item.desc);
			holder.info.setText(EntityResourcesUtils.RssFeedItem.getFormattedSize(getContext(), item)
					+ ", " + EntityResourcesUtils.RssFeedItem.getFormattedPubDate(item));
			// The new marker shows only for items that are neither read nor downloaded; downloaded
			// items show the download marker instead.
			holder.newIndicator.setVisibility(item.isRead || item.isDownloaded ? View.GONE : View.VISIBLE);
			holder.downloadIndicator.setVisibility(item.isDownloaded ? View.VISIBLE : View.GONE);
			return ret;
		}

		public class FeedItemViewHolder {
			public final TextView description;
			public final View newIndicator;
			public final View downloadIndicator;
			public final TextView info;

			public FeedItemViewHolder(View cell) {
				info = cell.findViewById(R.id.info);
				description = cell.findViewById(R.id.description);
				newIndicator = cell.findViewById(R.id.new_indicator);
				downloadIndicator = cell.findViewById(R.id.download_indicator);
				cell.setTag(this);
			}
		}
	}
}
