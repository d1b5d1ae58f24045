/*
 * Shows the list of RSS feeds, sorted by a user-chosen key that is loaded from and saved to
 * Configuration. Feed taps and the chosen row popup actions go to an RssFeedListListener.
 * configureView restores the saved sort, and the options menu checks the current one. Changing the
 * sort saves the choice, re-sorts the current items through setItems and rebuilds the menu. Each
 * row shows the feed's description, its unread count and an icon: a warning, the feed's image, or
 * a default.
 */
package fr.evlevel.android.compagnon.downloads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ui.AbstractItemListPageFragment;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.entity.RssFeed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RssFeedsFragment extends AbstractItemListPageFragment<RssFeed> {

	public enum Sort {
		date,
		title,
		unread
	}

	public RssFeedListListener mRssFeedListListener;
	/**
	 * Stays date until configureView loads the stored choice.
	 */
	public Sort mSort = Sort.date;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host is adopted only when it implements the interface; otherwise a listener set
		// through setRssFeedListListener is kept.
		if (context instanceof RssFeedListListener) {
			mRssFeedListListener = (RssFeedListListener) context;
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();
		mRssFeedListListener = null;
	}

	public interface RssFeedListListener {
		void onRssFeedSelected(RssFeed feed);

		boolean onRssFeedActionSelected(RssFeed feed, MenuItem item);
	}

	public void setRssFeedListListener(RssFeedListListener listener) {
		mRssFeedListListener = listener;
	}

	public static RssFeedsFragment newInstance(int position) {
		Bundle args = new Bundle();
		args.putInt("fragmentPosition", position);

		RssFeedsFragment fragment = new RssFeedsFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void configureView(View view, Bundle savedInstanceState) {
		// The stored sort replaces the default each time the view is configured.
		mSort = Configuration.getInstance(getActivity().getApplicationContext()).getRssSort();
		setEmptyText(getString(R.string.downloads_rss_empty_text));
	}

	@Override
	public void onListItemClick(AbsListView parent, View v, int position, long id) {
		final RssFeed feed = (RssFeed) parent.getItemAtPosition(position);
		if (mRssFeedListListener != null) {
			mRssFeedListListener.onRssFeedSelected(feed);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.rss_feeds, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Checks the menu item that matches the active sort, so the menu reflects mSort each time
		// it is prepared.
		switch (mSort) {
			case date:
				menu.findItem(R.id.sort_by_date).setChecked(true);

				break;
			case title:
				menu.findItem(R.id.sort_by_title).setChecked(true);

				break;
			case unread:
				menu.findItem(R.id.sort_by_unread).setChecked(true);

				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.sort_by_date:
				setSort(Sort.date);
				break;
			case R.id.sort_by_title:
				setSort(Sort.title);
				break;
			case R.id.sort_by_unread:
				setSort(Sort.unread);
				break;
			// Other items go to the base class; the three sort items are handled here and return
			// true.
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void setSort(Sort sort) {
		mSort = sort;
		Configuration.getInstance(getActivity().getApplicationContext()).setRssSort(sort);
		// Passing the current items back in makes setItems re-sort them by the new key.
		setItems(mItems);
		// Makes onPrepareOptionsMenu run again, so the checked item follows the new sort.
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Sorts the given list in place, using mSort as it stands when the comparator runs.
	 */
	public final void sortItems(ArrayList<RssFeed> feeds) {
		Collections.sort(feeds, new Comparator<RssFeed>() {
			@Override
			public int compare(RssFeed lhs, RssFeed rhs) {
				switch (mSort) {
					case date:
						// Newest first: a feed at pubTs 200 sorts before one at 100.
						return (int) (rhs.pubTs - lhs.pubTs);
					case title:
						// Missing titles fall back to the unread count
						if (rhs.title != null && lhs.title != null) {
							return lhs.title.compareTo(rhs.title);
						} else {
							break;
						}
					// Falls through to the unread ordering below.
					case unread:
						break;
					default:
						return 0;
				}
				// Most unread first: a feed with 5 unread sorts before one with 2.
				return rhs.nbUnread - lhs.nbUnread;
			}
		});
	}

	public final boolean notifyActionSelected(MenuItem menuItem, RssFeed feed) {
		return mRssFeedListListener != null && mRssFeedListListener.onRssFeedActionSelected(feed, menuItem);
	}

	@Override
	public ArrayAdapter<RssFeed> createListAdapter(ArrayList<RssFeed> feeds) {
		return new FeedsAdapter(getActivity(), feeds);
	}

	@Override
	public void setItems(ArrayList<RssFeed> items) {
		// The list is sorted in place, so the caller's own list is reordered too; a null list
		// skips sorting.
		if (items != null) {
			sortItems(items);
		}
		super.setItems(items);
	}

	@Override
	public boolean hasExtraPaddingForFloatingActionButton() {
		return true;
	}

	public class FeedsAdapter extends ArrayAdapter<RssFeed> {
		public FeedsAdapter(Context context, List<RssFeed> items) {
			super(context, R.layout.cell_rss_feed, R.id.title, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View ret = super.getView(position, convertView, parent);
			FeedViewHolder holder = (FeedViewHolder) ret.getTag(R.id.holder);
			if (holder == null) {
				holder = new FeedViewHolder(ret);
			}

			final RssFeed feed = getItem(position);
			// Stored so the action popup reads the feed this row shows when the action is chosen.
			ret.setTag(R.id.item, feed);

			holder.description.setText(feed.desc);
			holder.readCount.setText(Integer.toString(feed.nbUnread));
			// Error status takes priority over any image; otherwise the remote image is loaded, or
			// the default RSS icon is used when there is no URL.
			if (feed.status == RssFeed.Status.error) {
				holder.icon.setImageResource(R.drawable.dl_warning);
			} else if (!TextUtils.isEmpty(feed.imageUrl)) {
				Utils.loadImage(getActivity(), feed.imageUrl, holder.icon,
						Configuration.getInstance(getActivity().getApplicationContext()));
			} else {
				holder.icon.setImageResource(R.drawable.ic_rss);
			}

			return ret;
		}

		public class FeedViewHolder {
			public final TextView description;
			public final ImageView icon;
			public final TextView readCount;

			public FeedViewHolder(final View cell) {
				description = cell.findViewById(R.id.description);
				readCount = cell.findViewById(R.id.read_count);
				icon = cell.findViewById(R.id.icon);

				final View action = cell.findViewById(R.id.action);
				// Unfocusable so the row itself still gets list item clicks.
				action.setFocusable(false);
				action.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PopupMenu popup = new PopupMenu(getActivity(), v);
						popup.getMenuInflater().inflate(R.menu.context_feeds, popup.getMenu());
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// The feed is read from the cell when the action is chosen, so a
								// recycled cell acts on the feed it currently shows.
								return notifyActionSelected(item, (RssFeed) cell.getTag(R.id.item));
							}
						});
						popup.show();
					}
				});

				// Stored under R.id.holder, which getView reads back so the holder is only built
				// once per cell.
				cell.setTag(R.id.holder, this);
			}
		}
	}
}
