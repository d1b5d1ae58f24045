/*
 * Shows a sectioned list of the box's profiles and parental filters, loaded by
 * ProfileListFragment. On each start the fragment fetches profiles, then filters, then LAN hosts,
 * one request after another, and shows the list only once all three have arrived. Clicking a
 * profile opens ConfigureParentalFilterActivity. Clicking a filter, or choosing the row menu's
 * planning action, goes to openPlanning, which opens the pauses screen for a profile and the
 * planning screen for a filter.
 */
package fr.evlevel.android.compagnon.parental;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ui.AbstractItemSectionListFragment;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.entity.LanHost;
import fr.evlevel.android.fbxosapi.entity.NetworkControl;
import fr.evlevel.android.fbxosapi.entity.ParentalControlConfiguration;
import fr.evlevel.android.fbxosapi.entity.ParentalFilter;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The parental control screen: the box's profiles and filters. A profile opens its devices and
 * temporary mode, a filter its weekly planning; the row menu opens the profile's pause rules or the
 * filter's planning.
 */
public class ParentalControlActivity extends AbstractBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_fragment);
        setTitle(R.string.parental_title);

        // The fragment manager keeps a restored fragment, so one is added only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new ProfileListFragment())
                    .commit();
        }
    }

    public static class ProfileListFragment extends AbstractItemSectionListFragment<Parcelable> {
        /**
         * The LAN hosts: icons of single-host filters, and the devices a profile can be given.
         */
        public ArrayList<LanHost> mHosts = new ArrayList<>();

        @Override
        public void configureView(View view, Bundle savedInstanceState) {
            setEmptyText(getString(R.string.parental_empty_text));
        }

        @Override
        public void onStart() {
            super.onStart();

            // Reloaded on every start, so changes made in the screens opened from here show.
            startProfilesRequest();
        }

        /**
         * The three calls are nested, so each starts only after the one before succeeds. Any
         * failure stops the chain in onRequestFailure and leaves the list as it was.
         */
        public final void startProfilesRequest() {
            final EvlevelOsService service = EvlevelOsService.Factory.getInstance();
            service.getNetworkControls().enqueue(getActivity(), new FbxCallback<List<NetworkControl>>() {
                @Override
                public void onSuccess(final List<NetworkControl> profiles) {
                    service.getParentalFilters().enqueue(getActivity(), new FbxCallback<List<ParentalFilter.Result>>() {
                        @Override
                        public void onSuccess(final List<ParentalFilter.Result> filters) {
                            // Hosts are requested for the "pub" interface.
                            service.getLanHosts("pub").enqueue(getActivity(), new FbxCallback<List<LanHost>>() {
                                @Override
                                public void onSuccess(List<LanHost> hosts) {
                                    // Checked only here, after the last reply, since that is the
                                    // only point where the list is touched.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // mHosts is set before setItems, so an adapter built from
                                    // these items reads this load's hosts in buildHostHash.
                                    mHosts = new ArrayList<>(hosts);
                                    // Grouped by kind, as the sections are.
                                    final ArrayList<Parcelable> items = new ArrayList<>();
                                    items.addAll(profiles);
                                    items.addAll(filters);
                                    setItems(items);
                                }

                                @Override
                                public void onFailure(ApiException e) {
                                    onRequestFailure(e);
                                }
                            });
                        }

                        @Override
                        public void onFailure(ApiException e) {
                            onRequestFailure(e);
                        }
                    });
                }

                @Override
                public void onFailure(ApiException e) {
                    onRequestFailure(e);
                }
            });
        }

        public final void onRequestFailure(ApiException e) {
            // A detached fragment has no activity to show the error in, so the failure is dropped.
            if (getActivity() != null) {
                ((AbstractBaseActivity) getActivity()).displayError(e, true);
            }
        }

        @Override
        public StickyListHeadersAdapter createListAdapter(ArrayList<Parcelable> items) {
            // The row menu's planning action goes to openPlanning; every other menu action returns
            // false.
            final ParentalFilterAndHostAdapter adapter = new ParentalFilterAndHostAdapter(getActivity(), new ParentalFilterAndHostAdapter.ActionListener() {
                @Override
                public boolean onActionSelected(MenuItem menuItem, Object data) {
                    if (menuItem.getItemId() == R.id.action_parental_planning) {
                        openPlanning((Parcelable) data);
                        return true;
                    }
                    return false;
                }
            }, items) {
                @Override
                public String getSectionTitle(int position) {
                    // Any item that is not a profile is titled as a filter.
                    return getString(getItem(position) instanceof NetworkControl ?
                            R.string.parental_section_profiles : R.string.parental_section_filters);
                }
            };
            adapter.buildHostHash(new ArrayList<Parcelable>(mHosts));
            return adapter;
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // Rows of any other type do nothing.
            final Object item = l.getItemAtPosition(position);
            if (item instanceof NetworkControl) {
                final Intent intent = new Intent(getActivity(), ConfigureParentalFilterActivity.class);
                intent.putExtra("networkControl", (NetworkControl) item);
                // Passes the hosts from the last load as the devices the profile can be given.
                intent.putParcelableArrayListExtra("availableHost", mHosts);
                startActivity(intent);
            } else if (item instanceof ParentalFilter.Result) {
                openPlanning((ParentalFilter.Result) item);
            }
        }

        /**
         * A profile's planning is its pause rules; a filter's is its weekly planning.
         */
        public final void openPlanning(Parcelable item) {
            // Any item that is not a NetworkControl is cast to ParentalFilter.Result in the else
            // branch.
            if (item instanceof NetworkControl) {
                final NetworkControl profile = (NetworkControl) item;
                final Intent intent = new Intent(getActivity(), ProfilePausesActivity.class);
                // ProfilePausesActivity receives both the id and the whole profile.
                intent.putExtra("profileId", profile.getProfileId());
                intent.putExtra("networkControl", profile);
                startActivity(intent);
            } else {
                // Only the filter's id and a default state are passed.
                final Intent intent = new Intent(getActivity(), ConfigureParentalFilterPlanningActivity.class);
                intent.putExtra("filterId", ((ParentalFilter.Result) item).id);
                // Slots a new special period gets, and what a row without slots shows.
                intent.putExtra("defaultState", ParentalControlConfiguration.Mode.allowed);
                startActivity(intent);
            }
        }
    }
}
