/*
 * Lists powerline adapters (Freeplugs) grouped under their network and refreshes the list every 2
 * seconds while the screen is started. FreeplugsActivity only hosts FreeplugsFragment. The
 * fragment fetches the networks, flattens their members into one item list and fills mNetworks and
 * mNetworkMap. FreeplugsAdapter reads those two fields to build the sticky section headers. One
 * adapter can be reset from its row's popup menu. The options menu resets every adapter one after
 * another through FreeplugRebootTask, and each reset path fetches the list again when it ends.
 */
package fr.evlevel.android.compagnon.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.Analytics;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ui.AbstractItemSectionListFragment;
import fr.evlevel.android.compagnon.utils.EntityResourcesUtils;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.FreeplugNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Hosts one FreeplugsFragment in the generic single-fragment layout.
 */
public class FreeplugsActivity extends AbstractBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_fragment);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, and adding another would stack a duplicate list.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, new FreeplugsFragment())
                    .commit();
        }
    }

    /**
     * Items are the flattened Freeplugs of all networks, in network order; section headers come
     * from the network each Freeplug belongs to.
     */
    public static class FreeplugsFragment extends AbstractItemSectionListFragment<FreeplugNetwork.Freeplug> {
        /**
         * The no-argument Handler posts to the looper of the thread that constructs the fragment.
         */
        public Handler mRefreshHandler = new Handler();
        /**
         * Polling is a chain: each successful fetch posts REFRESH again, and onStop removes it, so
         * no timer runs without a fetch behind it.
         */
        public final Runnable REFRESH = new Runnable() {

            public void run() {
                getFreeplugsNetworks();
            }
        };
        /**
         * Maps a Freeplug id to the index of its network in mNetworks; it is rebuilt on every
         * fetch, and if an id appears in two networks the later network wins.
         */
        public HashMap<String, Integer> mNetworkMap;
        /**
         * Holds every network in response order, including networks with no members, so the
         * indexes stored in mNetworkMap stay valid.
         */
        public ArrayList<FreeplugNetwork> mNetworks;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without this call the fragment's onCreateOptionsMenu is never invoked and the reboot
            // item never appears.
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            inflater.inflate(R.menu.freeplugs, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            if (id == R.id.menu_reboot_freeplugs) {
                rebootFreeplugs();
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onStart() {
            super.onStart();

            // Each start fetches at once, which also restarts the polling chain that onStop cut.
            getFreeplugsNetworks();
        }

        @Override
        public void onResume() {
            super.onResume();
            Analytics.INSTANCE.setCurrentScreen(getActivity(), Analytics.Screen.Evlevel_Settings_Freeplugs);
        }

        @Override
        public void onStop() {
            super.onStop();

            // A request already in flight can still answer after this, but onSuccess posts REFRESH
            // again only when the lifecycle is at least STARTED.
            mRefreshHandler.removeCallbacks(REFRESH);
        }

        @Override
        public void configureView(View view, Bundle savedInstanceState) {
            super.configureView(view, savedInstanceState);

            setEmptyText(getString(R.string.freeplugs_empty_text));
        }

        /**
         * Fetches all networks, rebuilds the list and the id-to-network map, and schedules the
         * next poll; a failure shows the error and schedules nothing.
         */
        public final void getFreeplugsNetworks() {
            EvlevelOsService.Factory.getInstance().getFreeplugNetworks().enqueue(
                    getActivity(), new FbxCallback<List<FreeplugNetwork>>() {

                        @Override
                        public void onSuccess(List<FreeplugNetwork> freeplugNetworks) {
                            // getActivity() is null once the fragment is detached, so a late
                            // response is dropped.
                            if (getActivity() != null) {
                                ArrayList<FreeplugNetwork.Freeplug> result = new ArrayList<>();
                                mNetworkMap = new HashMap<>();
                                mNetworks = new ArrayList<>();
                                // The index advances for every network, even one whose members are
                                // null, so it always matches the position in mNetworks. Example: A
                                // with 2 members, B with null members, C with 1 member gives A's
                                // ids 0, C's id 2, and 3 networks.
                                int index = 0;
                                if (freeplugNetworks != null) {
                                    // Fill freeplug list/map by networks
                                    for (FreeplugNetwork network : freeplugNetworks) {
                                        if (network.members != null) {
                                            for (FreeplugNetwork.Freeplug freeplug : network.members) {
                                                mNetworkMap.put(freeplug.id, index);
                                                result.add(freeplug);
                                            }
                                        }
                                        mNetworks.add(network);
                                        index++;
                                    }
                                }

                                // The map is filled before this call, so headers drawn from the
                                // new items can look up their network.
                                setItems(result);

                                // Refresh every 2 seconds while started; onStart polls again
                                mRefreshHandler.removeCallbacks(REFRESH);
                                // Removing REFRESH first keeps only one poll pending when several
                                // fetches overlap, for example onStart's fetch and a scheduled
                                // one.
                                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                                    mRefreshHandler.postDelayed(REFRESH, 2000);
                                }
                            }
                        }

                        @Override
                        public void onFailure(ApiException e) {
                            FragmentActivity context = getActivity();
                            // After a failure nothing is reposted, so polling stops until the next
                            // onStart or the next successful fetch.
                            if (context instanceof AbstractBaseActivity) {
                                ((AbstractBaseActivity) context).displayError(e, true);
                            }
                        }
                    });
        }

        /**
         * Resets one Freeplug behind a progress indicator; nothing happens if the host is not an
         * AbstractBaseActivity.
         */
        public final void resetFreeplug(FreeplugNetwork.Freeplug freeplug) {
            final FragmentActivity context = getActivity();
            if (context instanceof AbstractBaseActivity) {
                ((AbstractBaseActivity) context).showProgress();

                EvlevelOsService.Factory.getInstance().resetFreeplug(freeplug.id).enqueue(context, new FbxCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        FragmentActivity context = getActivity();
                        if (context instanceof AbstractBaseActivity) {
                            ((AbstractBaseActivity) context).dismissProgress();
                            // A successful reset fetches the list again, which also reschedules
                            // polling.
                            getFreeplugsNetworks();
                        }
                    }

                    @Override
                    public void onFailure(ApiException e) {
                        FragmentActivity context = getActivity();
                        if (context instanceof AbstractBaseActivity) {
                            ((AbstractBaseActivity) context).dismissProgress();
                            ((AbstractBaseActivity) context).displayError(e);
                        }
                    }
                });
            }
        }

        @Override
        public StickyListHeadersAdapter createListAdapter(ArrayList<FreeplugNetwork.Freeplug> items) {
            return new FreeplugsAdapter(getActivity(), items);
        }

        public class FreeplugsAdapter extends ArrayAdapter<FreeplugNetwork.Freeplug> implements StickyListHeadersAdapter {

            public FreeplugsAdapter(Context context, List<FreeplugNetwork.Freeplug> objects) {
                // ArrayAdapter inflates cell_freeplug and writes the item's text into
                // txt_freeplug_title; getView then overwrites that text with id and model.
                super(context, R.layout.cell_freeplug, R.id.txt_freeplug_title, objects);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View cell = super.getView(position, convertView, parent);
                // The holder is looked up under the view_holder tag and built from the cell when
                // absent.
                FreeplugsAdapter.ViewHolder holder = (FreeplugsAdapter.ViewHolder) cell.getTag(R.id.view_holder);

                if (holder == null) {
                    holder = new FreeplugsAdapter.ViewHolder(cell);
                }

                FreeplugNetwork.Freeplug freeplug = getItem(position);
                // The popup listener reads this tag when clicked, so a recycled cell's menu acts
                // on the Freeplug bound to it last.
                cell.setTag(R.id.model, freeplug);

                holder.title.setText(freeplug.id + " (" + freeplug.model + ")");
                holder.role.setText(EntityResourcesUtils.Freeplug.getRoleName(getContext(), freeplug));

                // A negative rate is shown as "-". Otherwise the value is multiplied by
                // 1000*1000/8 before formatting, so 200 becomes 25,000,000.
                if (freeplug.rxRate >= 0) {
                    holder.rx.setText(Utils.getFormatedRate(freeplug.rxRate * 1000 * 1000 / 8, getContext()));
                } else {
                    holder.rx.setText("-");
                }

                if (freeplug.txRate >= 0) {
                    holder.tx.setText(Utils.getFormatedRate(freeplug.txRate * 1000 * 1000 / 8, getContext()));
                } else {
                    holder.tx.setText("-");
                }

                return cell;
            }

            @Override
            public View getHeaderView(int position, View convertView, ViewGroup parent) {
                FreeplugsAdapter.HeaderViewHolder holder;

                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_list_section_header, parent, false);
                    holder = new FreeplugsAdapter.HeaderViewHolder(convertView);
                } else {
                    holder = (FreeplugsAdapter.HeaderViewHolder) convertView.getTag(R.id.view_holder);
                }

                // Before the first successful fetch both fields are null and the header keeps its
                // inflated text.
                if (mNetworks != null && mNetworkMap != null) {
                    FreeplugNetwork.Freeplug freeplug = getItem(position);
                    // The Freeplug's id gives the network index, and that index gives the network
                    // whose id is the header text.
                    FreeplugNetwork network = mNetworks.get(mNetworkMap.get(freeplug.id));
                    holder.text.setText(network.id);
                }

                return convertView;
            }

            @Override
            public long getHeaderId(int position) {
                FreeplugNetwork.Freeplug freeplug = getItem(position);
                return mNetworkMap != null ? mNetworkMap.get(freeplug.id) : 0;
            }

            public class HeaderViewHolder {
                public final TextView text;

                private HeaderViewHolder(View convertView) {
                    this.text = convertView.findViewById(R.id.title);
                    // Storing the holder on the view lets getHeaderView recover it from a recycled
                    // convertView.
                    convertView.setTag(R.id.view_holder, this);
                }
            }

            public class ViewHolder {
                public TextView title;
                public TextView role;
                public TextView rx;
                public TextView tx;

                public ViewHolder(View cell) {
                    this.title = cell.findViewById(R.id.txt_freeplug_title);
                    this.role = cell.findViewById(R.id.txt_freeplug_role);
                    this.rx = cell.findViewById(R.id.txt_freeplug_rx_value);
                    this.tx = cell.findViewById(R.id.txt_freeplug_tx_value);

                    View contextMenu = cell.findViewById(R.id.btn_context_menu);
                    // Without this, the focusable button would take focus from the list row and
                    // keep the row from receiving item clicks.
                    contextMenu.setFocusable(false);
                    contextMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopupMenu popup = new PopupMenu(getActivity(), v);
                            MenuInflater inflater = popup.getMenuInflater();
                            inflater.inflate(R.menu.context_freeplugs, popup.getMenu());

                            // The Freeplug is read at click time, not when the holder is built, so
                            // it follows whatever item the cell now shows.
                            final FreeplugNetwork.Freeplug freeplug = (FreeplugNetwork.Freeplug) cell.getTag(R.id.model);

                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    int itemId = item.getItemId();
                                    // Only the reset entry is handled; returning false for others
                                    // leaves them unconsumed.
                                    if (itemId == R.id.btn_reset_freeplug) {
                                        resetFreeplug(freeplug);
                                    } else {
                                        return false;
                                    }

                                    return true;
                                }
                            });
                            popup.show();
                        }
                    });
                }
            }
        }

        /**
         * Asks for confirmation first; only OK starts a new FreeplugRebootTask, and cancel does
         * nothing.
         */
        public final void rebootFreeplugs() {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.pref_reset_freeplugs_popup_title)
                    .setMessage(R.string.pref_reset_freeplugs_popup_message)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> new FreeplugRebootTask().execute())
                    .show();
        }

        /**
         * Each confirmation builds a new task, so the list and the cursor mCurrentFreeplug start
         * empty and at 0.
         */
        public class FreeplugRebootTask {
            public ArrayList<FreeplugNetwork.Freeplug> mFreeplugs = new ArrayList<>();
            public int mCurrentFreeplug = 0;

            public void execute() {
                // The cast relies on the host being an AbstractBaseActivity, which
                // FreeplugsActivity is.
                final AbstractBaseActivity context = (AbstractBaseActivity) getActivity();
                if (context != null) {
                    context.showProgress();

                    // Fetch freeplug connections
                    EvlevelOsService.Factory.getInstance().getFreeplugNetworks().enqueue(
                            getActivity(),
                            new FbxCallback<List<FreeplugNetwork>>() {
                                @Override
                                public void onSuccess(List<FreeplugNetwork> result) {
                                    AbstractBaseActivity context = (AbstractBaseActivity) getActivity();
                                    if (context != null) {
                                        context.dismissProgress();
                                        if (result != null) {
                                            // The task works from a fresh fetch, not from
                                            // mNetworks, so it resets the Freeplugs that exist
                                            // now.
                                            buildFreeplugList(new ArrayList<>(result));
                                            rebootNextFreeplug();
                                        } else {
                                            // A null response ends the task with a "not found"
                                            // toast and no resets.
                                            Toast.makeText(context.getApplicationContext(), R.string.pref_freeplug_not_found_toast, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(ApiException e) {
                                    final AbstractBaseActivity context = (AbstractBaseActivity) getActivity();
                                    if (context != null) {
                                        context.dismissProgress();
                                        context.displayError(e);
                                    }
                                }
                            });
                }
            }

            /**
             * Resets one Freeplug per call and calls itself again from the success callback, so
             * resets run strictly one after another. Example with 3 Freeplugs: indexes 0, 1 and 2
             * are reset, then the cursor equals 3 and the done branch runs.
             */
            public final void rebootNextFreeplug() {
                AbstractBaseActivity context = (AbstractBaseActivity) getActivity();
                if (getActivity() != null) {
                    if (mCurrentFreeplug < mFreeplugs.size()) {
                        // Reset next freeplug
                        String id = mFreeplugs.get(mCurrentFreeplug++).id;
                        EvlevelOsService.Factory.getInstance().resetFreeplug(id).enqueue(
                                getActivity(),
                                new FbxCallback<Void>() {
                                    @Override
                                    public void onSuccess(Void result) {
                                        if (getActivity() != null) {
                                            rebootNextFreeplug();
                                        }
                                    }

                                    @Override
                                    public void onFailure(ApiException e) {
                                        // A failure ends the chain; the remaining Freeplugs are
                                        // not reset and the list is not fetched again.
                                        AbstractBaseActivity context = (AbstractBaseActivity) getActivity();
                                        if (context != null) {
                                            context.dismissProgress();
                                            context.displayError(e);
                                        }
                                    }
                                });
                    } else {
                        // Done
                        Toast.makeText(context.getApplicationContext(), R.string.pref_freeplug_reset_confirmation_toast, Toast.LENGTH_SHORT).show();
                        // The done branch shows the confirmation, dismisses progress and fetches
                        // the list again, which also restarts polling.
                        context.dismissProgress();
                        getFreeplugsNetworks();
                    }
                }
            }

            /**
             * Clears and then flattens members in network order; networks with null members add
             * nothing, and an empty network list leaves the task with nothing to reset.
             */
            public final void buildFreeplugList(ArrayList<FreeplugNetwork> networks) {
                mFreeplugs.clear();
                for (FreeplugNetwork network : networks) {
                    if (network.members != null) {
                        mFreeplugs.addAll(network.members);
                    }
                }
            }
        }
    }
}
