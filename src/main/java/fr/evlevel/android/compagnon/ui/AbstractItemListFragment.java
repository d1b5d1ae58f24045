package fr.evlevel.android.compagnon.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;

import fr.evlevel.android.compagnon.R;

/**
 * A list of items (a grid in landscape when asked), with an empty text, a loading state and an
 * optional floating action menu.
 *
 * The views are found in onViewCreated, in whatever layout onCreateView returned: a subclass
 * layout holds the same ids (list {@code @android:id/list}, optional grid {@code R.id.grid},
 * empty text {@code @android:id/empty}, progress {@code R.id.progress}, menu {@code R.id.fab_menu}).
 */
public abstract class AbstractItemListFragment<T> extends Fragment {
    /**
     * The list given to setItems, the same instance; null until items are set.
     */
    public ArrayList<T> mItems;

    private AbsListView mListView;
    private ListAdapter mAdapter;
    private TextView mEmptyView;
    private View mProgressView;
    private FloatingActionMenu mFloatingActionMenu;
    private CharSequence mEmptyText;
    private final ArrayList<Integer> mFloatingActionMenuItemIds = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is a FrameLayout: subclasses add views to it.
        return inflater.inflate(R.layout.fragment_item_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AbsListView listView = view.findViewById(android.R.id.list);
        GridView gridView = view.findViewById(R.id.grid);
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (gridView != null && displayGridForLandscape() && landscape) {
            if (listView != null) {
                listView.setVisibility(View.GONE);
            }
            listView = gridView;
        } else if (gridView != null) {
            gridView.setVisibility(View.GONE);
        }
        mListView = listView;
        mAdapter = null;
        mEmptyView = view.findViewById(android.R.id.empty);
        mProgressView = view.findViewById(R.id.progress);
        mFloatingActionMenu = view.findViewById(R.id.fab_menu);
        mFloatingActionMenuItemIds.clear();

        if (mListView != null) {
            mListView.setEmptyView(mEmptyView);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    onListItemClick((AbsListView) parent, v, position, id);
                }
            });
            if (hasExtraPaddingForFloatingActionButton()) {
                mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(),
                        mListView.getPaddingBottom() + getResources().getDimensionPixelSize(R.dimen.list_fab_padding_bottom));
                mListView.setClipToPadding(false);
            }
        }

        if (mFloatingActionMenu != null) {
            if (displayFloatingActionMenu()) {
                mFloatingActionMenu.setVisibility(View.VISIBLE);
                mFloatingActionMenu.setClosedOnTouchOutside(true);
                mFloatingActionMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No item: the button itself is "add". One item: the button runs it.
                        // Several: the button opens the menu.
                        if (mFloatingActionMenuItemIds.size() > 1) {
                            mFloatingActionMenu.toggle(true);
                        } else if (mFloatingActionMenuItemIds.size() == 1) {
                            onFloatingActionMenuItemClicked(mFloatingActionMenuItemIds.get(0));
                        } else {
                            onFloatingActionMenuItemClicked(R.id.add);
                        }
                    }
                });
            } else {
                mFloatingActionMenu.setVisibility(View.GONE);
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
        mListView = null;
        mAdapter = null;
        mEmptyView = null;
        mProgressView = null;
        mFloatingActionMenu = null;
    }

    /**
     * Called once per view, from onViewCreated, after the list and the floating menu are found.
     */
    public void configureView(View view, Bundle savedInstanceState) {
    }

    public abstract ListAdapter createListAdapter(ArrayList<T> items);

    /**
     * Show these items (kept as mItems, not copied); null shows the loading state. Works with or
     * without a view.
     */
    public void setItems(ArrayList<T> items) {
        mItems = items;
        if (mListView != null) {
            bindItems();
        }
    }

    private void bindItems() {
        if (mListView == null) {
            return;
        }
        if (mItems == null) {
            mAdapter = null;
            mListView.setAdapter(null);
            showLoading(true);
            return;
        }
        // Lists are refreshed by polling, so the scroll position is kept across new adapters.
        boolean rebind = mAdapter != null;
        int position = mListView.getFirstVisiblePosition();
        View first = mListView.getChildAt(0);
        int top = first == null ? 0 : first.getTop() - mListView.getPaddingTop();

        mAdapter = createListAdapter(mItems);
        mListView.setAdapter(mAdapter);
        if (rebind) {
            mListView.setSelectionFromTop(position, top);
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
     * @return the adapter created by createListAdapter, not a header/footer wrapper
     */
    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    /**
     * @return the ListView, or the GridView in landscape when displayGridForLandscape(); null
     * without a view
     */
    public AbsListView getListView() {
        return mListView;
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
     * @param position position in the list, header views included
     */
    public void onListItemClick(AbsListView parent, View view, int position, long id) {
    }

    public boolean displayGridForLandscape() {
        return false;
    }

    public boolean displayFloatingActionMenu() {
        return false;
    }

    /**
     * Add an entry to the floating action menu. Call it from configureView.
     */
    public void addFloatingActionMenuItem(final int id, String label, int iconRes) {
        mFloatingActionMenuItemIds.add(id);
        if (mFloatingActionMenu == null) {
            return;
        }
        FloatingActionButton button = new FloatingActionButton(getContext());
        button.setId(id);
        button.setLabelText(label);
        button.setImageResource(iconRes);
        button.setButtonSize(FloatingActionButton.SIZE_MINI);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFloatingActionMenu.close(true);
                onFloatingActionMenuItemClicked(id);
            }
        });
        mFloatingActionMenu.addMenuButton(button);
    }

    /**
     * @param id the chosen entry's id, or R.id.add when the menu has no entry
     */
    public void onFloatingActionMenuItemClicked(int id) {
    }

    /**
     * @return true to leave room under the last row for a floating button
     */
    public boolean hasExtraPaddingForFloatingActionButton() {
        return false;
    }
}
