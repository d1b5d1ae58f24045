/*
 * Edits the slots of one period inside a flat planning array, where period p covers indexes p ×
 * resolution up to (p + 1) × resolution − 1. The array is grown so the period fits, and missing or
 * null slots take the default state. Each list row toggles one slot between denied and allowed,
 * and PlanningPeriodView redraws the period after each change. Done returns the full array, which
 * also survives re-creation through the saved state.
 */
package fr.evlevel.android.compagnon.parental;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.fbxosapi.entity.ParentalControlConfiguration;

import java.util.Arrays;
import java.util.Locale;

/**
 * Edits one period (row) of a filter's planning: each of its slots is allowed or denied. Returns
 * the whole mapping under "planning".
 */
public class ConfigureParentalFilterPlanningPeriodActivity extends AbstractBaseActivity {
    /**
     * Holds the whole planning, not just this period; entries outside the period pass through
     * unchanged.
     */
    public ParentalControlConfiguration.Mode[] mPlanning;
    /**
     * Index of this period's first slot: with resolution 48 and period 2 it is 96.
     */
    public int mOffset;
    public PlanningPeriodView mPeriodView;
    public ListView mSlots;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_configure_parental_filter_planning_period);

        final Intent intent = getIntent();
        final int resolution = intent.getIntExtra("resolution", 0);
        final int periodIndex = intent.getIntExtra("periodIndex", 0);
        final ParentalControlConfiguration.Mode defaultState =
                (ParentalControlConfiguration.Mode) intent.getSerializableExtra("defaultState");
        mOffset = periodIndex * resolution;

        // After re-creation the saved copy is used instead of the extra, so toggles made earlier
        // are kept.
        final Object[] serialized = (Object[]) (savedInstanceState != null ?
                savedInstanceState.getSerializable("planning") : intent.getSerializableExtra("planning"));
        // A special period may have no slots in the mapping yet: they start in the default state.
        final int length = Math.max(serialized.length, mOffset + resolution);
        // Example: with 336 serialized slots, resolution 48 and period 7, the offset is 336 and
        // the length is 384. copyOf pads indexes 336 to 383 with null, and the fill then sets them
        // to the default.
        mPlanning = Arrays.copyOf(serialized, length, ParentalControlConfiguration.Mode[].class);
        Arrays.fill(mPlanning, serialized.length, length, defaultState);
        // Null slots inside an existing period are filled as well, so neither the list nor the bar
        // sees null.
        for (int i = mOffset; i < mOffset + resolution; i++) {
            if (mPlanning[i] == null) {
                mPlanning[i] = defaultState;
            }
        }

        setTitle(getResources().getStringArray(R.array.parental_filter_planning_period_names)[periodIndex]);

        mPeriodView = findViewById(R.id.period);

        // One row per slot, e.g. "08:00 - 08:30" with 48 slots a day; a checked row is denied.
        final String[] slotNames = new String[resolution];
        for (int i = 0; i < resolution; i++) {
            // Minutes are multiplied before dividing, so rows stay whole minutes: with 96 slots,
            // row 1 runs from minute 15 to 30 and shows as 00:15 - 00:30.
            final int start = i * 24 * 60 / resolution;
            final int end = (i + 1) * 24 * 60 / resolution;
            slotNames[i] = String.format(Locale.FRANCE, "%02d:%02d - %02d:%02d", start / 60, start % 60, end / 60, end % 60);
        }
        mSlots = findViewById(R.id.slots);
        mSlots.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, slotNames));
        mSlots.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        for (int i = 0; i < resolution; i++) {
            mSlots.setItemChecked(i, mPlanning[mOffset + i] == ParentalControlConfiguration.Mode.denied);
        }
        mSlots.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has already flipped the row's check state when this runs, so
                // isItemChecked gives the new value.
                mPlanning[mOffset + position] = mSlots.isItemChecked(position) ?
                        ParentalControlConfiguration.Mode.denied : ParentalControlConfiguration.Mode.allowed;
                showPeriod();
            }
        });

        showPeriod();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putSerializable("planning", mPlanning);
    }

    public final void showPeriod() {
        // mSlots.getCount() equals resolution here. A null default is enough because onCreate
        // filled every slot of the period.
        mPeriodView.setPeriod(Arrays.copyOfRange(mPlanning, mOffset, mOffset + mSlots.getCount()), null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.configure_parental_filter_planning_period, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            setResult(RESULT_OK, new Intent().putExtra("planning", mPlanning));
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
