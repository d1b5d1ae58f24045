/*
 * Edits one parental-filter profile held in a ParentalProfileData, built in createData from the
 * NetworkControl argument or as an empty profile when there is none. Machines are kept as two
 * lists paired by index: the profile's MAC list and `hosts`, their display names. Adding, removal
 * and display all go through that pair, and MachineAdapter reads both directly. A header spinner
 * sets the temporary override mode, and choosing a mode opens askDuration, whose result is stored
 * back in `data`. getNewFilterConfiguration returns the edited profile.
 */
package fr.evlevel.android.compagnon.parental;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.lan.LanHostPickerActivity;
import fr.evlevel.android.compagnon.ui.AbstractItemListFragment;
import fr.evlevel.android.fbxosapi.entity.LanHost;
import fr.evlevel.android.fbxosapi.entity.NetworkControl;
import fr.evlevel.android.fbxosapi.entity.ParentalControlConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment is responsible of the configuration of parental filters
 */
public class ConfigureParentalFilterFragment extends AbstractItemListFragment<LanHost> {
    /**
     * Set from the host context in onAttach and cleared in onDetach; it stays null when the
     * context does not implement View.OnClickListener.
     */
    public View.OnClickListener mOnClickListener;
    public View mHeader;
    public NetworkControl mParentalFilter;
    /**
     * MACs currently selected in the multi-choice action mode, saved in onSaveInstanceState and
     * restored in onCreate.
     */
    public ArrayList<String> mCheckedMacAddresses = new ArrayList<>();
    public ParentalProfileData data;
    /**
     * Hosts waiting to be added; onCreate passes them to addHosts, which then sets this back to
     * null.
     */
    public ArrayList<LanHost> mTempHostList;
    /**
     * Display names paired by index with data.getMacs(), so every add or remove must change both
     * lists at the same position.
     */
    public ArrayList<String> hosts = new ArrayList<>();

    /**
     * Arguments are stored in the Bundle, so a recreated fragment rebuilds the same profile;
     * `host` may be null.
     */
    public static ConfigureParentalFilterFragment newInstance(NetworkControl parentalFilter, LanHost host) {
        ConfigureParentalFilterFragment fragment = new ConfigureParentalFilterFragment();
        Bundle args = new Bundle();
        args.putParcelable("parentalFilter", parentalFilter);
        args.putParcelable("host", host);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof View.OnClickListener) {
            mOnClickListener = (View.OnClickListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mOnClickListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        out.putStringArrayList("checkedMacs", mCheckedMacAddresses);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Replaces the empty list with the saved selection.
            mCheckedMacAddresses = savedInstanceState.getStringArrayList("checkedMacs");
        }

        Bundle args = getArguments();
        if (args != null) {
            mParentalFilter = args.getParcelable("parentalFilter");

            // Must run before addHost, because addHosts reads and appends to data.getMacs().
            createData();

            final LanHost host = args.getParcelable("host");
            if (host != null) {
                addHost(host);
            }
        }

        // addHosts clears mTempHostList once it has been processed.
        if (mTempHostList != null) {
            addHosts(mTempHostList);
        }
    }

    @Override
    public void configureView(View view, Bundle savedInstanceState) {
        // configureHeader inflates mHeader when it is null, so the header is always set before the
        // lines below use it.
        configureHeader();

        final ListView listView = (ListView) getListView();
        if (mHeader != null) {
            listView.addHeaderView(mHeader);
            listView.setHeaderDividersEnabled(false);
        }

        mHeader.findViewById(R.id.machines_add_btn).setOnClickListener(mOnClickListener);
        // Selecting this item calls onFloatingActionMenuItemClicked with R.id.fab_add_host.
        addFloatingActionMenuItem(R.id.fab_add_host, getString(R.string.parental_filter_config_add_machine), R.drawable.ic_fab_add_host);

        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {
                // List positions include header rows; with one header, position 1 maps to MAC
                // index 0.
                final String macAddress = data.getMacs().get(
                        position - ((ListView) getListView()).getHeaderViewsCount());
                if (checked) {
                    mCheckedMacAddresses.add(macAddress);
                } else {
                    mCheckedMacAddresses.remove(macAddress);
                }

                mode.invalidate();
            }

            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.context_machines, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                final int count = getListView().getCheckedItemCount();
                mode.setTitle(getResources().getQuantityString(
                        R.plurals.parental_filter_config_machines_cab_title, count, count));
                return true;
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem menuItem) {
                final MachineAdapter adapter = (MachineAdapter) getListAdapter();

                // Each index is looked up again because every removal shifts later entries: for
                // [A,B,C] with A and C checked, A goes at 0, giving [B,C], then C is found at 1.
                for (String address : mCheckedMacAddresses) {
                    int index = data.getMacs().indexOf(address);
                    hosts.remove(index);
                    data.getMacs().remove(index);
                }
                adapter.notifyDataSetChanged();
                mode.finish();

                return true;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
                // Resets the selection so the next action mode starts empty.
                mCheckedMacAddresses.clear();
            }
        });

        listView.setEmptyView(null);

        // MachineAdapter takes its rows from `data` and not from this list.
        setItems(new ArrayList<LanHost>());
    }

    @Override
    public void onFloatingActionMenuItemClicked(int action) {
        if (action == R.id.fab_add_host) {
            final Intent intent = new Intent(getActivity(), LanHostPickerActivity.class);
            // Started from the activity, so the picker result, REQUEST_PICK_HOSTS, is delivered to
            // the activity rather than to this fragment.
            intent.putExtra("hosts", getActivity().getIntent().getParcelableArrayListExtra("availableHost"));
            getActivity().startActivityForResult(intent, ConfigureParentalFilterActivity.REQUEST_PICK_HOSTS);
        }
    }

    /**
     * Creates `data` first if onCreate has not built it yet.
     */
    public void setCdayRanges(List<String> ranges) {
        if (data == null) {
            createData();
        }
        data.setCdayranges(ranges);
    }

    public final void createData() {
        if (mParentalFilter != null) {
            // The override mode is kept only when the override flag is set; otherwise it is passed
            // as null.
            final ParentalControlConfiguration.Mode overrideMode = mParentalFilter.getOverride() ?
                    mParentalFilter.getOverrideMode() : null;
            data = new ParentalProfileData(
                    mParentalFilter.getProfileName(),
                    mParentalFilter.getMacs(),
                    mParentalFilter.getOverride(),
                    overrideMode,
                    mParentalFilter.getNextChange(),
                    mParentalFilter.getCdayranges()
            );
            // Names are added in getHosts() order, and MachineAdapter pairs them with getMacs() by
            // position.
            for (LanHost host: mParentalFilter.getHosts()) {
                addLanHost(host);
            }
        } else {
            data = new ParentalProfileData("",
                    new ArrayList<>(),
                    false,
                    null,
                    null,
                    new ArrayList<>());
        }
    }

    @Override
    public void onListItemClick(AbsListView l, View v, final int position, long id) {
        // Subtracts the header rows so the index addresses the MAC and name lists.
        final int itemPosition = position - ((ListView) l).getHeaderViewsCount();
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.inflate(R.menu.context_machines);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Removes the same index from both lists to keep them paired.
                data.getMacs().remove(itemPosition);
                hosts.remove(itemPosition);

                ((MachineAdapter) getListAdapter()).notifyDataSetChanged();
                return true;
            }

        });

        popup.show();
    }

    /**
     * Called again after every override change; it rebuilds the spinner adapter and reselects the
     * position so the collapsed label shows the new state.
     */
    public void configureHeader() {
        if (mHeader == null) {
            mHeader = View.inflate(getActivity(), R.layout.include_parental_filter_config_header, null);
        }

        final String[] modes = getResources().getStringArray(R.array.parental_filter_config_temporary_modes);
        final Spinner modeSpinner = mHeader.findViewById(R.id.mode_spinner);
        // getView sets the collapsed label: the plain mode name when no duration is chosen,
        // otherwise the chosen duration. For example, allowed with index 2 shows element 2 of the
        // allow-duration array.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, modes) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);

                final TextView textView = (TextView) view;
                if (data.getOverride()) {
                    if (data.getOverrideModeSelectedIndex() == null) {
                        switch (data.getOverrideMode()) {
                            // Indices 1 and 2 match the spinner positions that onItemSelected maps
                            // to denied and allowed.
                            case denied:
                                textView.setText(modes[1]);
                                break;
                            case allowed:
                                textView.setText(modes[2]);
                                break;
                        }
                    } else {
                        final String[] durations =
                                data.getOverrideMode() == ParentalControlConfiguration.Mode.allowed ?
                                        getResources().getStringArray(R.array.parental_filter_config_temporary_allow_duration) :
                                        getResources().getStringArray(R.array.parental_filter_config_temporary_block_duration);
                        textView.setText(durations[data.getOverrideModeSelectedIndex()]);
                    }
                } else {
                    textView.setText(modes[0]);
                }

                return view;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(adapter);

        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions map as follows: 0 is no override, 1 is denied and 2 is
                // allowed.
                ParentalControlConfiguration.Mode mode = null;
                
                if (position == 0) {
                    mode = null;
                } else if (position == 1) {
                    mode = ParentalControlConfiguration.Mode.denied;
                } else if (position == 2) {
                    mode = ParentalControlConfiguration.Mode.allowed;
                }

                // An unchanged mode returns early, so the setSelection at the end of
                // configureHeader does not reopen the duration dialog.
                if (mode == data.getOverrideMode()) {
                    return;
                }

                // Turning the override off clears the mode and refreshes the header; a real mode
                // asks for a duration instead.
                if (mode == null) {
                    data.setOverride(false);
                    data.setOverrideMode(null);
                    configureHeader();
                } else {
                    data.setOverride(true);
                    data.setOverrideMode(mode);
                    askDuration();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Selects the position that matches the stored mode, following the same mapping as
        // onItemSelected.
        if (data.getOverrideMode() == null) {
            modeSpinner.setSelection(0);
        } else if (data.getOverrideMode() == ParentalControlConfiguration.Mode.allowed) {
            modeSpinner.setSelection(2);
        } else if (data.getOverrideMode() == ParentalControlConfiguration.Mode.denied) {
            modeSpinner.setSelection(1);
        }
    }

    public final void askDuration() {
        // The duration list depends on the mode, while the integer values come from one shared
        // array indexed by the same position.
        final String[] durations =
        data.getOverrideMode() == ParentalControlConfiguration.Mode.allowed ?
                getResources().getStringArray(R.array.parental_filter_config_temporary_allow_duration) :
                getResources().getStringArray(R.array.parental_filter_config_temporary_block_duration);

        new AlertDialog.Builder(requireContext())
                .setItems(durations, (dialog, which) -> {
                    data.setOverrideModeSelectedIndex(which);

                    final int[] durationValues = getResources().getIntArray(R.array.parental_filter_config_temporary_duration_values);
                    // A value of 0 stores overrideUntil as 0. Any other value is added to the
                    // current time in seconds, so 3600 at 1,000,000 s gives 1,003,600.
                    if (durationValues[which] == 0) {
                        data.setOverrideUntil(0L);
                    } else {
                        data.setOverrideUntil((System.currentTimeMillis() / 1000L) + durationValues[which]);
                    }
                    configureHeader();
                    dialog.dismiss();
                })
                .setOnCancelListener(dialog -> {
                    // Cancelling keeps the mode but resets the index to 0 and overrideUntil to 0.
                    data.setOverrideModeSelectedIndex(0);
                    data.setOverrideUntil(0L);
                    configureHeader();
                })
                .setTitle(R.string.parental_filter_duration_picker_title)
                .show();
    }

    public ParentalProfileData getNewFilterConfiguration() {
        // Returns the same instance that the fragment keeps editing.
        return data;
    }

    /**
     * MACs already in the profile are skipped, and each new MAC is appended together with its
     * name. The adapter is refreshed only when the view exists.
     */
    public void addHosts(ArrayList<LanHost> hosts) {
        for (LanHost host : hosts) {
            if (data.getMacs().contains(host.l2ident.id)) {
                continue;
            }
            data.getMacs().add(host.l2ident.id);
            addLanHost(host);
        }

        if (getView() != null) {
            ((MachineAdapter) getListAdapter()).notifyDataSetChanged();
        }

        // No need for it anymore
        mTempHostList = null;
    }

    public void addHost(LanHost host) {
        ArrayList<LanHost> hosts = new ArrayList<>(1);
        hosts.add(host);
        addHosts(hosts);
    }

    public final void addLanHost(LanHost host) {
        // A host without a primary name is shown as its MAC in parentheses.
        if (TextUtils.isEmpty(host.primaryName)) {
            this.hosts.add("(" + host.getMacAddress() + ")");
        } else {
            this.hosts.add(host.primaryName);
        }
    }

    public void setParentalFilterName(String name) {
        // The name is changed only when the profile came from an existing NetworkControl.
        if (mParentalFilter != null) {
            data.setProfileName(name);
        }
    }

    @Override
    public ListAdapter createListAdapter(ArrayList<LanHost> hosts) {
        // The `hosts` argument is not used, since the adapter reads `data` and the name list.
        return new MachineAdapter(getActivity());
    }

    @Override
    public boolean displayFloatingActionMenu() {
        return true;
    }

    public class MachineAdapter extends ArrayAdapter<LanHost> {

        public MachineAdapter(Context context) {
            super(context, R.layout.cell_machine);
        }

        /**
         * Always returns null; rows are described by index, not by LanHost items.
         */
        @Override
        public LanHost getItem(int position) {
            return null;
        }

        @Override
        public int getCount() {
            // The row count comes from the MAC list, so a MAC without a paired name still gets a
            // row.
            return data.getMacs().size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.cell_machine, null);
            }

            // The MachineViewHolder constructor stores itself as the cell tag, so recycled cells
            // reuse it.
            MachineViewHolder holder = (MachineViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new MachineViewHolder(convertView);
            }

            // Falls back to the raw MAC when no name is paired at this index.
            if (hosts.size() > position) {
                holder.name.setText(hosts.get(position));
            } else {
                holder.name.setText(data.getMacs().get(position));
            }

            return convertView;
        }

        public class MachineViewHolder {
            public final TextView name;
            public final ImageView icon;

            public MachineViewHolder(View cell) {
                name = cell.findViewById(R.id.name);
                icon = cell.findViewById(R.id.icon);

                cell.setTag(this);
            }
        }
    }

}
