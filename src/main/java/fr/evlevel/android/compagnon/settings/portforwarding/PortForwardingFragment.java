/*
 * Shows the box's port-forwarding rules in a list with a single sticky section, topped by a header
 * row that edits the DMZ address and its on/off state. configureView builds the header and asks
 * for the DMZ configuration. When that answer arrives, setDMZConfiguration fills the header and
 * the rule list is then requested, and setItems sorts the rules before display. A successful
 * switch toggle or delete reloads the list, and so does an OK result from the configuration
 * activity. mHeaderView and mDMZConfiguration are shared between the header listeners and the
 * network callbacks, and mHeaderView is null before configureView and after onDestroyView.
 */
package fr.evlevel.android.compagnon.settings.portforwarding;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ViewPagerActivity;
import fr.evlevel.android.compagnon.ui.AbstractItemSectionListPageFragment;
import fr.evlevel.android.compagnon.utils.IpTextWatcher;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.DMZConfiguration;
import fr.evlevel.android.fbxosapi.entity.PortForwardingConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class PortForwardingFragment extends AbstractItemSectionListPageFragment<PortForwardingConfig.Result> {

    /**
     * Header row holding the DMZ address field, validate button and switch. It is set in
     * configureView and cleared in onDestroyView, so setDMZConfiguration can skip answers that
     * arrive after the view is gone.
     */
    public View mHeaderView;
    /**
     * Last DMZ configuration received from the service, null until the first answer. The header's
     * text watcher compares the field against its ip to hide the validate button when the address
     * is unchanged.
     */
    public DMZConfiguration mDMZConfiguration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the refresh and share items handled in
        // onOptionsItemSelected appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers this fragment at index 0 only when the host is a ViewPagerActivity; any other
        // context is left alone.
        if (context instanceof ViewPagerActivity) {
            ((ViewPagerActivity) context).setFragment(0, this);
        }
    }

    @Override
    public void configureView(View view, Bundle savedInstanceState) {
        // No parent is given because the row is added to the list as a header below, not to a
        // container.
        View headerView = View.inflate(getActivity(), R.layout.include_dmz, null);

        final View validateButton = headerView.findViewById(R.id.validate);
        final EditText ipField = headerView.findViewById(R.id.ip_field);

        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validating always sends the DMZ as enabled with the typed address, so it also
                // turns the DMZ on. The keyboard is hidden afterwards.
                onDMZConfigurationChanged(true, ipField.getText().toString());
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(ipField.getWindowToken(), 0);
            }
        });

        // Returning false leaves the editor action unconsumed, so the default handling of that
        // action still runs after the DMZ is sent.
        ipField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onDMZConfigurationChanged(true, ipField.getText().toString());
                return false;
            }
        });

        ipField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button is hidden while the text matches the loaded DMZ address (none before
                // the first answer), or while it is non-empty and not four dot-separated parts. An
                // empty field shows the button.
                // "192.168.1" splits into 3 parts and so does "1.2.3.", because split drops
                // trailing empty strings. Both hide the button.
                if (mDMZConfiguration != null && s.toString().equals(mDMZConfiguration.ip) || !TextUtils.isEmpty(s) && s.toString().split("\\.").length != 4) {
                    validateButton.setVisibility(View.GONE);
                } else {
                    validateButton.setVisibility(View.VISIBLE);
                }
            }
        });
        ipField.addTextChangedListener(new IpTextWatcher(ipField));

        mHeaderView = headerView;
        // Header rows shift list positions, which is why onListItemClick reads the item through
        // the list view's getItemAtPosition rather than indexing the adapter.
        getListView().addHeaderView(headerView);

        // One call refreshes both parts: the DMZ request's success chains into the rule list
        // request.
        startGetDMZConfigurationRequest();
    }

    @Override
    public void onFloatingActionMenuItemClicked(int id) {
        // Request code 4569 opens the editor with no rule to edit. onActivityResult reloads the
        // list on RESULT_OK for it and for 4568.
        if (id == R.id.add) {
            final Intent intent = new Intent(getContext(), PortForwardingConfigurationActivity.class);
            Bundle bundle = getArguments();
            // The fragment's arguments, which checkPort reads for minPort and maxPort, are passed
            // on to the editor.
            if (bundle != null)
                intent.putExtras(bundle);
            startActivityForResult(intent, 4569);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.port_forwarding, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            // Refresh goes through the DMZ request, which reloads the rules when it succeeds.
            case R.id.refresh:
                startGetDMZConfigurationRequest();
                break;
            case R.id.share:
                shareAsText();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // True marks refresh or share as handled; any other id goes to the superclass.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 4568:
            case 4569:
                // A cancelled editor leaves the list as it is, with no reload.
                if (resultCode == Activity.RESULT_OK) {
                    startGetPortForwardingRequest();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean displayFloatingActionMenu() {
        // Turns the floating action menu on; its add item is handled in
        // onFloatingActionMenuItemClicked.
        return true;
    }

    @Override
    public StickyListHeadersAdapter createListAdapter(ArrayList<PortForwardingConfig.Result> objects) {
        return new PortForwardingAdapter(getActivity(), objects);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        onPortForwardingSelected((PortForwardingConfig.Result) l.getItemAtPosition(position));
    }

    @Override
    public void setItems(ArrayList<PortForwardingConfig.Result> items) {
        if (items != null) {
            // Sorts in place by ascending LAN port before handing the list to the base class; a
            // null list passes through unsorted. With lhs 443 and rhs 80 the result is 363, so 80
            // comes first. Values in the 0..65535 port range cannot overflow the subtraction.
            Collections.sort(items, new Comparator<PortForwardingConfig.Result>() {
                @Override
                public int compare(PortForwardingConfig.Result lhs, PortForwardingConfig.Result rhs) {
                    return lhs.lanPort - rhs.lanPort;
                }
            });
        }
        super.setItems(items);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets setDMZConfiguration see that the header no longer exists.
        mHeaderView = null;
    }

    public class PortForwardingAdapter extends ArrayAdapter<PortForwardingConfig.Result> implements StickyListHeadersAdapter {


        public PortForwardingAdapter(Context context, List<PortForwardingConfig.Result> objects) {
            // ArrayAdapter writes each item's toString into R.id.title; getView fills the other
            // views of the cell.
            super(context, R.layout.cell_port_forwarding, R.id.title, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view still carries its holder under R.id.cell_holder, so listeners are
            // attached once per cell. A new view gets a holder that stores itself on the cell.
            View view = super.getView(position, convertView, parent);
            ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.cell_holder);
            if (viewHolder == null) {
                viewHolder = new ViewHolder(view);
            }
            PortForwardingConfig.Result config = getItem(position);
            // The holder's listeners are created once per cell, so they read the rule from this
            // tag to act on the rule shown now, not the first one bound.
            view.setTag(R.id.tag, config);

            if (config.srcIp.equals("0.0.0.0"))
                viewHolder.ip.setText(config.lanIp);
            else
                viewHolder.ip.setText(config.srcIp + " → " + config.lanIp);

            // The quantity is the number of ports in the range and picks the plural form. For
            // example 8000..8010 gives 11, and a single port 80..80 gives 1.
            String range = getResources().getQuantityString(R.plurals.port_forwarding_source_port, config.wanPortEnd - config.wanPortStart + 1, config.wanPortStart, config.wanPortEnd);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // The LAN port is shown only when it differs from the first WAN port. For example
            // 8080..8080 forwarded to 80 shows the range followed by "→ 80".
            if (config.wanPortStart.equals(config.lanPort)) {
                builder.append(range);
            } else {
                builder.append(range + " → " + config.lanPort);
            }

            // If either end of the WAN range falls outside the bounds checked by checkPort, a
            // warning is appended and the whole text is coloured, because the span runs from 0 to
            // the full length.
            if (!checkPort(config.wanPortStart) || !checkPort(config.wanPortEnd)) {
                String warning = getString(R.string.connection_config_port_range_warning);
                builder.append(warning);
                int warningColor = getResources().getColor(R.color.signal_lv1);
                builder.setSpan(new ForegroundColorSpan(warningColor), 0, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            viewHolder.port.setText(builder);

            // setChecked fires the holder's listener. That listener sends an edit only when the
            // new state differs from config.enabled, so binding a row sends no request.
            viewHolder.on.setChecked(config.enabled);

            return view;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            // Header cells are recycled with their HeaderViewHolder kept in the plain tag.
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_list_section_header, parent, false);

                holder.text =  convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            holder.text.setText(getSectionTitle(position));

            return convertView;
        }

        /**
         * Every position has the same title, matching the single header id below.
         */
        public String getSectionTitle(int position) {
            return getContext().getString(R.string.port_forwarding_header_title);
        }
        @Override
        public long getHeaderId(int position) {
            // All items share a single section
            return 0;
        }
        public class HeaderViewHolder {
            public TextView text;
        }
        public class ViewHolder {
            public final TextView port;
            public final TextView ip;
            public final Switch on;

            public ViewHolder(final View cell) {
                this.port = cell.findViewById(R.id.port);
                this.ip = cell.findViewById(R.id.ip);
                this.on = cell.findViewById(R.id.switch_);
                on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        PortForwardingConfig.Result config = (PortForwardingConfig.Result) cell.getTag(R.id.tag);
                        if (isChecked != config.enabled) {
                            onPortForwardingSwitchSelected(config, isChecked);
                        }
                    }
                });
                // The switch and the more button are made non-focusable so the row itself still
                // receives list item clicks.
                on.setFocusable(false);

                final View more = cell.findViewById(R.id.more);
                more.setFocusable(false);
                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(getActivity(), v);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.context_port_forwarding, popup.getMenu());

                        // The rule is read when the button is clicked, so the popup acts on the
                        // rule the cell shows at that moment.
                        final PortForwardingConfig.Result config = (PortForwardingConfig.Result) cell.getTag(R.id.tag);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                return onPortForwardingActionSelected(item, config);
                            }
                        });
                        popup.show();
                    }
                });


                // Stored under its own key, separate from R.id.tag, so getView finds this holder
                // on the next bind.
                cell.setTag(R.id.cell_holder, this);
            }
        }
    }

    public void startGetDMZConfigurationRequest() {
        final EvlevelOsService service = EvlevelOsService.Factory.getInstance();
        service.getDmzConfiguration()
                .enqueue(getActivity(), new FbxCallback<DMZConfiguration>() {
                    @Override
                    public void onSuccess(DMZConfiguration dmzConfiguration) {
                        // The header is filled before the rule request starts.
                        setDMZConfiguration(dmzConfiguration);
                        startGetPortForwardingRequest();
                    }

                    @Override
                    public void onFailure(ApiException apiException) {
                        // getActivity returns null if the fragment is detached when the answer
                        // arrives, and then no error is shown.
                        AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
                        if (activity != null) {
                            activity.displayError(apiException, true);
                        }
                    }
                });
    }

    public void startGetPortForwardingRequest() {
        final EvlevelOsService service = EvlevelOsService.Factory.getInstance();

        service.getPortForwardingConfiguration()
                .enqueue(getActivity(), new FbxCallback<List<PortForwardingConfig.Result>>() {
                    @Override
                    public void onSuccess(List<PortForwardingConfig.Result> results) {
                        // The result is copied into a new ArrayList because setItems takes an
                        // ArrayList and sorts it in place.
                        setItems(new ArrayList<>(results));
                        AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
                        if (activity != null) {
                            activity.dismissProgress();
                        }
                    }

                    @Override
                    public void onFailure(ApiException apiException) {
                        AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
                        if (activity != null) {
                            activity.displayError(apiException, true);
                        }
                    }
                });

    }

    public void setDMZConfiguration(DMZConfiguration dmzConfiguration) {
        mDMZConfiguration = dmzConfiguration;
        // This needs the header built in configureView. It is cleared again in onDestroyView, and
        // an answer that comes after that has no header to show.
        if (mHeaderView == null) {
            return;
        }
        final TextView ipField = mHeaderView.findViewById(R.id.ip_field);
        // mDMZConfiguration was assigned above, before this setText. The text watcher therefore
        // sees a match and hides the validate button too.
        ipField.setText(dmzConfiguration.ip);
        mHeaderView.findViewById(R.id.validate).setVisibility(View.GONE);
        Switch dmzEnabled = mHeaderView.findViewById(R.id.switch_);
        // The listener is removed while the loaded state is applied, so setChecked does not send a
        // DMZ change back to the box. It is attached again below.
        dmzEnabled.setOnCheckedChangeListener(null);
        dmzEnabled.setChecked(dmzConfiguration.enabled);
        // The switch is enabled while the DMZ is on, or off with an address to turn it on for.
        dmzEnabled.setEnabled(dmzConfiguration.enabled || !TextUtils.isEmpty(dmzConfiguration.ip));
        dmzEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A user toggle sends the new state together with whatever address is in the field
                // at that moment.
                onDMZConfigurationChanged(isChecked, ipField.getText().toString());
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(ipField.getWindowToken(), 0);
            }
        });
    }

    public final void shareAsText() {
        // Nothing is shared before the first list has loaded.
        if (mItems == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (PortForwardingConfig config : mItems) {
            // Only enabled rules are shared. A rule from WAN ports 8000 to 8010 with LAN port 80
            // and comment "web" gives "• <proto>: <src>:8000-8010 -> <lan>:80 (web)".
            if (!config.enabled) {
                continue;
            }
            text.append("• ");
            text.append(config.ipProto);
            text.append(": ");
            text.append(config.srcIp);
            text.append(":");
            text.append(config.wanPortStart);
            // The "-end" suffix is written only for ranges of more than one port.
            if (!config.wanPortEnd.equals(config.wanPortStart)) {
                text.append("-");
                text.append(config.wanPortEnd);
            }
            text.append(" -> ");
            text.append(config.lanIp);
            text.append(":");
            text.append(config.lanPort);
            if (!TextUtils.isEmpty(config.comment)) {
                text.append(" (");
                text.append(config.comment);
                text.append(")");
            }
            text.append("\n");
        }

        // When no rule is enabled the text stays empty, and a toast is shown instead of the share
        // chooser.
        if (!TextUtils.isEmpty(text)) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
            startActivity(Intent.createChooser(shareIntent, getString(R.string.menu_share)));
        } else {
            Toast.makeText(getContext(), R.string.port_forwarding_no_config_to_share_toast, Toast.LENGTH_SHORT).show();
        }
    }

    public final boolean checkPort(int port) {
        final Bundle extras = getArguments();
        if (extras != null) {
            // With arguments present, a missing key falls back to 0 or 65535. Both bounds are
            // inclusive, so with minPort 1024, port 80 fails and 1024 passes.
            int minPort = extras.getInt("minPort", 0);
            int maxPort = extras.getInt("maxPort", 65535);
            return port <= maxPort && port >= minPort;
        }
        // Without arguments every port passes.
        return true;
    }

    public boolean onPortForwardingActionSelected(final MenuItem item, final PortForwardingConfig.Result clickedConfig) {
        // Delete is the only item handled here. Returning false for any other item leaves it
        // unconsumed.
        switch (item.getItemId()) {
            case R.id.delete:
                askDelete(clickedConfig);
                return true;
        }
        return false;
    }

    public boolean onPortForwardingSwitchSelected(final PortForwardingConfig.Result clickedConfig, final boolean isChecked) {
        // The request carries only the enabled flag, set on a fresh object and sent under the
        // rule's id. On success the whole list is reloaded.
        PortForwardingConfig config = new PortForwardingConfig();
        config.enabled = isChecked;

        EvlevelOsService.Factory.getInstance().editPortForwardingConfiguration(clickedConfig.id, config)
                .enqueue(getActivity(), new FbxCallback<List<PortForwardingConfig.Result>>() {
                    @Override
                    public void onSuccess(List<PortForwardingConfig.Result> results) {
                        startGetPortForwardingRequest();
                    }

                    @Override
                    public void onFailure(ApiException apiException) {
                        AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
                        if (activity != null) {
                            activity.displayError(apiException);
                        }
                    }
                });
        // Always returns true, whatever the request later does.
        return true;
    }

    public void onDMZConfigurationChanged(boolean isChecked, String ip) {
        // The DMZ request is built from the checked state and the given address. Success redraws
        // the header from the service's answer through setDMZConfiguration.
        DMZConfiguration configuration = new DMZConfiguration(isChecked, ip);

        EvlevelOsService.Factory.getInstance().setDmzConfiguration(configuration)
                .enqueue(getActivity(), new FbxCallback<DMZConfiguration>() {
                    @Override
                    public void onSuccess(DMZConfiguration configuration) {
                        setDMZConfiguration(configuration);
                    }

                    @Override
                    public void onFailure(ApiException apiException) {
                        AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
                        if (activity != null)
                            activity.displayError(apiException);
                    }
                });
    }

    public void onPortForwardingSelected(PortForwardingConfig.Result config) {
        final Intent intent = new Intent(getContext(), PortForwardingConfigurationActivity.class);
        // The rule is passed under "portForwarding" so the editor opens on it. Request code 4568
        // makes onActivityResult reload on RESULT_OK.
        intent.putExtra("portForwarding", config);
        Bundle bundle = getArguments();
        if (bundle != null)
            intent.putExtras(bundle);
        startActivityForResult(intent, 4568);
    }

    public final void askDelete(final PortForwardingConfig.Result clickedConfig) {
        // Confirms before deleting; cancel closes the dialog and does nothing else.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.port_forwarding_delete_popup_title)
                .setMessage(R.string.port_forwarding_delete_popup_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete(clickedConfig);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public final void delete(PortForwardingConfig.Result clickedConfig) {
        // Deletes by the rule's id and reloads the list on success; a failure shows an error only
        // while an activity is attached.
        EvlevelOsService.Factory.getInstance().deletePortForwardingConfiguration(clickedConfig.id)
                .enqueue(getActivity(), new FbxCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        startGetPortForwardingRequest();
                    }

                    @Override
                    public void onFailure(ApiException apiException) {
                        AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();
                        if (activity != null) {
                            activity.displayError(apiException);
                        }
                    }
                });
    }
}
