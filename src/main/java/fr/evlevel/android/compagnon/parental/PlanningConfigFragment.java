/*
 * Shows a parental filter planning as a list with one row per weekday plus one per custom day
 * range, each row drawing its slice of the planning's mode mapping. An options menu lets the user
 * choose custom day periods, after which the mapping is resized to match the row count and padded
 * with the default mode taken from the fragment arguments under "defaultState". setPlanning must
 * be called before the list is drawn or the menu used; the planning is saved and restored with
 * instance state, and row clicks are forwarded to the host when it implements OnItemClickListener.
 */
package fr.evlevel.android.compagnon.parental;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.fbxosapi.entity.ParentalControlConfiguration;
import fr.evlevel.android.fbxosapi.entity.ParentalFilterPlanning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlanningConfigFragment extends ListFragment {
	
	public class PlanningAdapter extends BaseAdapter {

		public final Context mContext;
		public final ParentalFilterPlanning mPlanning;
		
		public PlanningAdapter(Context context, ParentalFilterPlanning planning) {
			mContext = context;
			mPlanning = planning;
		}

		@Override
		public int getCount() {
			// One custom range gives 7 + 1 = 8 rows.
			if (mPlanning != null) {
				/*
				 * nombre d'éléments = 7 jours plus les périodes spéciales
				 */
				return 7 + mPlanning.cdayranges.size();
			} else {
				return 0;
			}
		}

		@Override
		public String getItem(int position) {
			// The position indexes the names array directly, so it needs at least 7 plus the
			// number of custom ranges entries.
			String[] names = mContext.getResources().getStringArray(R.array.parental_filter_planning_period_names);
			return names[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.cell_planning_period, null);
				new PlanningViewHolder(convertView);
			}
			
			PlanningViewHolder holder = (PlanningViewHolder) convertView.getTag();
			
			holder.title.setText(getItem(position));
			final ParentalControlConfiguration.Mode defaultState = (ParentalControlConfiguration.Mode) getArguments().getSerializable("defaultState");
			// Rows whose slice is missing get a one-element array holding the default mode.
			holder.period.setPeriod(getPeriodArray(position), defaultState);

			return convertView;
		}
		
		public class PlanningViewHolder {
			public final TextView title;
			public final PlanningPeriodView period;
			
			private PlanningViewHolder(View convertView) {
				this.title = convertView.findViewById(R.id.title);
				this.period = convertView.findViewById(R.id.period);
				convertView.setTag(this);
			}
		}
		
		/**
		 * With resolution 48, day 2 gives offset 96 and copies entries 96 to 143; a mapping
		 * shorter than 144 entries yields the single default mode instead.
		 */
		public final ParentalControlConfiguration.Mode[] getPeriodArray(int day) {
			int res = mPlanning.resolution;
			int offset = day * res;
			
			/*
			 * Si le mapping est trop court pour ce jour, on retourne l'état par défaut.
			 */
			if (offset + res <= mPlanning.mapping.length) {
				return Arrays.copyOfRange(mPlanning.mapping, offset, res + offset);
			} else {
				return new ParentalControlConfiguration.Mode[]	{(ParentalControlConfiguration.Mode) getArguments().getSerializable("defaultState")};
			}				
		}
	} 
	
	public AdapterView.OnItemClickListener mOnItemClickListener;
	
	public ParentalFilterPlanning mPlanning;
	/**
	 * Set by the dialog: true when at least one custom period was saved, false when none was.
	 */
	public boolean hasSpecialDays;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Rows are forwarded only when the host activity implements the listener.
		if (context instanceof AdapterView.OnItemClickListener) {
			mOnItemClickListener = (AdapterView.OnItemClickListener) context;
		}		
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mOnItemClickListener = null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onViewCreated, which rebuilds the adapter around it.
		outState.putParcelable("planning", mPlanning);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		if (savedInstanceState != null) {
			setPlanning(savedInstanceState.getParcelable("planning"));
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (mOnItemClickListener != null) {
			mOnItemClickListener.onItemClick(l, v, position, id);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.filter_planning:
			String[] choiceNames = getResources().getStringArray(R.array.parental_filter_planning_custom_period_names);
			String[] choiceValues = getResources().getStringArray(R.array.parental_filter_planning_custom_period_values);
			
			List<String> current;
			// Only the first range is read, as a comma-separated list of period values.
			if (mPlanning.cdayranges != null && mPlanning.cdayranges.size() > 0) {
				/*
				 * Seuls des jours de la semaine précis sont sélectionnables, donc pas de sélection 
				 * de période. On ne s'occupe donc que du premier élément du tableau.
				 */
				String val = mPlanning.cdayranges.get(0);
				current = Arrays.asList(TextUtils.split(val, ","));				
			} else {
				current = new ArrayList<String>(0);
			}
			
			final boolean[] checkedItems = new boolean[choiceNames.length];
			for (int i=0; i<checkedItems.length; i++) {
				// Names and values are matched by index, so a box starts checked when its value is
				// in the current range.
				checkedItems[i] = current.contains(choiceValues[i]);
			}
		
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.parental_filter_planning_menu_filter_periods)
					.setMultiChoiceItems(choiceNames, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								// Writes into the array the OK handler reads; closing without OK
								// leaves the planning unchanged.
								checkedItems[which] = isChecked;
							}
					})
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ArrayList<String> newRanges = new ArrayList<String>();
					for (int i=0; i<checkedItems.length; i++) {
						if (checkedItems[i]) {
							newRanges.add(choiceValues[i]);
						}
					}
					
					// All selections are joined into a single range, so cdayranges ends with zero
					// or one entry.
					mPlanning.cdayranges.clear();
					if (newRanges.size() > 0) {
						hasSpecialDays = true;
						mPlanning.cdayranges.add(TextUtils.join(",", newRanges)) ;
					} else {
						hasSpecialDays = false;
					}
					
					/*
					 * Notre planning doit avoir 7 jours + un créneau horaire par sélection de jours, multiplié par la
					 * résolution du planning.
 					 */
					int res = mPlanning.resolution;
					int currentResArraySize = mPlanning.mapping.length;
					// With resolution 48 and one range, 48 * 8 = 384 entries are needed; from 336,
					// copyOf grows the array and entries 336 to 383 are filled with the default,
					// while shrinking drops the trailing custom row.
					int neededResArraySize = res * (mPlanning.cdayranges.size() + 7);

					ParentalControlConfiguration.Mode defaultState = (ParentalControlConfiguration.Mode) getArguments().getSerializable("defaultState");
					if (currentResArraySize != neededResArraySize) {
						mPlanning.mapping = Arrays.copyOf(mPlanning.mapping, neededResArraySize);
						if (currentResArraySize < neededResArraySize) {
							// On retaille à la taille souhaitée. Il faut remplir les nouveaux éléments.
							Arrays.fill(mPlanning.mapping, currentResArraySize, neededResArraySize, defaultState);
						}
					}
					
					((BaseAdapter) getListAdapter()).notifyDataSetChanged();
				}
			})
			.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void setPlanning(ParentalFilterPlanning planning) {
		mPlanning = planning;
		setListAdapter(new PlanningAdapter(getActivity(), mPlanning));
	}
	
	public ParentalFilterPlanning getPlanning() {
		return mPlanning;
	}
	
	/**
	 * Replaces the whole mapping and redraws; setPlanning must have run first.
	 */
	public void setPlanningMapping(ParentalControlConfiguration.Mode[] mapping) {
		mPlanning.mapping = mapping;
		((PlanningAdapter) getListAdapter()).notifyDataSetChanged();
	}
}
