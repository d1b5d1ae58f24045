/*
 * Shows one home-automation node and lets the user edit it. The activity takes the node either as
 * a parcelable extra or by fetching it by id, then places a TabFragment built around that node in
 * its container. TabFragment fills a header with type, room, status and icon, and offers menu
 * actions to add a rule, rename, change room, delete or view properties. Its pager holds an
 * endpoints tab, a history tab and a rules tab. After a rename or room change, the activity
 * fetches the node again and replaces the whole fragment, so the title, header and tabs show the
 * new data. RulesFragment lists the node's signal links and then its slot links, in two sticky
 * sections split by a count passed in its arguments.
 */
package fr.evlevel.android.compagnon.automation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ui.AbstractItemSectionListPageFragment;
import fr.evlevel.android.compagnon.ui.ViewPagerFragment;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.HomeLink;
import fr.evlevel.android.fbxosapi.entity.HomeNode;
import fr.evlevel.android.fbxosapi.requestdata.HomeNodeChangeGroupData;
import fr.evlevel.android.fbxosapi.requestdata.HomeNodeRenameData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class HomeNodeEndpointsActivity extends AbstractBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_fragment);

        // On recreation the fragment manager restores the fragment it already holds, so the node
        // is set up only on first creation; adding it again would stack a second fragment.
        if (savedInstanceState == null) {
            // A node passed in full is shown at once with no request; otherwise only an id is
            // available and the node must be fetched first.
            if (getIntent().hasExtra("homeNode")) {
                setupFragment((HomeNode) getIntent().getParcelableExtra("homeNode"));
            } else {
                // A missing id falls back to 0, which is still sent to the service as a real
                // request.
                loadNode(getIntent().getLongExtra("homeNodeId", 0L));
            }
        }
    }

    /**
     * Fetches the node asynchronously and hands it to setupFragment on success; the rename and
     * room-change flows also call this to refresh the screen.
     */
    public void loadNode(long id) {
        EvlevelOsService.Factory.getInstance().getHomeNode(id).enqueue(this, new FbxCallback<HomeNode>() {
            @Override
            public void onSuccess(HomeNode data) {
                setupFragment(data);
            }

            @Override
            public void onFailure(ApiException exception) {
                // The error is reported through the base activity; this screen has no node to show
                // without a successful response.
                displayError(exception, true);
            }
        });
    }

    /**
     * Packs the node into the fragment's arguments and swaps it into the container with replace,
     * so a later reload drops the old fragment instead of adding another one.
     */
    public final void setupFragment(HomeNode node) {
        TabFragment fragment = new TabFragment();

        Bundle args = new Bundle();
        args.putParcelable("node", node);
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

    /**
     * Starts a contextual action mode whose menu offers select-all and delete, forwarding each
     * action to the given callbacks.
     */
    public ActionMode startActionMode(
            @NonNull Function0<Unit> onDeleteClick,
            @NonNull Function0<Unit> onCancelClick,
            @NonNull Function0<Unit> onSelectAll) {
        return super.startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.home_camera_records_delete, menu);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed, because it never
                // depends on state.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Neither action closes the mode here; whoever handles the delete or select-all
                // decides when the mode ends.
                switch (item.getItemId()) {
                    case R.id.menu_home_camera_selection_select_all:
                        onSelectAll.invoke();
                        return true;
                    case R.id.menu_delete_item:
                        onDeleteClick.invoke();
                        return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs whenever the mode ends, by the back key, the done button or a finish call,
                // so the caller can clear its selection in every case.
                onCancelClick.invoke();
            }
        });
    }

    /**
     * Hosts the header, options menu and tab pager for one node, which it reads from its arguments
     * under the key "node".
     */
    public static class TabFragment extends ViewPagerFragment {
        public HomeNode mNode;
        public FloatingActionButton mFab;
        public View mHeaderView;

        /**
         * Read when the endpoints page is built, so configureNodeView must set it before that page
         * is created; it stays true unless the node is an unreachable camera.
         */
        public boolean isHomeNodeEnabled = true;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // A missing node would break every later method, so the fragment fails early instead
            // of showing an empty screen.
            mNode = getArguments().getParcelable("node");
            if (mNode == null) {
                throw new IllegalStateException("Missing node");
            }

            getActivity().setTitle(mNode.getLabel());

            // Needed so the framework calls onCreateOptionsMenu and onPrepareOptionsMenu for this
            // fragment.
            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_home_node_tabs, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The header is cached first because configureNodeView does nothing while mHeaderView
            // is null.
            mHeaderView = view.findViewById(R.id.header);

            configureNodeView();

            mFab = view.findViewById(R.id.action_button);
            mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addRule();
                }
            });
            // The button starts hidden; onPageSelected shows it only on the rules tab, where
            // adding a rule fits.
            mFab.hide();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);

            inflater.inflate(R.menu.home_endpoints, menu);
        }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
            super.onPrepareOptionsMenu(menu);

            // The properties entry appears only when the node has a property map to send to
            // HomePropertiesActivity.
            menu.findItem(R.id.menu_properties).setVisible(mNode != null && mNode.getProps() != null);
            menu.findItem(R.id.menu_change_room).setVisible(canChangeGroup());
        }

        /**
         * Nodes in the "kfb" and "alarm" categories cannot be moved to another room. A null
         * category matches neither string, so such a node can be moved.
         */
        public final boolean canChangeGroup() {
            String category = mNode.getCategory();
            boolean isKfb = "kfb".equals(category);
            boolean isAlarm = "alarm".equals(category);

            return !(isKfb || isAlarm);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_add_rule:
                    addRule();
                    break;
                case R.id.menu_rename:
                    askRenameNode();
                    break;
                case R.id.menu_change_room:
                    askChangeRoomNode();
                    break;
                case R.id.menu_delete_item:
                    askRemoveNode();
                    break;
                case R.id.menu_properties:
                    Intent intent = new Intent(getActivity(), HomePropertiesActivity.class);
                    // The properties are copied into a HashMap, which is Serializable, so the map
                    // goes into the intent through the Serializable putExtra overload.
                    intent.putExtra("props", new HashMap<>(mNode.getProps()));
                    intent.putExtra("title", mNode.getLabel());
                    startActivity(intent);
                    break;
                default:
                    return super.onOptionsItemSelected(item);
            }
            return true;
        }

        public void addRule() {
            // Opens rule creation for this node, passing only its id.
            Intent intent = new Intent(getActivity(), HomeScenarioCreationActivity.class);
            intent.putExtra("nodeId", mNode.getId());
            startActivity(intent);
        }

        public final void askRemoveNode() {
            // Asks for confirmation before deletion, because removeNode sends the delete request
            // at once and cannot be undone from here.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.menu_delete)
                    .setMessage(R.string.home_node_delete_confirmation_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeNode();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

        public final void removeNode() {
            EvlevelOsService.Factory.getInstance().deleteHomeNode(mNode.getId()).enqueue(getActivity(), new FbxCallback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    // The response can arrive after the fragment has left its activity, so a null
                    // activity means there is no screen left to update.
                    Activity activity = getActivity();
                    if (activity != null) {
                        // RESULT_OK tells a caller that started this screen for a result that the
                        // node is gone, and the back press then closes the screen.
                        activity.setResult(RESULT_OK);
                        activity.onBackPressed();
                    }
                }

                @Override
                public void onFailure(ApiException exception) {
                    AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
                    if (activity != null) {
                        activity.displayError(exception);
                    }
                }
            });
        }

        @SuppressLint("InflateParams")
        public final void askRenameNode() {
            // A null parent is allowed here because the dialog sets the view's layout; this is why
            // the lint warning is suppressed.
            View view = View.inflate(getContext(), R.layout.dialog_rename_home_node, null);

            final EditText editText = view.findViewById(R.id.name);
            editText.setText(mNode.getLabel());
            // Selects the whole current label so that typing replaces it instead of adding to it.
            editText.setSelection(0, mNode.getLabel().length());

            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(mNode.getLabel())
                    .setView(Utils.makeDialogCustomView(view))
                    .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> renameNode(editText.getText().toString()))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            // Makes the dialog resize when the keyboard opens, so the field and buttons stay
            // visible; the window exists only after create().
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialog.show();
        }

        /**
         * Sends the new label and, on success, reloads the node through the activity, which
         * rebuilds this fragment with the renamed node.
         */
        public final void renameNode(String label) {
            EvlevelOsService.Factory.getInstance().renameHomeNode(mNode.getId(), new HomeNodeRenameData(label)).enqueue(getActivity(), new FbxCallback<HomeNode>() {
                @Override
                public void onSuccess(HomeNode node) {
                    // The cast assumes this fragment is hosted by HomeNodeEndpointsActivity, which
                    // is the only place setupFragment creates it.
                    HomeNodeEndpointsActivity activity = (HomeNodeEndpointsActivity) getActivity();
                    if (activity != null) {
                        activity.loadNode(node.getId());
                    }
                }

                @Override
                public void onFailure(ApiException e) {
                    AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
                    if (activity != null) {
                        activity.displayError(e);
                    }
                }
            });
        }


        @SuppressLint("InflateParams")
        public final void askChangeRoomNode() {
            final View view = View.inflate(getContext(), R.layout.dialog_change_group_home_node, null);

            // Suggests preset room names from a string array; the field still accepts any text the
            // user types.
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    getContext(),
                    android.R.layout.simple_dropdown_item_1line,
                    getResources().getStringArray(R.array.xxx_step_rename_group_list)
            );
            final AutoCompleteTextView groupInput = view.findViewById(R.id.room);
            // With no current room the field starts empty.
            groupInput.setText(mNode.getGroup() != null ? mNode.getGroup().getLabel() : null);
            groupInput.setAdapter(adapter);
            // The dropdown opens on a click and on gaining focus, so the presets show without
            // typing a first letter.
            groupInput.setOnClickListener(v -> groupInput.showDropDown());
            groupInput.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    groupInput.showDropDown();
                }
            });

            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(mNode.getLabel())
                    .setView(Utils.makeDialogCustomView(view))
                    .setPositiveButton(
                            android.R.string.ok,
                            (dialogInterface, which) -> changeGroupNode(groupInput.getText().toString())
                    )
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialog.show();

        }

        /**
         * The room is sent as a free-text label; on success the node is fetched again so the
         * header shows the new room.
         */
        public final void changeGroupNode(String label) {
            EvlevelOsService.Factory
                    .getInstance()
                    .changeGroupHomeNode(mNode.getId(), new HomeNodeChangeGroupData(label))
                    .enqueue(getActivity(), new FbxCallback<HomeNode>() {
                        @Override
                        public void onSuccess(HomeNode node) {
                            // Reloading by the returned node's id rebuilds the fragment through
                            // setupFragment.
                            HomeNodeEndpointsActivity activity = (HomeNodeEndpointsActivity) getActivity();
                            if (activity != null) {
                                activity.loadNode(node.getId());
                            }
                        }

                        @Override
                        public void onFailure(ApiException e) {
                            AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
                            if (activity != null) {
                                activity.displayError(e);
                            }
                        }
                    });
        }

        /**
         * Positions 0 and 1 are endpoints and history, and 2 is rules. Any other position leaves
         * the button as it was.
         */
        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                case 1:
                    mFab.hide();
                    break;
                case 2:
                    mFab.show();
                    break;
            }
        }

        @Override
        public FragmentPagerAdapter getTabAdapter() {
            return new PagerAdapter(getChildFragmentManager());
        }

        /**
         * Builds each tab's fragment from the current node; the pager calls getItem only when it
         * needs a page it does not yet hold.
         */
        public class PagerAdapter extends FragmentPagerAdapter {
            public PagerAdapter(FragmentManager fragmentManager) {
                super(fragmentManager);
            }

            @Override
            public Fragment getItem(int position) {
                Fragment fragment;
                Bundle args;
                switch (position) {
                    case 0:
                        fragment = new HomeNodeEndpointListFragment();

                        args = new Bundle();
                        // The endpoint list gets the node id together with a copy of its visible
                        // endpoints; putParcelableArrayList needs an ArrayList, hence the copy.
                        args.putLong("nodeId", mNode.getId());
                        if (mNode.getShowEndpoints() != null) {
                            args.putParcelableArrayList("endpoints", new ArrayList<>(mNode.getShowEndpoints()));
                        }
                        // Passes the flag set by configureNodeView, so endpoints of an unreachable
                        // camera are shown disabled.
                        args.putBoolean("enableItems", isHomeNodeEnabled);

                        fragment.setArguments(args);

                        setFragment(position, fragment);
                        break;
                    case 1:
                        // Cameras get a recording history, and all other categories get a general
                        // node history. Both receive the whole node.
                        if ("camera".equals(mNode.getCategory())) {
                            fragment = new HomeCameraHistoryFragment();
                        } else {
                            fragment = new HomeNodeHistoryFragment();
                        }

                        args = new Bundle();
                        args.putParcelable("node", mNode);

                        fragment.setArguments(args);

                        setFragment(position, fragment);
                        break;
                    case 2:
                        fragment = new RulesFragment();

                        args = new Bundle();

                        args.putLong("nodeId", mNode.getId());

                        if (mNode != null) {
                            List<HomeNode.Link> signalLinks = mNode.getSignalLinks();
                            List<HomeNode.Link> slotLinks = mNode.getSlotLinks();

                            // The capacity is the sum of both list sizes, with a null list
                            // counting as 0, so the copy never has to grow.
                            ArrayList<HomeNode.Link> links = new ArrayList<>((signalLinks != null ? signalLinks.size() : 0) + (slotLinks != null ? slotLinks.size() : 0));
                            // Signal links are added before slot links; NodeAdapter.getHeaderId
                            // relies on this order to tell the sections apart.
                            if (signalLinks != null) {
                                links.addAll(signalLinks);
                            }
                            if (slotLinks != null) {
                                links.addAll(slotLinks);
                            }

                            // Example: 2 signal links and 3 slot links give a list of 5 and a
                            // signalCount of 2, so positions 0 to 1 fall under the signals header
                            // and 2 to 4 under the slots header.
                            args.putParcelableArrayList("initial_items", links);

                            // Signal links come first; this count splits the list into its two sections
                            args.putInt("signalCount", signalLinks != null ? signalLinks.size() : 0);
                        }

                        fragment.setArguments(args);

                        setFragment(position, fragment);
                        break;
                    default:
                        // Positions beyond the three known tabs have no fragment; getCount never
                        // goes above 3.
                        return null;
                }

                return fragment;
            }

            @Override
            public int getCount() {
                // Alarm nodes show only the endpoints tab, and all other nodes show endpoints, log
                // and rules.
                return "alarm".equals(mNode.getCategory()) ? 1 : 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (position) {
                    case 0:
                        return getString(R.string.home_node_tab_endpoints);
                    case 1:
                        return getString(R.string.home_node_tab_log);
                    case 2:
                        return getString(R.string.home_node_tab_rules);
                }
                // Only positions 0 to 2 have titles.
                return null;
            }
        }

        /**
         * Fills the header from mNode and sets isHomeNodeEnabled as a side effect. It does nothing
         * until both the node and the header view exist.
         */
        public final void configureNodeView() {
            if (mNode != null && mHeaderView != null) {
                TextView text;
                text = mHeaderView.findViewById(R.id.type);
                text.setText(mNode.getType().getLabel());

                TextView groupTextView = mHeaderView.findViewById(R.id.group);

                // A node without a room, or one whose room label is empty, hides the whole room
                // group, meaning both label and value.
                String groupLabel = mNode.getGroup() != null ? mNode.getGroup().getLabel() : null;
                Group groupView = mHeaderView.findViewById(R.id.group_info);
                if (!TextUtils.isEmpty(groupLabel)) {
                    groupTextView.setText(groupLabel);
                    groupView.setVisibility(View.VISIBLE);
                } else {
                    groupView.setVisibility(View.GONE);
                }

                text = mHeaderView.findViewById(R.id.header_status);
                TextView statusIndicator = mHeaderView.findViewById(R.id.status_indicator);
                if (mNode.getStatus() != null) {
                    // Only a camera whose status is unreachable gets disabled endpoints. A null
                    // status skips this step, so the flag keeps its earlier value.
                    isHomeNodeEnabled = !("camera".equals(mNode.getCategory())
                            && mNode
                            .getStatus()
                            .equals(HomeNode.Status.unreachable));
                    // The first status value hides the status row
                    if (mNode.getStatus().ordinal() != 0) {
                        text.setVisibility(View.VISIBLE);
                        statusIndicator.setVisibility(View.VISIBLE);

                        // The status text is looked up by enum ordinal, so the string array must
                        // list statuses in the same order as HomeNode.Status.
                        text.setText(getResources().getStringArray(R.array.home_node_status)[mNode.getStatus().ordinal()]);
                    } else {
                        text.setVisibility(View.GONE);
                        statusIndicator.setVisibility(View.GONE);
                    }
                } else {
                    text.setVisibility(View.GONE);
                    statusIndicator.setVisibility(View.GONE);

                    // The text is also cleared, so a hidden row keeps no stale status.
                    text.setText(null);
                }

                text = mHeaderView.findViewById(R.id.category);
                ImageView icon = mHeaderView.findViewById(R.id.header_icon);
                // A node-specific icon URL takes priority over the generic icon of its type.
                if (mNode.getIconUrl() != null) {
                    // The application context is passed so the image load is not tied to this
                    // activity's lifetime.
                    Utils.loadImage(getActivity().getApplicationContext(), mNode.getIconUrl(), icon);
                } else {
                    Utils.loadImage(getActivity().getApplicationContext(), mNode.getType().getIcon(), icon);
                }
            }
        }
    }

    /**
     * Lists the links of a node in two sections, signals and then slots, and opens or deletes a
     * link from its row.
     */
    public static class RulesFragment extends AbstractItemSectionListPageFragment<HomeNode.Link> {
        @Override
        public StickyListHeadersAdapter createListAdapter(ArrayList<HomeNode.Link> initialItems) {
            // The adapter gets the initial list directly, so changes to that list show after
            // notifyDataSetChanged.
            return new NodeAdapter(getActivity(), initialItems);
        }

        @Override
        public void configureView(View view, Bundle savedInstanceState) {
            super.configureView(view, savedInstanceState);

            setEmptyText(getString(R.string.home_node_rules_empty_text));
        }

        @Override
        public void onListItemClick(ListView listView, View v, int position, long id) {
            // A link's id refers to another node, so opening it starts a new instance of this
            // activity by id, which goes through loadNode.
            HomeNode.Link link = mItems.get(position);
            Intent intent = new Intent(getActivity(), HomeNodeEndpointsActivity.class);
            intent.putExtra("homeNodeId", link.getId());
            startActivity(intent);
        }

        /**
         * Delete is the only menu action handled; every item returns false.
         */
        public final boolean onNodeMenuItemClicked(HomeNode.Link link, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_delete_link:
                    deleteLink(link);
                    break;
            }
            return false;
        }

        public final void deleteLink(HomeNode.Link link) {
            // Unlike the other requests here, this one is enqueued without an activity, so the
            // callback checks for the activity itself before reporting errors.
            EvlevelOsService.Factory.getInstance().deleteHomeLink(link.getLinkId()).enqueue(new FbxCallback<HomeLink>() {
                @Override
                public void onSuccess(HomeLink data) {
                    // The link is removed from the item list locally and the list is redrawn, with
                    // no reload from the server.
                    mItems.remove(link);
                    ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
                }

                @Override
                public void onFailure(ApiException exception) {
                    AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
                    if (activity != null) {
                        activity.displayError(exception);
                    }
                }
            });
        }

        /**
         * ArrayAdapter inflates cell_home_node and writes the item's toString into cell_title;
         * getView then sets the real label over that text.
         */
        public class NodeAdapter extends ArrayAdapter<HomeNode.Link> implements StickyListHeadersAdapter {
            public NodeAdapter(Context context, List<HomeNode.Link> items) {
                super(context, R.layout.cell_home_node, R.id.cell_title, items);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                // The holder is stored as a view tag, so a recycled row keeps its holder and its
                // menu listener and is not looked up again.
                ViewHolder holder = (ViewHolder) view.getTag(R.id.viewHolder);
                if (holder == null) {
                    holder = new ViewHolder(view);
                }

                final HomeNode.Link link = getItem(position);

                // The current link is stored on the row, so the menu listener reads whichever link
                // the recycled row shows at click time.
                view.setTag(R.id.item, link);

                holder.title.setText(link.getLabel());
                holder.desc.setText(link.getType().getLabel());
                if (link.getStatus() != null) {
                    // The raw enum constant name is shown as the status, not a translated string.
                    holder.status.setText(link.getStatus().name());
                } else {
                    holder.status.setText(null);
                }

                Utils.loadImage(getContext().getApplicationContext(), link.getType().getIcon(), holder.icon);

                return view;
            }

            @Override
            public View getHeaderView(int position, View convertView, ViewGroup parent) {
                HeaderViewHolder holder;
                // A new header view creates a holder that tags itself on the view; a recycled one
                // takes its holder back from that tag.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_list_section_header, parent, false);
                    holder = new HeaderViewHolder(convertView);
                } else {
                    holder = (HeaderViewHolder) convertView.getTag();
                }

                // Header id 0 is the signals section and 1 is the slots section, as decided by
                // getHeaderId.
                switch ((int) getHeaderId(position)) {
                    case 0: {
                        holder.text.setText(R.string.home_node_rules_section_signals);
                        break;
                    }
                    case 1: {
                        holder.text.setText(R.string.home_node_rules_section_slots);
                        break;
                    }
                }

                return convertView;
            }

            @Override
            public long getHeaderId(int position) {
                HomeNode.Link link = getItem(position);
                // Uses the signal count from the fragment arguments: positions below it are
                // signals and all others are slots. With no count stored, every row counts as a
                // slot.
                if (position < getArguments().getInt("signalCount", 0)) {
                    return 0;
                }

                return 1;
            }

            public class ViewHolder {
                public TextView title, desc, status;
                public ImageView icon;

                public ViewHolder(View view) {
                    title = view.findViewById(R.id.cell_title);
                    desc = view.findViewById(R.id.desc);
                    status = view.findViewById(R.id.cell_status);
                    icon = view.findViewById(R.id.cell_icon);

                    // The overflow button opens a popup with the rule context menu for the row's
                    // current link.
                    final View menu = view.findViewById(R.id.menu);
                    menu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // The link is read from the row tag at click time and not captured in
                            // the holder, because the same row shows other links after recycling.
                            final HomeNode.Link link = (HomeNode.Link) view.getTag(R.id.item);
                            PopupMenu popup = new PopupMenu(v.getContext(), v);
                            popup.getMenuInflater().inflate(R.menu.context_home_rule, popup.getMenu());
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    return onNodeMenuItemClicked(link, item);
                                }
                            });
                            popup.show();
                        }
                    });
                    // A focusable child in a ListView row would stop the row itself from receiving
                    // item clicks, so the button is made non-focusable.
                    menu.setFocusable(false);

                    view.setTag(R.id.viewHolder, this);
                }
            }

            public class HeaderViewHolder {
                public final TextView text;

                /**
                 * The holder tags itself on the header view, which getHeaderView reads back when
                 * it reuses a convertView.
                 */
                private HeaderViewHolder(View view) {
                    text = view.findViewById(R.id.title);

                    view.setTag(this);
                }
            }
        }

    }
}
