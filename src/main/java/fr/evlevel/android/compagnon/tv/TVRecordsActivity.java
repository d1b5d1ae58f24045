/*
 * Shows the box's TV recordings on two pager tabs, programmed and finished, and runs user actions
 * on them through the box's API service. TvRecordsTabFragment loads its data as a chain: TV
 * status, then programmed records, then finished records, then the channel list (kept in
 * EntityCache), after which the list adapters are redrawn. A finished record is marked archived
 * when its id is absent from the programmed list, and mNotArchivedRecordIds carries those ids from
 * one step to the next. Bulk stop, delete and archive send one request at a time, each success
 * starting the next. Network callbacks check mActivity, which onDetach clears, and skip their UI
 * work once the fragment is detached.
 */
package fr.evlevel.android.compagnon.tv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.Analytics;
import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.files.AbstractFileManagingActivity;
import fr.evlevel.android.compagnon.ui.ViewPagerFragment;
import fr.evlevel.android.compagnon.utils.EntityCache;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.EvlevelFile;
import fr.evlevel.android.fbxosapi.entity.TVChannel;
import fr.evlevel.android.fbxosapi.entity.TVRecord;
import fr.evlevel.android.fbxosapi.entity.TVRecord.Finished;
import fr.evlevel.android.fbxosapi.entity.TVRecordGenerator;
import fr.evlevel.android.fbxosapi.entity.TVStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Hosts TvRecordsTabFragment in a single-fragment layout, and downloads a finished recording's file
 * as the file browser downloads a file.
 */
public class TVRecordsActivity extends AbstractFileManagingActivity {


    /**
     * Puts a new TvRecordsTabFragment into the container and hands it the launching intent's
     * extras as its arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        Fragment fragment = new TvRecordsTabFragment();
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit();
    }

    /**
     * Pager host fragment: it loads the record data, holds the sort choice and runs the record
     * actions, while the two child TVRecordsFragment pages show the lists and report selections
     * back through TVRecordsListener.
     */
    public static class TvRecordsTabFragment extends ViewPagerFragment implements TVRecordsListener {

        /**
         * Set only when the host is an AbstractBaseActivity, and cleared on detach. Callbacks and
         * request methods test it for null so they do nothing once the fragment is gone.
         */
        public AbstractBaseActivity mActivity;

        /**
         * Holds the ids of every record the programmed-records request returns, in any state. A
         * finished record whose id is absent from it is shown as archived. The set is filled
         * before the finished request runs, so that order must be kept.
         */
        public Set<Long> mNotArchivedRecordIds = new HashSet<>();
        /**
         * Whether TV recording is enabled on the box, taken from the status request. It sets
         * whether the add menu item is visible, and starts false so the item stays hidden until
         * the status arrives.
         */
        public boolean mTvOptionEnabled = false;

        /**
         * Sort orders offered in the options menu, applied to whichever page is shown.
         */
        public enum Sort {date, title, channel}
        /**
         * Stays at date until onViewCreated reads the saved choice from Configuration.
         */
        public Sort mSort = Sort.date;



        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Needed for the fragment's menu callbacks below to be called at all.
            setHasOptionsMenu(true);
        }

        @Override
        public void onStart() {
            super.onStart();
            // Each start reloads everything, beginning with the TV status, so coming back to the
            // screen shows current data.
            startTvStatusRequest();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.activity_tv_records, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Restores the saved sort. TabsAdapter.getItem and onPageSelected then apply it to the
            // pages.
            mSort = Configuration.getInstance(getActivity().getApplicationContext()).getRecordSort();
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Only an AbstractBaseActivity host provides showProgress and displayError. Any other
            // host leaves mActivity null, and the request methods then return at once.
            if (context instanceof AbstractBaseActivity) {
                mActivity = (AbstractBaseActivity) context;
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mActivity = null;
        }

        @Override
        public void onResume() {
            super.onResume();
            Analytics.INSTANCE.setCurrentScreen(getActivity(), Analytics.Screen.Tv_Records);
        }

        @Override
        public void onViewStateRestored(Bundle savedInstanceState) {
            super.onViewStateRestored(savedInstanceState);
            // Pages that come back from saved state are not built through TabsAdapter.getItem, so
            // the listener that getItem would set is attached again here.
            for (int i = 0; i < getFragments().size(); i++) {
                Fragment fragment = getFragments().valueAt(i);
                if (fragment instanceof TVRecordsFragment) {
                    ((TVRecordsFragment) fragment).setTVRecordsListener(this);
                }
            }
        }

        // Menu management
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            inflater.inflate(R.menu.tv_records, menu);
            // Stays hidden until startTvStatusRequest reports TV as enabled and invalidates the
            // menu, which rebuilds it.
            menu.findItem(R.id.menu_add).setVisible(mTvOptionEnabled);
        }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
            super.onPrepareOptionsMenu(menu);
            // Ticks the sort item that matches mSort. setSort invalidates the menu, so this runs
            // again after every change.
            switch (mSort) {
                case date:
                    menu.findItem(R.id.sort_date).setChecked(true);
                    break;
                case title:
                    menu.findItem(R.id.sort_title).setChecked(true);
                    break;
                case channel:
                    menu.findItem(R.id.sort_channel).setChecked(true);
                    break;
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Refresh restarts the chain at the programmed records and skips the status request.
            // Add opens the editor with a null record, which means a new one.
            switch (item.getItemId()) {
                case R.id.menu_refresh:
                    startGetProgrammedRecordsRequest();
                    break;
                case R.id.menu_add:
                    showRecordOptions(null);
                    break;
                case R.id.archive_all:
                    archiveAll();
                    break;
                case R.id.sort_title:
                    setSort(Sort.title);
                    break;
                case R.id.sort_channel:
                    setSort(Sort.channel);
                    break;
                case R.id.sort_date:
                    setSort(Sort.date);
                    break;
                case R.id.menu_settings:
                    Intent settingsIntent = new Intent(mActivity.getApplicationContext(), TVRecordsSettingActivity.class);
                    startActivity(settingsIntent);
                    break;
            }
            // Items handled above are still passed on to the superclass, and its result is
            // returned.
            return super.onOptionsItemSelected(item);
        }

        /**
         * Applies the sort to the visible page at once, saves it and redraws the menu ticks. The
         * other page gets it when it is selected, through onPageSelected.
         */
        public void setSort(Sort sort) {
            mSort = sort;
            TVRecordsFragment fragment = (TVRecordsFragment) getFragment(getCurrentPage());

            if (fragment != null) {
                fragment.setSort(mSort);
            }

            Configuration.getInstance(getActivity().getApplicationContext()).setRecordSort(sort);
            getActivity().invalidateOptionsMenu();
        }

        /**
         * Gathers the finished, not yet archived records from the finished page (index 1) and
         * passes them to archiveRecords, which shows a toast if none qualify.
         */
        public final void archiveAll() {
            TVRecordsFragment fragment = (TVRecordsFragment) getFragment(1);

            ArrayList<TVRecord> records = new ArrayList<>();

            for (TVRecord record : (ArrayList<TVRecord>) fragment.getRecords()) {
                if (record instanceof Finished && !((Finished) record).archived) {
                    records.add(record);
                }
            }

            archiveRecords(records);
        }

        // Networks calls
        public final void startTvStatusRequest() {

            // Start of the load chain: status, then programmed records, then finished records,
            // then channels. Each step starts the next only on success, so a failure stops the
            // chain and shows the error.
            if (mActivity == null) return;

            EvlevelOsService.Factory.getInstance()
                    .getTvStatus()
                    .enqueue(getActivity(), new FbxCallback<TVStatus>() {
                        @Override
                        public void onSuccess(TVStatus result) {
                            if (mActivity == null) return;
                            // The flag is stored before the menu is invalidated, so the rebuilt
                            // menu shows or hides the add item to match.
                            mTvOptionEnabled = result.tvEnabled;
                            startGetProgrammedRecordsRequest();
                            mActivity.supportInvalidateOptionsMenu();
                        }

                        @Override
                        public void onFailure(ApiException ex) {
                            if (mActivity == null) return;
                            mActivity.displayError(ex, true);
                        }
                    });
        }

        public void startGetProgrammedRecordsRequest() {
            if (mActivity == null) return;

            EvlevelOsService.Factory.getInstance()
                    .getProgrammedTvRecords()
                    .enqueue(getActivity(), new FbxCallback<List<TVRecord>>() {
                        @Override
                        public void onSuccess(List<TVRecord> result) {
                            if (mActivity == null) return;
                            // Separate records from the finished ones
                            mNotArchivedRecordIds.clear();
                            // Copied into an ArrayList so the finished entries can be removed
                            // below without changing the result list.
                            ArrayList<TVRecord> records = new ArrayList<>(result);

                            ArrayList<TVRecord> recordsInPast = new ArrayList<>(records.size());

                            // Every id, finished or not, goes into the set, and the finished
                            // request later uses it to tell archived records apart. Example: ids 4
                            // (running) and 7 (finished) give a programmed page of [4] and a set
                            // {4, 7}.
                            for (TVRecord record : records) {
                                if (record.state == TVRecord.State.finished) {
                                    recordsInPast.add(record);
                                }
                                mNotArchivedRecordIds.add(record.id);
                            }

                            // Leaves only the records that have not finished, for the programmed
                            // page. Finished ones are shown by the finished page from its own
                            // request.
                            records.removeAll(recordsInPast);

                            // getFragment can return null before the pager has built the page. The
                            // data is then not shown until the next load.
                            TVRecordsFragment fragment = (TVRecordsFragment) getFragment(0);

                            if (fragment != null) {
                                fragment.setItems(records);
                            }

                            // With nothing programmed, the pager jumps to the finished tab without
                            // animation.
                            if (records.size() == 0) {
                                View view = getView();
                                if (view != null) {
                                    ViewPager viewPager = view.findViewById(R.id.pager);
                                    viewPager.setCurrentItem(1, false);
                                }
                            }

                            // Runs after this step rather than alongside it, so
                            // mNotArchivedRecordIds is complete before the finished records are
                            // marked.
                            startGetFinishedRecordsRequest();
                        }

                        @Override
                        public void onFailure(ApiException ex) {
                            if (mActivity == null) return;
                            mActivity.displayError(ex, true);
                        }
                    });

        }

        public void startGetFinishedRecordsRequest() {
            if (mActivity == null) return;

            EvlevelOsService.Factory.getInstance()
                    .getFinishedTvRecords()
                    .enqueue(getActivity(), new FbxCallback<List<Finished>>() {
                        @Override
                        public void onSuccess(List<Finished> result) {
                            if (mActivity == null ) return;
                            ArrayList<Finished> records = new ArrayList<>(result);

                            for (Finished record : records) {
                                // A finished record still listed by the programmed request counts
                                // as new, and one absent from it counts as archived. Continuing
                                // the example, finished ids 7 and 9 give 7 new and 9 archived.
                                record.archived = !mNotArchivedRecordIds.contains(record.id);
                            }

                            TVRecordsFragment fragment = (TVRecordsFragment) getFragment(1);

                            if (fragment != null) {
                                fragment.setItems(records);
                            }

                            // Called even when the channels are already cached, so the adapters
                            // are notified at the end of every successful load.
                            startChannelListRequest();
                        }

                        @Override
                        public void onFailure(ApiException ex) {
                            if (mActivity == null) return;
                            mActivity.displayError(ex, true);
                        }
                    });
        }

        public final void startChannelListRequest() {
            if (mActivity == null) return;
            // Channels are fetched only while EntityCache holds none. Otherwise the adapters are
            // just redrawn.
            if (EntityCache.tvChannels != null) {
                notifyFragments();
            }
            else {
                EvlevelOsService.Factory.getInstance()
                        .getTvChannels()
                        .enqueue(getActivity(), new FbxCallback<Map<String, TVChannel>>() {
                            @Override
                            public void onSuccess(Map<String, TVChannel> result) {
                                // The cache is filled before the detach check, so a reply that
                                // arrives after detach still saves the next load a request.
                                EntityCache.tvChannels = new HashMap<>(result);
                                if (mActivity == null) return;
                                notifyFragments();
                            }

                            @Override
                            public void onFailure(ApiException ex) {
                                if (mActivity == null) return;
                                mActivity.displayError(ex, true);
                            }
                        });
            }
        }


        // Util
        public final void notifyFragments() {
            // Redraws each page's list. The cast assumes every child fragment is a
            // TVRecordsFragment, which holds because TabsAdapter creates only those.
            for (int i =0; i < getFragments().size(); i++) {
                TVRecordsFragment frag = (TVRecordsFragment) getFragments().valueAt(i);
                TVRecordsFragment.TVRecordAdapter adapter = (TVRecordsFragment.TVRecordAdapter) frag.getListAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }


        // VIEWPAGER
        @Override
        public FragmentPagerAdapter getTabAdapter() {
            // Built on the child fragment manager, since the pages are nested inside this
            // fragment.
            return new TabsAdapter(getChildFragmentManager());
        }

        @Override
        public void onPageSelected(int position) {
            // Each page keeps its own sort, so the current choice is pushed to a page every time
            // it becomes visible.
            TVRecordsFragment fragment = (TVRecordsFragment) getFragment(position);

            if (fragment != null) {
                fragment.setSort(mSort);
            }
        }

        /**
         * Two fixed pages: position 0 lists programmed records and position 1 lists finished ones.
         */
        public class TabsAdapter extends FragmentPagerAdapter {

            public TabsAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public Fragment getItem(int position) {
                TVRecordsFragment fragment;
                // Every position except 1 gets the plain programmed list. Both kinds are wired
                // back to this fragment as their pager host and record listener.
                if (position != 1) {
                    fragment = TVRecordsFragment.newInstance(position);
                    fragment.setViewPagerFragment(TvRecordsTabFragment.this);
                    fragment.setTVRecordsListener(TvRecordsTabFragment.this);
                }
                else {
                    fragment = FinishedTVRecordsFragment.newInstance(position);
                    fragment.setViewPagerFragment(TvRecordsTabFragment.this);
                    fragment.setTVRecordsListener(TvRecordsTabFragment.this);
                }
                // New pages start with the current sort.
                fragment.setSort(mSort);
                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles are upper-cased using the default locale. Positions past 1 have no title.
                Locale locale = Locale.getDefault();
                switch (position) {
                    case 0:
                        return getString(R.string.pvr_programmed_tab_title).toUpperCase(locale);
                    case 1:
                        return getString(R.string.pvr_finished_tab_title).toUpperCase(locale);
                }
                return null;
            }

        }

        // VIEW ADD RECORD AND LIST ITEM CLICK
        public final void showRecordOptions(final TVRecord record) {
            // Progress and result handling for a record request. On completion it shows a toast
            // and reloads the lists; on error it shows the error.
            NewTvRecordDialog.NewTVRecordListener listener = new NewTvRecordDialog.NewTVRecordListener() {

                @Override
                public void onStartRequest() {
                    mActivity.showProgress();
                }

                @Override
                public void onRequestCompleted() {
                    if (mActivity == null) return;
                    mActivity.dismissProgress();
                    Toast.makeText(mActivity.getApplicationContext(), R.string.pvr_action_confirmation_toast, Toast.LENGTH_SHORT).show();
                    startGetProgrammedRecordsRequest();
                }

                @Override
                public void onError(Exception ex) {
                    if (mActivity == null) return;
                    mActivity.dismissProgress();
                    mActivity.displayError(ex);
                }
            };

            // A record made by a generator is edited through that generator, which must be fetched
            // first. Any other record opens the editor directly, where a null record means a new
            // one.
            if (record != null && record.hasRecordGen) {
                startGeneratorRequestForEdit(record, listener);
            }
            else {
                // record == null --> create new one
                // record != null --> edit record
                Intent newRecordIntent = new Intent(getContext(), NewRecordActivity.class);
                newRecordIntent.putExtra("record", record);
                // startGeneratorRequestForEdit uses the same request code, so onActivityResult
                // reloads after either path.
                startActivityForResult(newRecordIntent, 16548);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Reloads for any result code, including a cancelled editor.
            if (requestCode == 16548) {
                startGetProgrammedRecordsRequest();
            }
            else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        /**
         * Fetches the generator behind the record and opens the editor on it, under the
         * "recordGenerator" extra instead of "record".
         */
        public final void startGeneratorRequestForEdit(TVRecord record, final NewTvRecordDialog.NewTVRecordListener listener) {
            EvlevelOsService.Factory.getInstance()
                    .getTvRecordGenerator(record.recordGenId)
                    .enqueue(getActivity(), new FbxCallback<TVRecordGenerator>() {
                        @Override
                        public void onSuccess(TVRecordGenerator result) {
                            if (mActivity == null) return;
                            Intent intent = new Intent(getContext(), NewRecordActivity.class);
                            intent.putExtra("recordGenerator", result);
                            startActivityForResult(intent, 16548);
                        }

                        @Override
                        public void onFailure(ApiException ex) {
                            if (mActivity == null) return;
                            mActivity.displayError(ex);
                        }
                    });
        }

        // RECORD ACTION LISTENER
        @Override
        public void onRecordSelected(TVRecord record) {
            showRecordOptions(record);
        }

        @Override
        public boolean onRecordActionSelected(final TVRecord record, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.edit:
                    showRecordOptions(record);
                    return true;
                case R.id.delete:
                    askDeleteRecord(record);
                    return true;
                case R.id.enable_group_item:
                    askDeleteGenerator(record);
                    return true;
                case R.id.restore_default:
                    enableRecord(record, true);
                    return true;
                case R.id.enable_item:
                case R.id.restore_default_group:
                    enableRecord(record, false);
                    return true;
                case R.id.stop_item:
                    askStopRecord(record);
                    return true;
                case R.id.archive_item:
                    archiveRecord(record);
                    return true;
                case R.id.download:
                    // The cast requires the record to be a Finished one.
                    downloadRecord((Finished) record);
                    return true;
            }
            return false;
        }

        @Override
        public boolean onRecordsActionSelected(ArrayList<TVRecord> records, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.delete:
                    askDeleteRecords(records);
                    return true;
                case R.id.stop_item:
                    askStopRecords(records);
                    return true;
                case R.id.archive_item:
                    archiveRecords(records);
                    return true;
            }
            return false;
        }

        public final void askStopRecord(final TVRecord record) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(record.name)
                    .setMessage(R.string.pvr_stop_confirmation_popup_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            stopRecord(record);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

        /**
         * Keeps only running records. If none remain it shows a toast and no dialog, and the
         * dialog title counts the filtered records, not the whole selection.
         */
        public final void askStopRecords(ArrayList<TVRecord> records) {

            final ArrayList<TVRecord> recordsFiltered = new ArrayList<>(records.size());

            for (TVRecord record : records) {
                if (record.state == TVRecord.State.running) {
                    recordsFiltered.add(record);
                }
            }

            if (recordsFiltered.size() == 0) {
                Toast.makeText(mActivity.getApplicationContext(), R.string.pvr_no_stop_error_toast, Toast.LENGTH_SHORT).show();
                return;
            }

            new AlertDialog.Builder(mActivity)
                    .setTitle(getResources().getQuantityString(R.plurals.pvr_multiple_popup_title, recordsFiltered.size(), recordsFiltered.size()))
                    .setMessage(R.string.pvr_stop_multiple_popup_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Progress is shown once here. stopMultipleRecords dismisses it at the
                            // end or on the first failure.
                            mActivity.showProgress();
                            stopMultipleRecords(recordsFiltered);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

        public final void stopRecord(final TVRecord record) {
            mActivity.showProgress();
            EvlevelOsService.Factory.getInstance()
                    .stopTvRecord(record.id)
                    .enqueue(getActivity(), new FbxCallback<TVRecord>() {
                        @Override
                        public void onSuccess(TVRecord result) {
                            if (mActivity == null) return;
                            mActivity.dismissProgress();
                            Toast.makeText(mActivity.getApplicationContext(), R.string.pvr_stop_confirmation_toast, Toast.LENGTH_SHORT).show();
                            startGetProgrammedRecordsRequest();
                        }

                        @Override
                        public void onFailure(ApiException ex) {
                            if (mActivity == null) return;
                            mActivity.dismissProgress();
                            mActivity.displayError(ex);
                        }
                    });
        }

        /**
         * Stops records one at a time. It removes the head of the list, sends that record's stop,
         * and calls itself from the success callback with the shorter list, so the list it is
         * given ends up empty. An empty list ends the run with a reload, dismissed progress and a
         * toast. A failure dismisses progress, shows the error and leaves the rest unstopped.
         * Example: [a, b] stops a, then b, then finishes on [].
         */
        public final synchronized void stopMultipleRecords(final ArrayList<TVRecord> records) {
            if (records.size() == 0) {
                if (mActivity == null) return;
                startGetProgrammedRecordsRequest();
                mActivity.dismissProgress();
                Toast.makeText(mActivity.getApplicationContext(), R.string.pvr_stop_multiple_confirmation_toast, Toast.LENGTH_SHORT).show();
                return;
            }

            final TVRecord record = records.get(0);
            records.remove(0);
            EvlevelOsService.Factory.getInstance()
                    .stopTvRecord(record.id)
                    .enqueue(getActivity(), new FbxCallback<TVRecord>() {
                        @Override
                        public void onSuccess(TVRecord result) {
                            if (mActivity == null) return;
                            stopMultipleRecords(records);
                        }

                        @Override
                        public void onFailure(ApiException ex) {
                            if (mActivity == null) return;
                            mActivity.dismissProgress();
                            mActivity.displayError(ex);
                        }
                    });
        }

        /**
         * Only finished records can be archived, so the others in the selection are dropped. An
         * empty result gives a toast instead of a request.
         */
        public final void archiveRecords(ArrayList<TVRecord> records) {
            final ArrayList<TVRecord> recordsFiltered = new ArrayList<>(records.size());

            for (TVRecord record : records) {
                if (record.state == TVRecord.State.finished) {
                    recordsFiltered.add(record);
                }
            }

            if (recordsFiltered.size() == 0) {
                Toast.makeText(mActivity.getApplicationContext(), R.string.pvr_no_archive_error_toast, Toast.LENGTH_SHORT).show();
                return;
            }
            // Dismissed by archiveMultipleRecords when the run ends or fails.
            mActivity.showProgress();

            archiveMultipleRecords(recordsFiltered);
        }

        public final void askDeleteRecord(final TVRecord record) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(record.name)
                    .setMessage(R.string.pvr_delete_confirmation_popup_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            deleteRecord(record);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

        public final void askDeleteGenerator(final TVRecord record) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(record.name)
                    .setMessage(R.string.pvr_delete_generator_confirmation_popup_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            deleteGenerator(record);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

        /**
         * Unlike stop and archive, delete applies to the whole selection without filtering. The
         * count in the title is the size of the selection.
         */
        public final void askDeleteRecords(final ArrayList<TVRecord> records) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(getResources().getQuantityString(R.plurals.pvr_multiple_popup_title, records.size(), records.size()))
                    .setMessage(R.string.pvr_delete_multiple_popup_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            mActivity.showProgress();
                            deleteMultipleRecords(records);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

        /**
         * Finished and programmed records are deleted through different API calls. Both calls
         * share one callback, which shows a toast and reloads.
         */
        public final void deleteRecord(final TVRecord record) {
            if (mActivity == null) return;
            mActivity.showProgress();

            FbxCallback<Void> callback = new FbxCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (mActivity == null) return;
                    mActivity.dismissProgress();
                    Toast.makeText(mActivity.getApplicationContext(), R.string.pvr_delete_confirmation_toast, Toast.LENGTH_SHORT).show();
                    startGetProgrammedRecordsRequest();
                }

                @Override
                public void onFailure(ApiException ex) {
                    if (mActivity == null) return;
                    mActivity.dismissProgress();
                    mActivity.displayError(ex);
                }
            };

            if (record instanceof Finished) {
                EvlevelOsService.Factory.getInstance()
                        .deleteFinishedTvRecord(record.id)
                        .enqueue(getActivity(), callback);
            }
            else {
                EvlevelOsService.Factory.getInstance()
                        .deleteProgrammedTvRecord(record.id)
                        .enqueue(getActivity(), callback);
            }
        }

        /**
         * Deletes by recordGenId, so the target is the generator behind the record rather than the
         * record itself.
         */
        public final void deleteGenerator(final TVRecord record) {
            mActivity.showProgress();
            EvlevelOsService.Factory.getInstance()
                    .deleteTvRecordGenerator(record.recordGenId)
                    .enqueue(getActivity(), new FbxCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            if (mActivity == null) return;
                            mActivity.dismissProgress();
                            Toast.makeText(mActivity.getApplicationContext(), R.string.pvr_delete_confirmation_toast, Toast.LENGTH_SHORT).show();
                            startGetProgrammedRecordsRequest();
                        }

                        @Override
                        public void onFailure(ApiException ex) {
                            if (mActivity == null) return;
                            mActivity.dismissProgress();
                            mActivity.displayError(ex);
                        }
                    });
        }

        /**
         * Follows the same one-at-a-time pattern as stopMultipleRecords, taking records from the
         * head of the list.
         */
        public final synchronized void deleteMultipleRecords(final ArrayList<TVRecord> records) {
            if (mActivity == null) {
                return;
            }

            if (records.size() == 0) {
                startGetProgrammedRecordsRequest();
                mActivity.dismissProgress();
                Toast.makeText(mActivity.getApplicationContext(), R.string.pvr_delete_multiple_confirmation_toast, Toast.LENGTH_SHORT).show();
                return;
            }

            final TVRecord record = records.get(0);
            records.remove(0);

            // A generated record that is still waiting for its start time is disabled through an
            // edit instead of being deleted. Every other record is deleted by its finished or
            // programmed call.
            if (record.hasRecordGen && record.state == TVRecord.State.waiting_start_time) {
                // Set on the local object before it is sent, because that object is the body of
                // the edit request.
                record.enabled = false;
                EvlevelOsService.Factory.getInstance()
                        .editProgrammedTvRecord(record.id, record)
                        .enqueue(getActivity(), new FbxCallback<TVRecord>() {
                            @Override
                            public void onSuccess(TVRecord result) {
                                if (mActivity == null) return;
                                deleteMultipleRecords(records);
                            }

                            @Override
                            public void onFailure(ApiException ex) {
                                if (mActivity == null) return;
                                mActivity.dismissProgress();
                                mActivity.displayError(ex);
                            }
                        });
            }
            else {
                FbxCallback<Void> callback = new FbxCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        if (mActivity == null) return;
                        deleteMultipleRecords(records);
                    }

                    @Override
                    public void onFailure(ApiException ex) {
                        if (mActivity == null) return;
                        mActivity.dismissProgress();
                        mActivity.displayError(ex);
                    }
                };

                if (record instanceof Finished) {
                    EvlevelOsService.Factory.getInstance()
                            .deleteFinishedTvRecord(record.id)
                            .enqueue(getActivity(), callback);
                } else {
                    EvlevelOsService.Factory.getInstance()
                            .deleteProgrammedTvRecord(record.id)
                            .enqueue(getActivity(), callback);
                }
            }
        }

        /**
         * Changes the flag on the caller's object and sends it as the full record edit. The toast
         * wording follows the enabled flag in the box's reply, not the value requested.
         */
        public final void enableRecord(final TVRecord record, boolean enabled) {
            record.enabled = enabled;
            mActivity.showProgress();
            EvlevelOsService.Factory.getInstance()
                    .editProgrammedTvRecord(record.id, record)
                    .enqueue(getActivity(), new FbxCallback<TVRecord>() {
                        @Override
                        public void onSuccess(TVRecord result) {
                            if (mActivity == null) return;
                            mActivity.dismissProgress();
                            Toast.makeText(mActivity.getApplicationContext(),
                                    result.enabled ? R.string.pvr_enable_confirmation_toast : R.string.pvr_disable_confirmation_toast,
                                    Toast.LENGTH_SHORT).show();
                            startGetProgrammedRecordsRequest();
                        }

                        @Override
                        public void onFailure(ApiException ex) {
                            if (mActivity == null) return;
                            mActivity.dismissProgress();
                            mActivity.displayError(ex);
                        }
                    });
        }

        /**
         * Archives a single record. Progress is shown after the request is queued and dismissed by
         * either callback.
         */
        public final void archiveRecord(final TVRecord record) {
            EvlevelOsService.Factory.getInstance()
                    .archiveTvRecord(record.id)
                    .enqueue(getActivity(), new FbxCallback<TVRecord>() {
                        @Override
                        public void onSuccess(TVRecord result) {
                            if (mActivity == null) return;
                            mActivity.dismissProgress();
                            Toast.makeText(mActivity.getApplicationContext(), R.string.pvr_archive_confirmation_toast, Toast.LENGTH_SHORT).show();
                            startGetProgrammedRecordsRequest();
                        }

                        @Override
                        public void onFailure(ApiException ex) {
                            if (mActivity == null) return;
                            mActivity.dismissProgress();
                            mActivity.displayError(ex);
                        }
                    });

            mActivity.showProgress();
        }

        /**
         * Downloads the recording's file to the phone, as the file browser downloads a file. The
         * record's path is Base64 encoded, as the box's file paths are.
         */
        public final void downloadRecord(Finished record) {
            EvlevelFile file = new EvlevelFile();
            file.path = record.path;
            // The display name is the last segment of the decoded path: a decoded path of
            // /a/b/show.ts gives show.ts. The path field itself stays encoded.
            file.name = new File(new String(Base64.decode(record.path, Base64.NO_WRAP))).getName();
            // Recordings are given the MPEG transport stream type.
            file.mimetype = "video/mp2t";
            ((AbstractFileManagingActivity) mActivity).downloadFile(file);
        }

        /**
         * Archives one record per request, taking it from the head of the list. Each success also
         * drops its id from mNotArchivedRecordIds, and the empty-list case reloads, dismisses
         * progress and shows a toast.
         */
        public final synchronized void archiveMultipleRecords(final ArrayList<TVRecord> records) {
            if (records.size() == 0) {
                if (mActivity == null) return;
                startGetProgrammedRecordsRequest();
                mActivity.dismissProgress();
                Toast.makeText(mActivity.getApplicationContext(), R.string.pvr_archive_multiple_confirmation_toast, Toast.LENGTH_SHORT).show();
                return;
            }

            final TVRecord record = records.remove(0);

            EvlevelOsService.Factory.getInstance()
                    .archiveTvRecord(record.id)
                    .enqueue(getActivity(), new FbxCallback<TVRecord>() {
                        @Override
                        public void onSuccess(TVRecord result) {
                            if (mActivity == null) return;
                            // Keeps the set matching the box until the next reload rebuilds it.
                            mNotArchivedRecordIds.remove(record.id);
                            archiveMultipleRecords(records);
                        }

                        @Override
                        public void onFailure(ApiException ex) {
                            if (mActivity == null) return;
                            mActivity.dismissProgress();
                            mActivity.displayError(ex);
                        }
                    });
        }
    }


    /**
     * The finished-records page, whose rows are grouped under two headers by their archived flag.
     */
    public static class FinishedTVRecordsFragment extends TVRecordsFragment<Finished> {

        public static FinishedTVRecordsFragment newInstance(int pageNum) {
            Bundle args = new Bundle();
            args.putInt("fragmentPosition", pageNum);
            FinishedTVRecordsFragment f = new FinishedTVRecordsFragment();
            f.setArguments(args);
            return f;
        }

        @Override
        public long getHeaderId(Finished item) {
            // Header id 0 marks new records and 1 marks archived ones, which splits the list into
            // two sections.
            return item.archived ? 1 : 0;
        }

        @Override
        public String getHeaderText(Finished item) {
            // The header text follows the same flag as getHeaderId.
            return getString(item.archived ? R.string.pvr_section_header_archived : R.string.pvr_section_header_new);
        }
    }
}
