/*
 * Runs a three-step wizard in one activity that adds a rule to a home node, then sends it to the
 * remote service. SelectNewRuleFragment lists the rules offered for mNodeId, and a tap calls
 * onRuleSelected, which swaps in SelectRuleNodesFragment. That fragment's confirm button hands the
 * role configurations and a node-selection matrix to onNodesConfigurationDone, which posts them.
 * For template rules the create call may reply with fields to fill; ConfigurationFieldsFragment
 * then collects the answers and posts again through onFieldsConfigurationDone. The activity holds
 * the shared wizard state and keeps it across recreation through the saved-instance bundle.
 */
package fr.evlevel.android.compagnon.automation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.MainAutomationActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ui.AbstractItemListFragment;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.HomeNodeRule;
import fr.evlevel.android.fbxosapi.entity.HomeNodeRuleConfiguration;
import fr.evlevel.android.fbxosapi.entity.HomeRuleConfigurationField;
import fr.evlevel.android.fbxosapi.entity.HomeTemplate;
import fr.evlevel.android.fbxosapi.requestdata.HomeNodeRuleConfigurationData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the wizard state between fragment swaps; the fields are filled in by the fragments'
 * callbacks in step order.
 */
public class HomeScenarioCreationActivity extends AbstractBaseActivity {

    // Data
    public HomeTemplate mTemplate;
    /**
     * Node the rules are offered for, read from the "nodeId" intent extra; it is 0 when the extra
     * is absent.
     */
    public long mNodeId;
    /**
     * Chosen rule; its type picks the endpoint in postSettings, so onRuleSelected must run before
     * any post.
     */
    public HomeNodeRule mRule;
    /**
     * Row i matches mConfigurations entry i and column j matches that configuration's node j; a
     * null row means nothing was picked for that role.
     */
    public boolean[][] mSelection;
    public ArrayList<HomeNodeRuleConfiguration> mConfigurations;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        // Only on first creation; on recreation the fragment manager restores the current step's
        // fragment itself, and the fields come back from the bundle under the same keys that
        // onSaveInstanceState writes.
        if (savedInstanceState == null) {
            Fragment fragment = new SelectNewRuleFragment();
            Bundle args = new Bundle();
            mNodeId = getIntent().getLongExtra("nodeId", 0);
            args.putLong("nodeId", mNodeId);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        } else {
            mTemplate = savedInstanceState.getParcelable("template");
            mNodeId = savedInstanceState.getLong("nodeId");
            mRule = savedInstanceState.getParcelable("rule");
            // A boolean[][] goes through the bundle as a Serializable, so it needs the cast back.
            mSelection = (boolean[][]) savedInstanceState.getSerializable("selection");
            mConfigurations = savedInstanceState.getParcelableArrayList("configuration");
        }
    }

    @Override public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("nodeId", mNodeId);
        outState.putParcelable("template", mTemplate);
        outState.putParcelable("rule", mRule);
        outState.putSerializable("selection", mSelection);
        outState.putParcelableArrayList("configuration", mConfigurations);
    }

    public void onRuleSelected(HomeNodeRule rule) {
        mRule = rule;
        // Replace rather than add, so the container holds only the current step's fragment.
        Fragment fragment = SelectRuleNodesFragment.newInstance(rule, mNodeId);

        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    /**
     * Called by the node-selection step's confirm button; null means no field answers exist yet
     * for this first post.
     */
    public void onNodesConfigurationDone(ArrayList<HomeNodeRuleConfiguration> nodeConfiguration, boolean[][] selection) {
        mConfigurations = nodeConfiguration;
        mSelection = selection;
        postSettings(null);
    }

    /**
     * Second post for template rules: the answers are in the same order as the fields the service
     * returned, and the roles are rebuilt from the stored selection.
     */
    public void onFieldsConfigurationDone(List<Object> result) {
        postSettings(result);
    }

    /**
     * Builds one Role per configuration, listing the ids of its checked nodes in node order. For
     * example, with nodes [A id 5, B id 9] and the row {false, true}, the role gets ids [9]. A
     * null row still adds a Role with an empty id array, so the roles stay index-aligned with
     * mConfigurations.
     */
    public final ArrayList<HomeNodeRuleConfigurationData.Role> createNodeRoles() {
        ArrayList<HomeNodeRuleConfigurationData.Role> roles =
                new ArrayList<>(mConfigurations.size());
        for (int i = 0; i < mConfigurations.size(); i++) {
            HomeNodeRuleConfiguration configuration = mConfigurations.get(i);
            ArrayList<Long> selectedIds = new ArrayList<>();
            // A row stays null until the user picks in a dialog, unless its configuration has
            // exactly one node, which is preselected.
            boolean[] sel = mSelection[i];
            if (sel != null) {
                for (int j = 0; j < sel.length; j++) {
                    if (sel[j]) {
                        selectedIds.add(configuration.nodes.get(j).getId());
                    }
                }
            }
            // Unboxed into a primitive array for the Role constructor.
            long[] ids = new long[selectedIds.size()];
            for (int j = 0; j < selectedIds.size(); j++) {
                ids[j] = selectedIds.get(j);
            }
            roles.add(new HomeNodeRuleConfigurationData.Role(configuration.role, ids));
        }
        return roles;
    }

    /**
     * Sends the current roles, plus the field answers for template rules, to the endpoint that
     * matches mRule.type. On failure the error goes to displayError and the current step stays on
     * screen.
     */
    public void postSettings(List<Object> result) {

        // Result is null when there is no fields to configure
        if (result == null) {
            // An empty list keeps the create request's answers non-null.
            result = new ArrayList<>(0);
        }

        // Generate roles data
        ArrayList<HomeNodeRuleConfigurationData.Role> roles = createNodeRoles();

        // Depending on rule type, use the corresponding endpoint
        switch (mRule.type) {
            // Template rules are created by name. If the reply holds fields, the fields step is
            // shown and its confirm button posts again with the answers; a null or empty reply
            // ends the wizard.
            case template:
                // This case may return a rule configuration which we must configure again
                EvlevelOsService.Factory.getInstance().createHomeNodeRule(mRule.name,
                        new HomeNodeRuleConfigurationData.Create(roles, result))
                        .enqueue(new FbxCallback<List<HomeRuleConfigurationField>>() {
                            @Override public void onSuccess(List<HomeRuleConfigurationField> fields) {
                                if (fields != null && fields.size() > 0) {
                                    // The field list is handed to the new fragment under the
                                    // "initial_items" argument key.
                                    Fragment fragment = new ConfigurationFieldsFragment();
                                    Bundle args = new Bundle();
                                    args.putParcelableArrayList("initial_items",
                                            new ArrayList<>(fields));
                                    fragment.setArguments(args);
                                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
                                } else {
                                    backToDashboard();
                                }
                            }

                            @Override public void onFailure(ApiException error) {
                                HomeScenarioCreationActivity.this.displayError(error);
                            }
                        });
                break;
            // Existing rules are edited by id with the roles only; the field answers are not sent
            // on this path. Success returns RESULT_OK to the caller and closes the activity.
            case node:
                EvlevelOsService.Factory.getInstance().editHomeNodeRule(mRule.id,
                        new HomeNodeRuleConfigurationData(roles))
                        .enqueue(new FbxCallback<List<HomeRuleConfigurationField>>() {
                            @Override public void onSuccess(List<HomeRuleConfigurationField> value) {
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override public void onFailure(ApiException error) {
                                HomeScenarioCreationActivity.this.displayError(error);
                            }
                        });
                break;
        }
    }

    public void backToDashboard() {
        // Back to dashboard
        Intent intent = new Intent(getApplicationContext(), MainAutomationActivity.class);
        // Requests the dashboard view through the "showDashboard" extra.
        intent.putExtra("showDashboard", true);
        // With CLEAR_TOP, if the target activity is already in the task, the activities above it,
        // this one included, are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        Toast.makeText(getApplicationContext(), R.string.home_rule_node_creation_confirmation,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * First step: lists the rules that can be added to the node and forwards a tapped rule to the
     * hosting activity.
     */
    public static class SelectNewRuleFragment extends AbstractItemListFragment<HomeNodeRule> {
        public long mNodeId;

        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Requires the "nodeId" argument set by the activity; the list is fetched again on
            // every onCreate.
            mNodeId = getArguments().getLong("nodeId");
            Activity activity = getActivity();
            activity.setTitle(getString(R.string.home_node_select_new_rule_title));
            getRules();
        }

        public final void getRules() {
            EvlevelOsService.Factory.getInstance().getHomeNodeNewRules(mNodeId).enqueue(new FbxCallback<List<HomeNodeRule>>() {
                @Override
                public void onSuccess(List<HomeNodeRule> result) {
                    // The reply can arrive after the fragment is detached; getActivity is then
                    // null and the result is dropped.
                    if (getActivity() != null) {
                        setItems(new ArrayList<>(result));
                    }
                }

                @Override
                public void onFailure(ApiException error) {
                    AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
                    if (activity != null) {
                        activity.displayError(error, true);
                    }
                }
            });
        }

        @Override public void onListItemClick(AbsListView l, View v, int position, long id) {
            HomeNodeRule rule = mItems.get(position);
            AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
            // The instanceof guard makes a tap do nothing when the fragment is hosted by another
            // activity.
            if (activity instanceof HomeScenarioCreationActivity) {
                ((HomeScenarioCreationActivity) activity).onRuleSelected(rule);
            }
        }

        @Override public ListAdapter createListAdapter(ArrayList<HomeNodeRule> items) {
            return new Adapter(getActivity(), items);
        }

        public static class Adapter extends ArrayAdapter<HomeNodeRule> {

            public Adapter(Context context, ArrayList<HomeNodeRule> items) {
                // The base ArrayAdapter inflates the cell and writes the item's toString into
                // R.id.label; getView then overwrites that text with the real labels.
                super(context, R.layout.cell_home_node_rule, R.id.label, items);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // The holder is cached on the row view under the R.id.cell_home tag, so a recycled
                // row skips the lookups; a new holder tags itself in its constructor.
                ViewHolder holder = (ViewHolder) view.getTag(R.id.cell_home);

                if (holder == null) {
                    holder = new ViewHolder(view);
                }

                holder.label.setText(getItem(position).label);
                holder.roleLabel.setText(getItem(position).roleLabel);

                return view;
            }

            public static class ViewHolder {
                public TextView label;
                public TextView roleLabel;

                public ViewHolder(View view) {
                    label = view.findViewById(R.id.label);
                    roleLabel = view.findViewById(R.id.roleLabel);
                    view.setTag(R.id.cell_home, this);
                }
            }
        }
    }

    /**
     * Second step: for each role configuration the user picks nodes. The picks are kept in
     * mSelection, whose rows follow the order of mConfigurationList and mItems.
     */
    public static class SelectRuleNodesFragment extends AbstractItemListFragment<HomeNodeRuleConfiguration> {
        public ArrayList<HomeNodeRuleConfiguration> mConfigurationList;
        public boolean[][] mSelection;
        public HomeNodeRule mRule;
        public long mNodeId;

        /**
         * Rule and node id travel as arguments so they are still present when the fragment is
         * recreated.
         */
        public static SelectRuleNodesFragment newInstance(HomeNodeRule rule, long nodeId) {
            Bundle args = new Bundle();
            args.putParcelable("rule", rule);
            args.putLong("nodeId", nodeId);
            SelectRuleNodesFragment fragment = new SelectRuleNodesFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mRule = getArguments().getParcelable("rule");
            mNodeId = getArguments().getLong("nodeId");
            // On recreation the list and matrix are restored instead of fetched again, so earlier
            // picks survive.
            if (savedInstanceState != null) {
                mSelection = (boolean[][]) savedInstanceState.getSerializable("selection");
                mConfigurationList = savedInstanceState.getParcelableArrayList("configurationList");
            } else {
                getRuleConfiguration();
            }
            getActivity().setTitle(getString(R.string.home_node_select_rule_nodes_title));
        }

        @Override public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putSerializable("selection", mSelection);
            outState.putParcelableArrayList("configurationList", mConfigurationList);
        }

        /**
         * Adds a confirm footer that passes the current list and matrix to the activity.
         * isSelectable false keeps the footer from acting as a list item, so onListItemClick never
         * receives its position.
         */
        @Override public void configureView(View view, Bundle savedInstanceState) {
            super.configureView(view, savedInstanceState);

            ListView listView = (ListView) getListView();
            @SuppressLint("InflateParams")
            View buttonView = View.inflate(getActivity(), R.layout.home_pairing_field_button, null);
            Button button = buttonView.findViewById(R.id.button);
            button.setText(R.string.home_rule_node_selection_confirmation_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    HomeScenarioCreationActivity activity = (HomeScenarioCreationActivity) getActivity();
                    if (activity != null) {
                        activity.onNodesConfigurationDone(mConfigurationList, mSelection);
                    }
                }
            });
            listView.addFooterView(buttonView, null, false);
        }

        /**
         * One callback serves both endpoints. The template path queries by rule name and the node
         * path by rule id, each with the rule's role.
         */
        public void getRuleConfiguration() {
            FbxCallback<List<HomeNodeRuleConfiguration>> callback = new FbxCallback<List<HomeNodeRuleConfiguration>>() {
                @Override public void onSuccess(List<HomeNodeRuleConfiguration> result) {
                    if (getActivity() != null) {
                        mConfigurationList = new ArrayList<>(result);
                        // Rows start null; a configuration with a single node is preselected as
                        // {true}. onListItemClick opens no dialog for such rows, so that pick
                        // cannot be changed.
                        mSelection = new boolean[result.size()][];
                        for (int i = 0; i < mConfigurationList.size(); i++) {
                            if (mConfigurationList.get(i).nodes.size() == 1) {
                                mSelection[i] = new boolean[]{true};
                            }
                        }
                        // The list gets its own copy; mItems and mConfigurationList are separate
                        // lists in the same order.
                        setItems(new ArrayList<>(result));
                    }
                }

                @Override public void onFailure(ApiException error) {
                    AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
                    if (activity != null) {
                        activity.displayError(error, true);
                    }
                }
            };

            switch (mRule.type) {
                case template:
                    EvlevelOsService.Factory.getInstance().getHomeNodeTemplateRuleConfiguration(mNodeId, mRule.name, mRule.role)
                            .enqueue(callback);
                    break;
                case node:
                    EvlevelOsService.Factory.getInstance().getHomeNodeExistingRuleConfiguration(mNodeId, mRule.id, mRule.role)
                            .enqueue(callback);
                    break;
            }
        }

        /**
         * Only configurations with more than one node open a dialog. The multi flag chooses
         * between checkboxes and a single choice.
         */
        @Override public void onListItemClick(AbsListView l, View v, final int position, long id) {
            final HomeNodeRuleConfiguration config = mItems.get(position);
            if (config.nodes.size() > 1) {
                int nodesCount = config.nodes.size();
                CharSequence[] nodeItems = new CharSequence[nodesCount];
                for (int i = 0; i < nodesCount; i++) {
                    nodeItems[i] = config.nodes.get(i).getLabel();
                }
                // May be null; setMultiChoiceItems accepts null checked items and then shows none
                // checked.
                boolean[] selection = mSelection[position];
                if (config.multi) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(config.label)
                            .setMultiChoiceItems(nodeItems, selection, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    // The row is read again in each tick because the first tick
                                    // creates it lazily. Each change is written at once, and OK
                                    // only refreshes the summaries.
                                    boolean[] selection = mSelection[position];
                                    if (selection == null) {
                                        selection = new boolean[config.nodes.size()];
                                        mSelection[position] = selection;
                                    }
                                    selection[which] = isChecked;
                                }
                            })
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
                                }
                            })
                            .show();
                } else {
                    // The first checked index becomes the preselected radio item; -1 shows none
                    // selected.
                    int selectedIndex = -1;
                    if (selection != null) {
                        for (int i = 0; i < selection.length; i++) {
                            if (selection[i]) {
                                selectedIndex = i;
                                break;
                            }
                        }
                    }
                    final int finalSelectedIndex = selectedIndex;
                    new AlertDialog.Builder(getActivity())
                            .setTitle(config.label)
                            .setSingleChoiceItems(nodeItems, selectedIndex, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    boolean[] selection = mSelection[position];
                                    if (selection == null) {
                                        selection = new boolean[config.nodes.size()];
                                        mSelection[position] = selection;
                                    }
                                    // Clears the choice captured when the dialog opened, so the
                                    // row holds at most one true. For example, {true, false,
                                    // false} becomes {false, false, true} after picking item 2.
                                    if (finalSelectedIndex >= 0) {
                                        selection[finalSelectedIndex] = false;
                                    }
                                    selection[which] = true;
                                    dialog.dismiss();
                                    ((Adapter) getListAdapter()).notifyDataSetChanged();
                                }
                            })
                            .show();
                }
            }
        }

        @Override public ListAdapter createListAdapter(ArrayList<HomeNodeRuleConfiguration> items) {
            return new Adapter(getActivity(), items);
        }

        /**
         * An inner, non-static class, so getView can read the fragment's mSelection and
         * mConfigurationList.
         */
        public class Adapter extends ArrayAdapter<HomeNodeRuleConfiguration> {

            public Adapter(Context context, List<HomeNodeRuleConfiguration> items) {
                super(context, R.layout.cell_home_node_rule_configuration, R.id.label, items);
            }

            @Override public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ViewHolder holder = (ViewHolder) view.getTag(R.id.cell_home);

                if (holder == null) {
                    holder = new ViewHolder(view);
                }

                HomeNodeRuleConfiguration item = getItem(position);
                holder.label.setText(item.label);
                // The summary joins the labels of the checked nodes, for example "Lamp, Plug"; a
                // null row or one with nothing checked shows the hint.
                boolean[] selection = mSelection[position];
                if (selection != null) {
                    ArrayList<String> labelList = new ArrayList<>();
                    for (int i = 0; i < selection.length; i++) {
                        if (selection[i]) {
                            labelList.add(mConfigurationList.get(position).nodes.get(i).getLabel());
                        }
                    }
                    if (labelList.size() > 0) {
                        holder.selection.setText(TextUtils.join(", ", labelList));
                    } else {
                        holder.selection.setText(R.string.home_rule_node_selection_hint);
                    }
                } else {
                    holder.selection.setText(R.string.home_rule_node_selection_hint);
                }

                return view;
            }

            public class ViewHolder {
                public TextView label;
                public TextView selection;

                public ViewHolder(View view) {
                    label = view.findViewById(R.id.label);
                    selection = view.findViewById(R.id.selection);
                    view.setTag(R.id.cell_home, this);
                }
            }
        }
    }

    /**
     * Third step for template rules: mResult holds one answer per field at the same index. The
     * answer is an item id for select fields, a String for input fields and a Boolean for
     * checkboxes.
     */
    public static class ConfigurationFieldsFragment extends AbstractItemListFragment<HomeRuleConfigurationField> {
        public ArrayList<Object> mResult;

        @Override public ListAdapter createListAdapter(ArrayList<HomeRuleConfigurationField> items) {
            return new Adapter(getActivity(), items);
        }

        /**
         * Every time items are set, the answers are reset to nulls sized to the list; three fields
         * give [null, null, null].
         */
        @Override public void setItems(ArrayList<HomeRuleConfigurationField> items) {
            super.setItems(items);
            mResult = new ArrayList<>(items.size());
            for (int i = 0; i < items.size(); i++) {
                mResult.add(null);
            }
        }

        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getActivity().setTitle(getString(R.string.home_node_configure_new_rule_title));
        }

        @Override public void configureView(View view, Bundle savedInstanceState) {
            super.configureView(view, savedInstanceState);
            ListView listView = (ListView) getListView();
            @SuppressLint("InflateParams")
            View buttonView = View.inflate(getActivity(), R.layout.home_pairing_field_button, null);
            Button button = buttonView.findViewById(R.id.button);
            button.setText(R.string.home_rule_node_selection_confirmation_button);
            // Sends the answers as they stand; fields the user never touched stay null.
            button.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    HomeScenarioCreationActivity activity = (HomeScenarioCreationActivity) getActivity();
                    if (activity != null) {
                        activity.onFieldsConfigurationDone(mResult);
                    }
                }
            });
            listView.addFooterView(buttonView, null, false);
        }

        @Override public void onListItemClick(AbsListView l, View v, final int position, long id) {
            final HomeRuleConfigurationField field = mItems.get(position);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(field.text);
            switch (field.widget) {
                case select:
                    CharSequence[] items = new CharSequence[field.items.size()];
                    int selected = -1;
                    for (int i = 0; i < field.items.size(); i++) {
                        HomeRuleConfigurationField.SelectItem selectItem = field.items.get(i);
                        items[i] = selectItem.label;
                        // The stored id is compared with each item's id; a null answer matches
                        // none, so selected stays -1 and no radio is checked.
                        if (selectItem.id.equals(mResult.get(position))) {
                            selected = i;
                        }
                    }
                    builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            mResult.set(position, field.items.get(which).id);
                            dialog.dismiss();
                            ((Adapter) getListAdapter()).notifyDataSetChanged();
                        }
                    });
                    break;
                case input:
                    final AppCompatEditText view = new AppCompatEditText(getActivity());
                    Object old = mResult.get(position);
                    if (old != null) {
                        // Prefills the editor with the earlier answer; the new text is stored only
                        // when OK is pressed, so cancel keeps the old answer.
                        view.setText(old.toString());
                    } else {
                        view.setText(null);
                    }
                    builder.setView(Utils.makeDialogCustomView(view));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialogInterface, int i) {
                            mResult.set(position, view.getText().toString());
                            ((Adapter) getListAdapter()).notifyDataSetChanged();
                        }
                    });
                    break;
                // Checkboxes toggle without a dialog, and null counts as unchecked, so the first
                // tap stores true. The early return skips showing the builder.
                case checkbox:
                    Boolean checked = (Boolean) mResult.get(position);
                    if (checked == null || !checked) {
                        mResult.set(position, true);
                    } else {
                        mResult.set(position, false);
                    }
                    ((Adapter) getListAdapter()).notifyDataSetChanged();
                    return;
                // Button fields open a dialog with only the title and the cancel button.
                case button:
                    break;
            }
            builder.setNegativeButton(android.R.string.cancel, null);

            builder.show();
        }

        public class Adapter extends ArrayAdapter<HomeRuleConfigurationField> {

            public Adapter(Context context, List<HomeRuleConfigurationField> items) {
                super(context, R.layout.cell_home_rule_configuration_field, R.id.label, items);
            }

            @Override public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                HomeRuleConfigurationField item = getItem(position);
                ViewHolder holder = (ViewHolder) view.getTag(R.id.cell_home);
                if (holder == null) {
                    holder = new ViewHolder(view);
                }
                holder.label.setText(item.text);
                // The checkbox shows only for checkbox fields; the visibility is set on every bind
                // because rows are recycled.
                holder.checkBox.setVisibility(item.widget == HomeRuleConfigurationField.Widget.checkbox
                        ? View.VISIBLE : View.GONE);
                // Cleared first, since a recycled row may still show another field's answer.
                holder.value.setText(null);
                switch (item.widget) {
                    case select:
                        for (HomeRuleConfigurationField.SelectItem selectItem : item.items) {
                            // A select answer is an item id; the label of the matching item is
                            // shown, and nothing is shown when no id matches.
                            String selected = (String) mResult.get(position);
                            if (selectItem.id.equals(selected)) {
                                holder.value.setText(selectItem.label);
                                break;
                            }
                        }
                        break;
                    case input:
                        holder.value.setText((String) mResult.get(position));
                        break;
                    case checkbox:
                        Boolean checked = (Boolean) mResult.get(position);
                        holder.checkBox.setChecked(checked != null && checked);
                        // Not clickable, so a tap goes to the row and is toggled through
                        // onListItemClick instead.
                        holder.checkBox.setClickable(false);
                        break;
                    case button:
                        break;
                }
                return view;
            }

            /**
             * Rows with the four known widget kinds are tappable; any other widget value disables
             * the row.
             */
            @Override public boolean isEnabled(int position) {
                switch (getItem(position).widget) {
                    case button:
                    case select:
                    case input:
                    case checkbox:
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public boolean areAllItemsEnabled() {
                // Returning false makes ListView ask isEnabled for each row.
                return false;
            }

            public class ViewHolder {
                public TextView label;
                public TextView value;
                public CheckBox checkBox;

                public ViewHolder(View view) {
                    label = view.findViewById(R.id.label);
                    value = view.findViewById(R.id.subtitle);
                    checkBox = view.findViewById(R.id.checkbox);
                    view.setTag(R.id.cell_home, this);
                }
            }
        }
    }
}
