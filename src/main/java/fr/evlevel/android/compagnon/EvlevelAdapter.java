/*
 * Turns a list of FbxConfiguration entries into list rows that show the name, an address with
 * secure and local markers, and a picture chosen from the box model. getView lets ArrayAdapter
 * inflate or recycle the row, then attaches an EvlevelInfoViewHolder stored as a view tag, so
 * child lookups happen once per row view. Each bind also tags the row with its current item, and
 * the holder's popup-menu click reads that tag to tell the listener which configuration was
 * chosen.
 */
package fr.evlevel.android.compagnon;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import fr.evlevel.android.fbxosapi.FbxConfiguration;
import fr.evlevel.android.fbxosapi.entity.SystemConfiguration;

import java.util.List;

/**
 * Lists known Evlevel configurations with name, address, secure icon and model picture. A per-row
 * menu is available only when a listener is given.
 */
public class EvlevelAdapter extends ArrayAdapter<FbxConfiguration> {

    /**
     * Receives the popup menu item picked in a row together with that row's configuration; its
     * boolean is returned as the popup's click result.
     */
    public interface OnEvlevelActionSelectedListener {
        boolean onEvlevelActionSelected(MenuItem item, FbxConfiguration evlevelInfo);
    }

    /**
     * Null when built with the two-argument constructor, which hides every row's menu button.
     */
    public final OnEvlevelActionSelectedListener mOnEvlevelActionSelectedListener;

    public EvlevelAdapter(Context context, List<FbxConfiguration> items) {
        // ArrayAdapter first writes the item's toString into evlevelName, and getView then
        // overwrites it with the configured name.
        super(context, R.layout.cell_evlevel_2, R.id.evlevelName, items);
        mOnEvlevelActionSelectedListener = null;
    }

    public EvlevelAdapter(Context context, List<FbxConfiguration> items, OnEvlevelActionSelectedListener onEvlevelActionSelectedListener) {
        super(context, R.layout.cell_evlevel_2, R.id.evlevelName, items);
        mOnEvlevelActionSelectedListener = onEvlevelActionSelectedListener;
    }

    /**
     * Caches a row's child views; it is built once per inflated row and found again through the
     * R.id.holder tag when the row is recycled.
     */
    public class EvlevelInfoViewHolder {
        public final TextView name;
        public final TextView uri;
        public final ImageView picture;
        public final View contextButton;

        public EvlevelInfoViewHolder(View cell) {
            name = cell.findViewById(R.id.evlevelName);
            uri = cell.findViewById(R.id.evlevelUrl);
            picture = cell.findViewById(R.id.pictureEvlevel);
            contextButton = cell.findViewById(R.id.itemEvlevelContext);

            // The listener is fixed per adapter, so the button's visibility and click handler are
            // set only when the holder is created and are not revisited on rebind.
            if (mOnEvlevelActionSelectedListener != null) {
                contextButton.setVisibility(View.VISIBLE);
                contextButton.setFocusable(false);
                contextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The item is read from the cell tag at click time rather than captured
                        // here, because a recycled cell is rebound to other positions and getView
                        // refreshes this tag on every bind.
                        final FbxConfiguration evlevelInfo = (FbxConfiguration) cell.getTag(R.id.evlevel_info);
                        PopupMenu popup = new PopupMenu(getContext(), view);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.context_evlevel, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                return mOnEvlevelActionSelectedListener.onEvlevelActionSelected(item, evlevelInfo);
                            }
                        });
                        popup.show();//showing popup menu
                    }

                });
            } else {
                contextButton.setVisibility(View.GONE);
            }

            // Stored on the cell so getView finds the holder again when ArrayAdapter hands back a
            // recycled view.
            cell.setTag(R.id.holder, this);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Default view
        View newView = super.getView(position, convertView, parent);

        EvlevelInfoViewHolder holder = (EvlevelInfoViewHolder) newView.getTag(R.id.holder);
        if (holder == null) {
            holder = new EvlevelInfoViewHolder(newView);
        }

        // Fill cell
        FbxConfiguration evlevelInfo = getItem(position);
        // Updated on every bind so the menu click handler sees the row's current configuration.
        newView.setTag(R.id.evlevel_info, evlevelInfo);
        holder.name.setText(evlevelInfo.getName());
        // For example, domain abc with secure port 443 displays abc:443, and the local-address
        // label is appended after a space when the uid is the local one.
        String displayUri = evlevelInfo.getApiDomain() + ":" + evlevelInfo.getSecurePort();
        if (Configuration.isLocalEvlevel(evlevelInfo.getEvlevelUid())) {
            displayUri += " " + getContext().getString(R.string.global_local_evlevel_display_address);
        }

        holder.uri.setText(displayUri);
        // The lock icon goes in the right drawable slot; the else branch clears it because a
        // recycled row may still show a previous item's icon.
        if (evlevelInfo.isSecure()) {
            holder.uri.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_https_ok, 0);
        } else {
            holder.uri.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        SystemConfiguration.ModelInfo.BoxName boxName = evlevelInfo.getBoxModel();
        // When the configuration carries no model, the board name saved for that Evlevel uid is
        // used instead.
        if (boxName == null) {
            // obtainEvlevelConfig may give null when nothing is stored for the uid, which leaves
            // boxName null and selects the unknown picture.
            Configuration configuration = Configuration.getInstance(getContext()).obtainEvlevelConfig(evlevelInfo.getEvlevelUid());
            if (configuration != null) {
                boxName  = configuration.getBoardName();
            }
        }

        // Add picture, if available
        if (boxName != null) {
            // Each revolution, mini and onebox pair shares one picture; a model not listed here
            // leaves the image view as it is.
            switch (boxName) {
                case revolution_1:
                case revolution_2:
                    holder.picture.setImageResource(R.drawable.bg_evlevel_revolution);
                    break;
                case mini_1:
                case mini_2:
                    holder.picture.setImageResource(R.drawable.bg_evlevel_mini);
                    break;
                case onebox_1:
                case onebox_2:
                    holder.picture.setImageResource(R.drawable.bg_evlevel_onebox);
                    break;
                case v8:
                    holder.picture.setImageResource(R.drawable.bg_evlevel_v8);
                    break;
                case v7:
                    holder.picture.setImageResource(R.drawable.bg_evlevel_v7);
                    break;
            }
        } else {
            // Reached when neither the item nor the stored configuration gives a model.
            holder.picture.setImageResource(R.drawable.bg_evlevel_unknown);
        }

        return newView;
    }
}
