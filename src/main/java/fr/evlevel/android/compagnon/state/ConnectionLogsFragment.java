/*
 * Lists the box's connection log entries, one cell per entry, with the menu from
 * R.menu.connection_logs. Each cell shows a text chosen by the entry's type and state, the entry's
 * date, and link rates only for a link that went up.
 */
package fr.evlevel.android.compagnon.state;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ui.AbstractItemListPageFragment;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.entity.ConnectionLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The connection's log: each link and connection change, newest first as the box gives them.
 * Its menu holds the deletion, which the tabs fragment handles.
 */
public class ConnectionLogsFragment extends AbstractItemListPageFragment<ConnectionLog>
        implements EvlevelStateActivity.BasePageFragment {

    /**
     * Formats dates in French, with the literal word "à" between the date and the time.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy à HH:mm", Locale.FRENCH);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is not called and the menu does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.connection_logs, menu);
    }

    @Override
    public void configureView(View rootView, Bundle savedInstanceState) {
        setEmptyText(getString(R.string.state_logs_empty_text));
    }

    @Override
    public ListAdapter createListAdapter(ArrayList<ConnectionLog> items) {
        return new ConnectionLogAdapter(getActivity(), items);
    }

    public static class ConnectionLogAdapter extends ArrayAdapter<ConnectionLog> {
        public ConnectionLogAdapter(Context context, ArrayList<ConnectionLog> items) {
            // The parent adapter first fills connection_log_text with the item's toString; getView
            // then replaces that text.
            super(context, R.layout.cell_connection_log, R.id.connection_log_text, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The parent adapter inflates cell_connection_log or reuses a cell. Everything below
            // rewrites the cell, because a recycled cell still holds the previous entry's values.
            View cell = super.getView(position, convertView, parent);
            ConnectionLog log = getItem(position);
            Context context = getContext();

            // State and link names come from string arrays indexed by the enum's ordinal, so each
            // array must list its values in the enum's order. An entry with no state shows "?".
            String state = log.state != null
                    ? context.getResources().getStringArray(R.array.state_connection_log_state)[log.state.ordinal()] : "?";
            TextView text = cell.findViewById(R.id.connection_log_text);
            // A link entry with no link value falls back to the connection text.
            if (log.type == ConnectionLog.Type.link && log.link != null) {
                String link = context.getResources().getStringArray(R.array.state_connection_log_link)[log.link.ordinal()];
                text.setText(context.getString(R.string.state_log_link, link, state));
            } else {
                text.setText(context.getString(R.string.state_log_conn, state));
            }

            ((TextView) cell.findViewById(R.id.connection_log_date)).setText(DATE_FORMAT.format(new Date(log.date * 1000)));

            // Rates are known once a link is up.
            TextView rates = cell.findViewById(R.id.connection_log_rates);
            if (log.type == ConnectionLog.Type.link && log.state == ConnectionLog.State.up) {
                rates.setVisibility(View.VISIBLE);
                rates.setText(context.getString(R.string.state_log_rates,
                        Utils.getFormatedBitRate(log.bwDown, context), Utils.getFormatedBitRate(log.bwUp, context)));
            } else {
                // Hidden in every other case, because a reused cell may still show the rates of an
                // up link.
                rates.setVisibility(View.GONE);
            }
            return cell;
        }
    }
}
