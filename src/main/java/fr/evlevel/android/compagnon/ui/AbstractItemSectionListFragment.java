package fr.evlevel.android.compagnon.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;

import fr.evlevel.android.compagnon.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * A list of items in sections with sticky headers, with an empty text, a loading state and an
 * optional floating "add" button.
 *
 * The views are found in onViewCreated, in whatever layout onCreateView returned: a subclass
 * layout holds the same ids (list {@code R.id.sticky_list}, a StickyListHeadersListView; empty
 * text {@code @android:id/empty}; progress {@code R.id.progress}; button {@code R.id.fab_menu}).
 */
public abstract class AbstractItemSectionListFragment<T> extends Fragment {
    /**
     * The list given to setItems, the same instance; null until items are set.
     */
    public ArrayList<T> mItems;

    private StickyListHeadersListView mStickyListView;
    private StickyListHeadersAdapter mAdapter;
    private TextView mEmptyView;
    private View mProgressView;
    private CharSequence mEmptyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_section_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mStickyListView = view.findViewById(R.id.sticky_list);
        mAdapter = null;
        mEmptyView = view.findViewById(android.R.id.empty);
        mProgressView = view.findViewById(R.id.progress);

        if (mStickyListView != null) {
            mStickyListView.setEmptyView(mEmptyView);
            mStickyListView.getWrappedList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Rows come wrapped with their section header; the subclass gets the row.
                    if (v instanceof WrapperView) {
                        v = ((WrapperView) v).getItem();
                    }
                    onListItemClick((ListView) parent, v, position, id);
                }
            });
        }

        FloatingActionMenu floatingActionMenu = view.findViewById(R.id.fab_menu);
        if (floatingActionMenu != null) {
            if (displayFloatingActionMenu()) {
                floatingActionMenu.setVisibility(View.VISIBLE);
                floatingActionMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFloatingActionMenuItemClicked(R.id.add);
                    }
                });
            } else {
                floatingActionMenu.setVisibility(View.GONE);
            }
        }

        configureView(view, savedInstanceState);

        if (mItems != null) {
            // Items kept from an earlier view (or set by configureView) are bound again without
            // going through the overridable setItems.
            if (mAdapter == null) {
                bindItems();
            }
        } else {
            Bundle args = getArguments();
            @SuppressWarnings("unchecked")
            ArrayList<T> initialItems = args != null ? (ArrayList<T>) args.get("initial_items") : null;
            if (initialItems != null) {
                setItems(new ArrayList<>(initialItems));
            } else {
                bindItems();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mStickyListView = null;
        mAdapter = null;
        mEmptyView = null;
        mProgressView = null;
    }

    /**
     * Called once per view, from onViewCreated, after the list is found.
     */
    public void configureView(View view, Bundle savedInstanceState) {
    }

    public abstract StickyListHeadersAdapter createListAdapter(ArrayList<T> items);

    /**
     * Show these items (kept as mItems, not copied); null shows the loading state. Works with or
     * without a view.
     */
    public void setItems(ArrayList<T> items) {
        mItems = items;
        if (mStickyListView != null) {
            bindItems();
        }
    }

    private void bindItems() {
        if (mStickyListView == null) {
            return;
        }
        if (mItems == null) {
            mAdapter = null;
            mStickyListView.setAdapter(null);
            showLoading(true);
            return;
        }
        // Lists are refreshed by polling, so the scroll position is kept across new adapters.
        ListView listView = mStickyListView.getWrappedList();
        boolean rebind = mAdapter != null;
        int position = listView.getFirstVisiblePosition();
        View first = listView.getChildAt(0);
        int top = first == null ? 0 : first.getTop() - listView.getPaddingTop();

        mAdapter = createListAdapter(mItems);
        mStickyListView.setAdapter(mAdapter);
        if (rebind) {
            listView.setSelectionFromTop(position, top);
        }
        showLoading(false);
    }

    private void showLoading(boolean loading) {
        if (mProgressView != null) {
            mProgressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (mEmptyView != null) {
            mEmptyView.setText(loading ? null : mEmptyText);
        }
    }

    /**
     * @return the adapter created by createListAdapter, not the library's wrapper
     */
    public StickyListHeadersAdapter getListAdapter() {
        return mAdapter;
    }

    /**
     * @return the ListView inside the sticky list; null without a view
     */
    public ListView getListView() {
        return mStickyListView != null ? mStickyListView.getWrappedList() : null;
    }

    /**
     * Text shown when the list has no items.
     */
    public void setEmptyText(CharSequence text) {
        mEmptyText = text;
        if (mEmptyView != null && mItems != null) {
            mEmptyView.setText(text);
        }
    }

    /**
     * @param l the ListView inside the sticky list
     * @param v the row view
     * @param position position in the list, header views included
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public boolean displayFloatingActionMenu() {
        return false;
    }

    /**
     * @param id R.id.add
     */
    public void onFloatingActionMenuItemClicked(int id) {
    }
}
