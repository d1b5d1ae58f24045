/*
 * Lists the hosts on one LAN interface, which defaults to "pub" and can be set through the
 * arguments. The hosts are fetched with getLanHosts and sorted with active hosts first, then by
 * name. In normal mode a tap hands the host to the listener or opens its details screen. In picker
 * mode, set by the pickerMode argument, the list uses a modal multi-choice action mode: checked
 * hosts are collected in mCheckedHosts and sent to the listener on validate. Row menu actions
 * (wake, rename, remove) go through the EntityResourcesUtils helpers, and each success relists the
 * hosts. The listener comes from the context in onAttach and is cleared in onDetach.
 */
package fr.evlevel.android.compagnon.lan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.parental.ParentalFilterAndHostAdapter;
import fr.evlevel.android.compagnon.ui.AbstractItemListPageFragment;
import fr.evlevel.android.compagnon.utils.EntityResourcesUtils;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.LanHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LanHostListFragment extends AbstractItemListPageFragment<LanHost> {
    public interface LanHostListListener {
        void onLanHostSelected(LanHost lanHost);
        /**
         * Used only in picker mode, with every checked host at once.
         */
        void onLanHostsSelected(ArrayList<LanHost> lanHosts);
    }

    /**
     * Null when the host context does not implement the interface; then a tap in normal mode opens
     * the details screen and the action mode shows no validate item.
     */
    public LanHostListListener mLanHostListListener;

    /**
     * Used when no "interface" argument is given.
     */
    public String mInterface = "pub";
    /**
     * Kept in step with the checked rows in picker mode and saved across recreation under
     * "checkedHosts".
     */
    public ArrayList<LanHost> mCheckedHosts = new ArrayList<>();

    /**
     * Sets only the position and interface arguments, so a fragment built here starts in normal
     * mode, with no picker message and no initial items.
     */
    public static LanHostListFragment newInstance(int fragmentPosition, String lanInterface) {
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putInt("fragmentPosition", fragmentPosition);
        fragmentArguments.putString("interface", lanInterface);

        LanHostListFragment fragment = new LanHostListFragment();
        fragment.setArguments(fragmentArguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof LanHostListListener) {
            mLanHostListListener = (LanHostListListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mLanHostListListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The list written by onSaveInstanceState replaces the empty one, so hosts checked
            // before recreation are still sent on validate.
            mCheckedHosts = savedInstanceState.getParcelableArrayList("checkedHosts");
        }

        if (getArguments() != null) {
            // Bundle.getString with a default returns "pub" both when the key is missing and when
            // it maps to null.
            mInterface = getArguments().getString("interface", "pub");
        }

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        final Bundle args = getArguments();
        // Hosts are fetched again on every resume, so coming back to the screen refreshes them;
        // this is skipped when the arguments carry initial_items.
        if (args == null || !args.containsKey("initial_items")) {
            startGetHostListRequest();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("checkedHosts", mCheckedHosts);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Picker mode gets no refresh menu.
        if (isPickerMode()) {
            return;
        }

        inflater.inflate(R.menu.lan_hosts, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Any item other than refresh is left to the base class.
        if (itemId != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }

        startGetHostListRequest();
        return true;
    }

    @Override
    public boolean displayGridForLandscape() {
        return true;
    }

    @Override
    public void configureView(final View rootView, Bundle savedInstanceState) {
        final AbsListView listView = getListView();

        if (isPickerMode()) {
            // In this mode, a long press or setItemChecked starts the action mode, and the list
            // calls onItemCheckedStateChanged for each change.
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    // getItemAtPosition counts the optional header view, so position maps to the
                    // right host even when a picker message is shown.
                    LanHost host = (LanHost) listView.getItemAtPosition(position);
                    if (checked) {
                        mCheckedHosts.add(host);
                    } else {
                        // Removal uses LanHost.equals to find the entry to drop.
                        mCheckedHosts.remove(host);
                    }
                    // Invalidating the mode runs onPrepareActionMode again, so the title count
                    // follows each check or uncheck.
                    mode.invalidate();
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // The validate item is added only when there is a listener to receive the
                    // selection.
                    if (mLanHostListListener != null) {
                        requireActivity().getMenuInflater().inflate(R.menu.validate, menu);
                    }
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // The count comes from the list's checked state rather than mCheckedHosts; for
                    // example, 3 checked rows pick the plural form for 3 and format it with 3.
                    int nbSelectedItems = listView.getCheckedItemCount();
                    mode.setTitle(
                            getResources().getQuantityString(R.plurals.lan_hosts_cab_title, nbSelectedItems, nbSelectedItems)
                    );
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    if (item.getItemId() == R.id.validate) {
                        // With nothing checked or no listener, the click is still consumed but
                        // does nothing, and the action mode stays open.
                        if (mCheckedHosts.size() > 0 && mLanHostListListener != null) {
                            mLanHostListListener.onLanHostsSelected(mCheckedHosts);
                        }
                        return true;
                    }

                    // Returning false lets other handlers take items other than validate.
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {

                }
            });

            Bundle args = getArguments();
            // The message becomes a header that cannot be selected; it is added only when the list
            // is a ListView, since only that class takes header views.
            if (args != null && args.containsKey("pickerMessage")) {
                String pickerMessage = args.getString("pickerMessage");
                TextView textView = new TextView(getActivity());
                textView.setText(pickerMessage);

                // getDimension returns pixels as a float, which the cast truncates.
                int horizontalPadding = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
                int verticalPadding = (int) getResources().getDimension(R.dimen.activity_vertical_margin);

                textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                if (listView instanceof ListView) {
                    ((ListView) listView).addHeaderView(textView, null, false);
                }
            }
        }

        setEmptyText(getString(R.string.lan_browser_empty_text));
    }

    @Override
    public void setItems(ArrayList<LanHost> items) {
        // Every list given to setItems is sorted in place before the base class gets it, so the
        // caller's list is reordered too.
        sortHosts(items);
        super.setItems(items);
    }

    public void startGetHostListRequest() {
        EvlevelOsService.Factory.getInstance().getLanHosts(mInterface).enqueue(getActivity(), new FbxCallback<List<LanHost>>() {
            @Override
            public void onSuccess(List<LanHost> data) {
                // A reply that arrives after the fragment has left its activity is dropped.
                if (getActivity() == null) {
                    return;
                }

                // The reply is copied into the ArrayList type that setItems takes, and that copy
                // is the one sorted.
                setItems(new ArrayList<>(data));
            }

            @Override
            public void onFailure(ApiException exception) {
                if (getActivity() instanceof AbstractBaseActivity) {
                    ((AbstractBaseActivity) getActivity()).displayError(exception, true);
                }
            }
        });
    }

    /**
     * Example: inactive "alpha", active with no name, active "Bravo" and active "charlie" sort as
     * Bravo, charlie, the unnamed active host, then alpha. Active hosts come first, named hosts
     * come before unnamed ones, and names are compared in lower case, so "Bravo" comes before
     * "charlie".
     */
    public final void sortHosts(ArrayList<LanHost> hosts) {
        Collections.sort(hosts, new Comparator<LanHost>() {
            @Override
            public int compare(LanHost host1, LanHost host2) {
                if (host1.active != host2.active) {
                    return  host1.active ? - 1 : 1;
                }

                // A host with no name goes after one that has a name.
                if (TextUtils.isEmpty(host1.primaryName) && !TextUtils.isEmpty(host2.primaryName)) {
                    return 1;
                }

                if (TextUtils.isEmpty(host2.primaryName) && !TextUtils.isEmpty(host1.primaryName)) {
                    return -1;
                }

                // Hosts that both lack a primary name keep their order.
                if (TextUtils.isEmpty(host1.primaryName)) {
                    return 0;
                }

                // Lower-casing uses the default locale, so names that differ only in case are
                // treated as equal.
                return host1.primaryName.toLowerCase().compareTo(host2.primaryName.toLowerCase());
            }
        });
    }

    public final boolean isPickerMode() {
        Bundle args = getArguments();
        // Read from the arguments on each call; false when there are no arguments or no pickerMode
        // key.
        return args != null && args.getBoolean("pickerMode", false);
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        final LanHost lanHost = (LanHost) l.getItemAtPosition(position);

        // In picker mode a tap only checks the row, which starts the action mode; tapping it again
        // leaves it checked.
        if (isPickerMode()) {
            l.setItemChecked(position, true);
        } else if (mLanHostListListener != null) {
            mLanHostListListener.onLanHostSelected(lanHost);
        } else {
            // With no listener the host is passed as the "lanHost" extra to its details screen.
            Intent intent = new Intent(getActivity().getApplicationContext(), LanHostDetailsActivity.class);
            intent.putExtra("lanHost", lanHost);
            startActivity(intent);
        }
    }

    @Override
    public ListAdapter createListAdapter(ArrayList<LanHost> items) {
        ParentalFilterAndHostAdapter.ActionListener actionListener = new ParentalFilterAndHostAdapter.ActionListener() {
            @Override
            public boolean onActionSelected(MenuItem item, Object data) {
                // The adapter hands back its item as an Object, so it is cast back to the host
                // that was passed in.
                return onLanHostActionSelected((LanHost) data, item);
            }
        };

        // The adapter takes a list of Parcelable, so the hosts are copied into a new list of that
        // type.
        ArrayList<Parcelable> adapterItems = new ArrayList<>(items.size());
        adapterItems.addAll(items);

        return new LanHostAdapter(getActivity(), actionListener, adapterItems);
    }

    /**
     * Returns true for the three handled actions and false for any other id, leaving it unhandled.
     */
    public boolean onLanHostActionSelected(final LanHost host, MenuItem item) {
        final int actionId = item.getItemId();

        switch (actionId) {
            case R.id.action_lanhosts_wakeonlan: {
                wakeHost(host);
                return true;
            }
            case R.id.action_lanhosts_rename: {
                renameHost(host);
                return true;
            }
            case R.id.action_lanhosts_remove: {
                removeHost(host);
                return true;
            }
        }

        return false;
    }

    public final void removeHost(LanHost host) {
        // The cast fails with ClassCastException if the host activity is not an
        // AbstractBaseActivity; a null activity means the fragment is detached, and nothing is
        // done.
        final AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
        if (activity == null) {
            return;
        }

        // Both outcomes dismiss the activity's progress indicator; a success relists the hosts so
        // the removed host disappears.
        EntityResourcesUtils.LanHost.requestRemove(activity, host.lanInterface, host, new FbxCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                activity.dismissProgress();
                startGetHostListRequest();
            }

            @Override
            public void onFailure(ApiException exception) {
                activity.dismissProgress();
                activity.displayError(exception);
            }
        });
    }

    public final void renameHost(LanHost host) {
        final AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
        if (activity == null) {
            return;
        }

        // A success relists the hosts rather than patching the row, so the new name comes from a
        // fresh listing.
        EntityResourcesUtils.LanHost.requestRename(activity, host.lanInterface, host, new FbxCallback<LanHost>() {
            @Override
            public void onSuccess(LanHost data) {
                activity.dismissProgress();
                startGetHostListRequest();
            }

            @Override
            public void onFailure(ApiException exception) {
                activity.dismissProgress();
                activity.displayError(exception);
            }
        });
    }

    public final void wakeHost(LanHost host) {
        final AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
        if (activity == null) {
            return;
        }

        // A success relists the hosts so any change in the host's state shows up.
        EntityResourcesUtils.LanHost.requestWake(activity, host.lanInterface, host, new FbxCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                activity.dismissProgress();
                startGetHostListRequest();
            }

            @Override
            public void onFailure(ApiException exception) {
                activity.dismissProgress();
                activity.displayError(exception);
            }
        });
    }

    public class LanHostAdapter extends ParentalFilterAndHostAdapter {
        public LanHostAdapter(Context context, ParentalFilterAndHostAdapter.ActionListener actionListener, ArrayList<Parcelable> items) {
            super(context, actionListener, items);
        }

        @Override
        public void configureContextMenu(Menu menu, LanHost lanHost) {
            super.configureContextMenu(menu, lanHost);

            // Waking is not offered in picker mode.
            menu.findItem(R.id.action_lanhosts_wakeonlan).setVisible(!isPickerMode());
            // Only an inactive host can be removed.
            menu.findItem(R.id.action_lanhosts_remove).setVisible(!lanHost.active);
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }
    }
}
