/*
 * Feeds a sticky-header list that mixes three kinds of Parcelable items (LAN hosts, parental
 * filter results and network control profiles), picking a cell layout per item type and filling it
 * through a view holder kept as a tag on the cell. Each cell also keeps its bound item under a
 * second tag, so its menu button can read it back when clicked and pass the chosen menu item with
 * that item to the ActionListener. Hosts are indexed by MAC address as items arrive, which lets a
 * single-host filter cell show that host's icon. Subclasses can change the host layout, the host
 * menu and the section titles, while headers are grouped by view type.
 */
package fr.evlevel.android.compagnon.parental;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.utils.EntityResourcesUtils;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.entity.LanHost;
import fr.evlevel.android.fbxosapi.entity.NetworkControl;
import fr.evlevel.android.fbxosapi.entity.ParentalControlConfiguration;
import fr.evlevel.android.fbxosapi.entity.ParentalFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public abstract class ParentalFilterAndHostAdapter extends ArrayAdapter<Parcelable> implements StickyListHeadersAdapter {

	/**
	 * Formats a profile's next change time as weekday name, day, month name and hour:minute, using
	 * the device default locale.
	 */
	@SuppressLint("SimpleDateFormat")
	public static SimpleDateFormat PAUSE_UNTIL_FORMAT = new SimpleDateFormat("EEEE dd MMMM - HH:mm");
	
    /**
     * Serves both filter and profile cells; the constructor binds the views, wires the menu button
     * and stores itself under cell_tag_holder, so it is built once per inflated cell.
     */
    public class ParentalFilterViewHolder {
        public final TextView title;
        public final TextView machines;
        public final TextView description;
        public final ImageView icon;

        public ParentalFilterViewHolder(final View cell) {
            this.title = cell.findViewById(R.id.title);
            this.machines = cell.findViewById(R.id.machines);
            this.description = cell.findViewById(R.id.description);            
            this.icon = cell.findViewById(R.id.icon);
            
            final View menuButton = cell.findViewById(R.id.button_menu);
            menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopupMenu popup = new PopupMenu(ParentalFilterAndHostAdapter.this.getContext(), v);
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.context_parental_filters, popup.getMenu());
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
                            // The item is read from the cell tag at click time, so a recycled cell
                            // reports whatever getView last bound to it.
                            return mActionListener.onActionSelected(item, cell.getTag(R.id.cell_tag_data));
                        }
					});
					popup.show();
				}
			});
            // A focusable child inside a list row would stop the row itself from receiving item
            // clicks.
            menuButton.setFocusable(false);
            
            cell.setTag(R.id.cell_tag_holder, this);
        }
    }
    
    public class HostViewHolder {
		public final TextView name;
		public final TextView addrInfo;
		public final TextView vendor;
		public final ImageView icon;

        public HostViewHolder(final View cell) {
			this.addrInfo = cell.findViewById(R.id.addr_info);
			this.name = cell.findViewById(R.id.name);
			this.vendor = cell.findViewById(R.id.vendor);
			this.icon = cell.findViewById(R.id.icon);
			
			final View menuButton = cell.findViewById(R.id.button_menu);
            menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopupMenu popup = new PopupMenu(ParentalFilterAndHostAdapter.this.getContext(), v);
					MenuInflater inflater = popup.getMenuInflater();
					Menu menu = popup.getMenu(); 
					inflater.inflate(R.menu.context_lan_hosts, menu);
					// The host is read once when the popup opens, so configureContextMenu and the
					// click listener both see the same host.
					final LanHost lanHost = (LanHost) cell.getTag(R.id.cell_tag_data);
					configureContextMenu(menu, lanHost);
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							return mActionListener.onActionSelected(item, lanHost);
						}
					});
					popup.show();
				}
			});
            menuButton.setFocusable(false);
            
            cell.setTag(R.id.cell_tag_holder, this);
		}
    }

	public class HeaderViewHolder {
		public final TextView text;

		private HeaderViewHolder(View convertView) {
			this.text = convertView.findViewById(R.id.title);
			convertView.setTag(this);
		}
	}

    /**
     * Maps a MAC address to its host; buildHostHash only adds or overwrites entries, and nothing
     * in this class removes them.
     */
    public final HashMap<String, LanHost> mHostHash  = new HashMap<String, LanHost>();
    public final ActionListener mActionListener;
    
	public ParentalFilterAndHostAdapter(Context context, ActionListener actionListener, ArrayList<Parcelable> filters) {
		super(context, 0, filters);
		this.mActionListener = actionListener;
		// The initial list is indexed here because addAll is not used for it.
		buildHostHash(filters);
	}

	@Override
	public void addAll(Collection<? extends Parcelable> collection) {
		// The index is filled before super.addAll notifies the list, so filter cells redrawn after
		// that notification already find their hosts.
		ArrayList<Parcelable> newItems = new ArrayList<Parcelable>(collection.size());
		newItems.addAll(collection);
		buildHostHash(newItems);
		super.addAll(collection);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
        if (cell == null) {
        	// Only a null convertView is inflated; a recycled view already fits this position
        	// because the list reuses cells per view type.
        	cell = inflateView(position);
        }

        Object item = getItem(position);

        if (item instanceof LanHost) {
        	LanHost host = (LanHost) item;
	    	HostViewHolder holder = (HostViewHolder) cell.getTag(R.id.cell_tag_holder);
	    	configureHostView(holder, host);
	    	// Kept for the menu listeners, which read the item from this tag.
	    	cell.setTag(R.id.cell_tag_data, host);

		} else if (item instanceof ParentalFilter.Result) {
        	ParentalFilter.Result parentalFilter = (ParentalFilter.Result) item;
            ParentalFilterViewHolder holder = (ParentalFilterViewHolder) cell.getTag(R.id.cell_tag_holder);
            configureParentalFilterView(holder, parentalFilter);
            cell.setTag(R.id.cell_tag_data, parentalFilter);

		} else if (item instanceof NetworkControl) {
			NetworkControl profile = (NetworkControl) item;
			ParentalFilterViewHolder holder = (ParentalFilterViewHolder) cell.getTag(R.id.cell_tag_holder);
			configureProfileView(holder, profile);
			cell.setTag(R.id.cell_tag_data, profile);
		}

        return cell;
	}

    public final void configureParentalFilterView(ParentalFilterViewHolder holder, ParentalFilter.Result result) {
    	// With hosts ["PC", "Phone"], hostCount is 2 and members is "PC, Phone"; both go as format
    	// arguments to the plural string, and the result is rendered as HTML.
    	int hostCount = result.hosts.size();
    	String members = TextUtils.join(", ", result.hosts);
		String txt = getContext().getResources().getQuantityString(R.plurals.parental_filter_cell_title, hostCount, hostCount, members);
    	holder.machines.setText(Html.fromHtml(txt));

    	holder.description.setText(EntityResourcesUtils.ParentalFilter.getFilterRuleDescription(getContext(), result));
    	holder.title.setText(result.desc);
    	holder.description.setTextColor(EntityResourcesUtils.ParentalFilter.getFilterStateColor(getContext(), result));

		// Several MACs show the group icon; otherwise the first MAC is looked up, so macs must not
		// be empty, and a MAC missing from mHostHash gives the generic off icon.
		if (result.macs.size() > 1)  {
			holder.icon.setImageResource(R.drawable.lan_group);
		} else {
			LanHost host = mHostHash.get(result.macs.get(0));
			if (host != null) {
				holder.icon.setImageResource(EntityResourcesUtils.LanHost.getIconResource(host));
			} else {
				holder.icon.setImageResource(R.drawable.lan_other_off);
			}
		}
	}
    
    public final void configureProfileView(ParentalFilterViewHolder holder, NetworkControl profile) {
    	int hostCount = profile.getHosts().size();
    	String txt = getContext().getResources().getQuantityString(R.plurals.profile_cell_title, hostCount, hostCount);

    	holder.machines.setText(Html.fromHtml(txt));
    	
    	// getNextChange is in seconds and is scaled to the milliseconds Date expects, so 60
    	// becomes 60000; a scheduled change takes precedence over an override.
    	if (profile.getNextChange() > 0) {
    		holder.description.setVisibility(View.VISIBLE);
    		String nextChangeAt = PAUSE_UNTIL_FORMAT.format(new Date(profile.getNextChange()*1000L));
    		if (profile.getCurrentMode() == ParentalControlConfiguration.Mode.allowed) {
            	holder.description.setText(getContext().getString(R.string.network_control_rule_allowed_until, nextChangeAt));
            	holder.description.setTextColor(getContext().getResources().getColor(R.color.fg_filter_allowed));
            } else {
            	holder.description.setText(getContext().getString(R.string.network_control_rule_blocked_until, nextChangeAt));
            	holder.description.setTextColor(getContext().getResources().getColor(R.color.fg_filter_denied));
            }    		
    		
    	} else if (profile.getOverride()){
    		holder.description.setVisibility(View.VISIBLE);
    		if (profile.getCurrentMode() == ParentalControlConfiguration.Mode.allowed) {
    			holder.description.setText(getContext().getString(R.string.network_control_rule_allowed));
    			holder.description.setTextColor(getContext().getResources().getColor(R.color.fg_filter_allowed));
    		} else {
    			holder.description.setText(getContext().getString(R.string.network_control_rule_blocked));
    			holder.description.setTextColor(getContext().getResources().getColor(R.color.fg_filter_denied));
    		}      		
    	} else {
    		// Visibility is set in every branch because recycled cells keep whatever an earlier
    		// item set.
    		holder.description.setVisibility(View.GONE);
    	}
    	
    	holder.title.setText(profile.getProfileName());
    	Utils.loadImage(getContext(), profile.getProfileIcon(), holder.icon); 	
	}
	
	public final void configureHostView(HostViewHolder holder, LanHost host) {
		// Reachable hosts show their IP address, others their MAC address.
		if (host.reachable) {
			holder.addrInfo.setText(host.getIpAddress());
		} else {
			holder.addrInfo.setText(host.getMacAddress());
		}
		
		holder.icon.setImageResource(EntityResourcesUtils.LanHost.getIconResource(host));
		// Inactive hosts are drawn at half opacity.
		holder.icon.setAlpha(host.active ? 1.0f : 0.5f);
		
		if (!TextUtils.isEmpty(host.primaryName)) {
			holder.name.setText(host.primaryName);
		} else {
			holder.name.setText(R.string.lan_hosts_unnamed_device);
		}
		
		if (!TextUtils.isEmpty(host.vendorName)) {
			holder.vendor.setText(host.vendorName);
		} else {
			holder.vendor.setText("?");
		}
	}
    
    public final View inflateView(int position) {
		View cell = null;
		
		// The holder constructors attach themselves to the cell as a tag, so the new objects need
		// not be kept.
		switch (getItemViewType(position)) {
		case 0: // Parental Filter type
		case 2: // Profile type
			cell = View.inflate(getContext(), R.layout.cell_parental_filter, null);
			new ParentalFilterViewHolder(cell);
			break;
		case 1: // LAN Host type
			cell = View.inflate(getContext(), getLanHostCellViewResource(), null);
			new HostViewHolder(cell);
			break;
		}

		return cell;
	}
    
    @Override
    public int getViewTypeCount() {
    	// Must stay in step with the three values returned by getItemViewType, since the list uses
    	// them as indexes into its per-type recycling pools.
    	return 3;
    }
    
    @Override
    public int getItemViewType(int position) {
    	Object item = getItem(position);

    	if (item instanceof ParentalFilter.Result) {
    		return 0;
    	} else if (item instanceof NetworkControl) {
			return 2;
		} else { 
    		// Every item that is neither a filter result nor a profile, including each LanHost, is
    		// type 1.
    		return 1;
    	}
    }

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_list_section_header, parent, false);
			holder = new HeaderViewHolder(convertView);
		} else {
			// Headers keep their holder in the plain tag, unlike item cells, which use keyed tags.
			holder = (HeaderViewHolder) convertView.getTag();
		}

		holder.text.setText(getSectionTitle(position));

		return convertView;
	}

	/**
	 * Subclasses can return another host layout, which must still hold the ids HostViewHolder
	 * looks up.
	 */
	public int getLanHostCellViewResource() {
		return R.layout.cell_lan_host;
	}

	/**
	 * Wake-on-LAN is offered only for inactive hosts; the inflated menu must contain this item, or
	 * findItem returns null.
	 */
	public void configureContextMenu(Menu menu, LanHost host) {
		final MenuItem wolItem = menu.findItem(R.id.action_lanhosts_wakeonlan);
		wolItem.setVisible(!host.active);
	}

	/**
	 * Headers get null text unless a subclass supplies titles.
	 */
	public String getSectionTitle(int position) {
		return null;
	}

	@Override
	public long getHeaderId(int position) {
		// The header id equals the view type, so each run of same-type items shares one header;
		// items are expected to be grouped by type.
		return getItemViewType(position);
	}

    /**
     * A later host with the same MAC replaces the earlier entry.
     */
    public final void buildHostHash(ArrayList<Parcelable> items) {
        for (Parcelable item : items) {
            if (item instanceof LanHost) {
                mHostHash.put(((LanHost) item).getMacAddress(), (LanHost) item);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever items are added or removed.
        return position;
    }

	/**
	 * data is the item bound to the cell (a ParentalFilter.Result, NetworkControl or LanHost); the
	 * return value is passed back as the popup's handled result.
	 */
	public interface ActionListener {
		boolean onActionSelected(MenuItem menuItem, Object data);
	}
}
