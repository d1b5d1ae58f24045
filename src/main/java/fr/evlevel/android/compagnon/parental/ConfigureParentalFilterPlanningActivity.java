/*
 * Edits a parental filter's weekly planning inside a single PlanningConfigFragment. On first
 * creation it adds the fragment and fetches the planning for the "filterId" extra. A clicked
 * period opens ConfigureParentalFilterPlanningPeriodActivity, and its returned mapping is pushed
 * into the fragment and marks the planning as modified. The done action sends the fragment's
 * planning and finishes on success, and Back asks for confirmation while changes are unsaved.
 */
package fr.evlevel.android.compagnon.parental;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.ParentalControlConfiguration;
import fr.evlevel.android.fbxosapi.entity.ParentalFilterPlanning;

import java.util.Arrays;

public class ConfigureParentalFilterPlanningActivity extends AbstractBaseActivity implements
        AdapterView.OnItemClickListener {
    /**
     * Request code for the period editor, checked in onActivityResult.
     */
    private static final int REQ_PERIOD = 4568;
    /**
     * Set only when a period result is applied; it is saved across recreation and makes Back ask
     * before discarding.
     */
    public boolean mIsModified = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_fragment);

        final FragmentManager fm = getSupportFragmentManager();

        // On recreation the fragment manager restores the fragment, so neither the fragment nor
        // the fetch is created again.
        if (savedInstanceState == null) {
            final PlanningConfigFragment fragment = new PlanningConfigFragment();
            final Bundle args = new Bundle();
            args.putSerializable("defaultState", getIntent().getSerializableExtra("defaultState"));
            fragment.setArguments(args);

            fm.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();

            startGetPlanningRequest();
        } else {
            mIsModified = savedInstanceState.getBoolean("isModified");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("isModified", mIsModified);
    }

    public final void startGetPlanningRequest() {
        // Uses 0 when the intent carries no "filterId".
        final long filterId = getIntent().getLongExtra("filterId", 0);
        EvlevelOsService.Factory.getInstance().getParentalFilterPlanning(filterId).enqueue(this, new FbxCallback<ParentalFilterPlanning>() {
            @Override
            public void onSuccess(ParentalFilterPlanning planning) {
                // The fragment is found by its container id and receives the fetched planning.
                final PlanningConfigFragment fragment =
                        (PlanningConfigFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                fragment.setPlanning(planning);
            }

            @Override
            public void onFailure(ApiException error) {
                displayError(error, true);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.configure_parental_filter_planning, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            savePlanning();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the fragment's current planning for this filter. Progress stays visible until either
     * callback; success shows a toast and closes the activity.
     */
    public final void savePlanning() {
        final long filterId = getIntent().getLongExtra("filterId", 0);
        final PlanningConfigFragment fragment =
                (PlanningConfigFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        final ParentalFilterPlanning planning = fragment.getPlanning();
        showProgress();
        EvlevelOsService.Factory.getInstance().editParentalFilterPlanning(filterId, planning).enqueue(this, new FbxCallback<ParentalFilterPlanning>() {
            @Override
            public void onSuccess(ParentalFilterPlanning content) {
                dismissProgress();
                Toast.makeText(getApplicationContext(), R.string.parental_filter_planning_edit_confirmation_toast, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onFailure(ApiException error) {
                dismissProgress();
                displayError(error);
            }
        });
    }

    /**
     * Clicking a period opens the period editor with the full mapping, the clicked index, the
     * default state and the resolution; the result returns as REQ_PERIOD.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final PlanningConfigFragment fragment =
                    (PlanningConfigFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        final Intent intent = new Intent(getApplicationContext(), ConfigureParentalFilterPlanningPeriodActivity.class);
        final ParentalFilterPlanning planning = fragment.getPlanning();
        intent.putExtra("planning", planning.mapping);
        intent.putExtra("periodIndex", position);
        intent.putExtra("defaultState", getIntent().getSerializableExtra("defaultState"));
        intent.putExtra("resolution", planning.resolution);
        startActivityForResult(intent, REQ_PERIOD);
    }

    /**
     * Only REQ_PERIOD is handled here; every other request code goes to the superclass.
     */
    @Override
    public void onActivityResult(int request, int result, Intent intent) {
        switch (request) {
            case REQ_PERIOD:
                if (result == RESULT_OK) {
                    // The serialized array may come back as Object[], so it is copied into a typed array
                    final Object[] serialized = (Object[]) intent.getSerializableExtra("planning");
                    final ParentalControlConfiguration.Mode[] mapping = Arrays.copyOf(serialized, serialized.length,
                            ParentalControlConfiguration.Mode[].class);
                    final PlanningConfigFragment fragment =
                            (PlanningConfigFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    // The modified flag is set only when the fragment is present to receive the
                    // mapping.
                    if (fragment != null) {
                        fragment.setPlanningMapping(mapping);
                        mIsModified = true;
                    }
                }
                break;
            default:
                super.onActivityResult(request, result, intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Unsaved changes need confirmation: OK finishes without saving, and Cancel keeps the
        // activity open.
        if (mIsModified) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.parental_filter_planning_cancel_popup_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            super.onBackPressed();
        }
    }
}
