/*
 * Shows the box's state in a tabbed pager. The activity first makes sure a system configuration is
 * stored in the shared Configuration, fetching it from the box if needed, and only then adds the
 * tab fragment. The tab fragment rebuilds its tab list on each start from that configuration, and
 * its adapter turns each tab into a page fragment that receives the parent pager and its position.
 * A Handler message drives refreshing: it starts the request for the current tab, and the request
 * callbacks push results into the matching page and queue the next message two seconds later.
 * Pages are found by looking up a tab's index in the tab list, and every request callback drops
 * its result once the fragment is detached from its activity.
 */
package fr.evlevel.android.compagnon.state;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceFragmentCompat;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.Analytics;
import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ui.ViewPagerFragment;
import fr.evlevel.android.compagnon.utils.FbxLog;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.ConnectionLog;
import fr.evlevel.android.fbxosapi.entity.ConnectionStatus;
import fr.evlevel.android.fbxosapi.entity.FTTHStatus;
import fr.evlevel.android.fbxosapi.entity.LteConfiguration;
import fr.evlevel.android.fbxosapi.entity.SystemConfiguration;
import fr.evlevel.android.fbxosapi.entity.WifiConfiguration;
import fr.evlevel.android.fbxosapi.entity.XDSLStatus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity used to display evlevel global state info
 */
public class EvlevelStateActivity extends AbstractBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        // Only a fresh start fetches the configuration and adds the tab fragment. On recreation
        // the FragmentManager restores the fragment that was already added, so adding it again
        // would stack a second copy in the container.
        if(savedInstanceState == null) {
            getSystemConfiguration();
        }
    }

    /**
     * Adds a new tab fragment to the container. It is called only after the system configuration
     * is known, because the tab fragment's onStart reads it to decide which tabs exist.
     */
    public final void addFragment(){
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, new EvlevelStateTabFragment())
                .commit();
    }

    public final void getSystemConfiguration() {
        Configuration configuration = Configuration.getInstance(getApplicationContext());
        SystemConfiguration systemConfiguration = configuration.getSystemConfiguration();

        // A stored configuration is used as is. When none is stored, it is fetched from the box
        // and saved in Configuration before the fragment is added. If the fetch fails, no fragment
        // is added and the error is shown with the flag set to true.
        if(systemConfiguration==null){
            EvlevelOsService.Factory.getInstance().getSystemConfiguration()
                    .enqueue(this, new FbxCallback<SystemConfiguration>(){
                        @Override
                        public void onSuccess(SystemConfiguration sysconf) {
                            Configuration config =  Configuration.getInstance(getApplicationContext());
                            config.setSystemConfiguration(sysconf);
                            addFragment();
                        }

                        @Override
                        public void onFailure(ApiException e) {
                            displayError(e, true);
                        }
                    });
        } else {
            addFragment();
        }
    }

    /**
     * Tabbed pager that owns the tab list and a single refresh loop. A message posted to
     * mRefreshHandler starts the request for the current tab, and each successful request (except
     * logs) posts the next message two seconds later.
     */
    public static class EvlevelStateTabFragment extends ViewPagerFragment {

        /**
         * Host activity when it is an AbstractBaseActivity, cleared on detach. The requests and
         * callbacks check it against null first, so a response that arrives after detach is
         * dropped.
         */
        public AbstractBaseActivity mActivity;

        /**
         * Tabs in display order. Pager positions index into this list, so position-based lookups
         * and the adapter only give the right tab after onStart has filled it.
         */
        public ArrayList<Tab> mTabs = new ArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected below
            // are never invoked.
            setHasOptionsMenu(true);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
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
       public void onStart() {
           FbxLog.d("Test","onstart");
           super.onStart();
           // The list is cleared and rebuilt on every start so it matches the configuration stored
           // now. Example: a box without LTE and not v7 gives server, connection, internet, logs,
           // with logs at position 3; with both it gives six tabs and logs at position 5.
           mTabs.clear();
           mTabs.add(Tab.PAGE_SERVER_INFO);

           mTabs.add(Tab.PAGE_CONNECTION_INFO);

           Configuration configuration = Configuration.getInstance(getContext());

           // display lte info only if box has it
           SystemConfiguration systemConfiguration = configuration.getSystemConfiguration();
           // If no configuration is stored, the box is treated as having no LTE.
           if(systemConfiguration != null && systemConfiguration.hasLte())
           mTabs.add(Tab.PAGE_LTE_INFO);

           mTabs.add(Tab.PAGE_INTERNET_INFO);

           // The modules tab is added only when the stored board name is v7.
           if(configuration.getBoardName() == SystemConfiguration.ModelInfo.BoxName.v7)
               mTabs.add(Tab.PAGE_MODULE_INFO);

           mTabs.add(Tab.PAGE_LOGS);

           // refresh() is inherited. refreshNow() then drops any pending message and posts one at
           // once, so the current tab's data is requested right away instead of after a delay.
           refresh();

           refreshNow();

       }

        @Override
        public void onStop() {
            super.onStop();
            // Removing the pending message stops the polling loop while the fragment is stopped;
            // onStart restarts it.
            stopRefreshing();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.activity_evlevel_state, container, false);
        }

        @Override
        public void onPageSelected(int position) {
            // Switching tabs requests the new tab's data immediately. refreshNow removes the
            // delayed message queued for the previous tab, so there is still only one refresh
            // pending.
            refreshNow();
        }

        @Override
        public FragmentPagerAdapter getTabAdapter() {
            // The child fragment manager is used because the pages live inside this fragment, not
            // directly in the activity.
            return new TabsAdapter(getChildFragmentManager());
        }

        @Override
        public void onResume() {
            super.onResume();
            Analytics.INSTANCE.setCurrentScreen(getActivity(), Analytics.Screen.Evlevel_EvlevelState);
        }


        // The logs page adds the deletion to this menu while it is shown.
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.evlevel_state, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_state_refresh:
                    refreshNow();
                    break;
                case R.id.action_state_logs_delete:
                    // The delete item acts only when the logs tab is the current page. On any
                    // other tab it is consumed with no effect.
                    if(mTabs.get(getCurrentPage()) == Tab.PAGE_LOGS)
                        askDeleteLogs();
                    break;
                default:
                    return super.onOptionsItemSelected(item);
            }
            return true;
        }

        public final Fragment getFragment(Tab page) {
            // Returns null when the tab is not in the current list, for example the LTE tab on a
            // box without LTE. The callbacks' instanceof checks then skip the update.
            int pageNumber = mTabs.indexOf(page);
            if(pageNumber >= 0) {
                return getFragment(pageNumber);
            }
            return null;
        }

        /**
         * Maps pager positions to tabs through mTabs, so the page count, the pages and the titles
         * all follow the list built in onStart.
         */
        public class TabsAdapter extends FragmentPagerAdapter {

            public TabsAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public long getItemId(int position) {
                Configuration configuration = Configuration.getInstance(getContext());
                // The id depends only on the box uid and the position. Example: uid "abc" at
                // position 2 gives "abc-2".hashCode(). A given uid and position always give the
                // same id, whatever tab sits at that position; a different uid gives different
                // ids, so pages from another box are not reused.
                String id = configuration.getEvlevelUid()+"-"+position;
                return id.hashCode();
            }

            @Override
            public Fragment getItem(int position) {
                Fragment fbxStateFragment;

                switch (mTabs.get(position)) {
                    // Any tab not listed falls through to the server page.
                    default:
                    case PAGE_SERVER_INFO:
                        fbxStateFragment = new EvlevelStateServerFragment();
                        break;
                    case PAGE_CONNECTION_INFO:
                        fbxStateFragment = new EvlevelStateConnectionFragment();
                        break;
                    case PAGE_LTE_INFO:
                        fbxStateFragment = new EvlevelStateLteFragment();
                        break;
                    case PAGE_INTERNET_INFO:
                        fbxStateFragment = new EvlevelStateInternetFragment();
                        break;
                    case PAGE_MODULE_INFO:
                        fbxStateFragment = new EvlevelStateModulesFragment();
                        break;
                    case PAGE_LOGS:
                        fbxStateFragment = new ConnectionLogsFragment();
                        break;
                }

                // Link the fragment with this parent component.
                ((BasePageFragment) fbxStateFragment).setViewPagerFragment(EvlevelStateTabFragment.this);

                // Store the fragment position
                Bundle args = new Bundle();
                // The key "fragmentPosition" is the one BasePreferencePageFragment.onAttach reads
                // back.
                args.putInt("fragmentPosition", position);
                fbxStateFragment.setArguments(args);

                return fbxStateFragment;
            }

            @Override
            public int getCount() {
                return mTabs.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                Locale locale = Locale.getDefault();
                CharSequence tabTitle;
                switch (mTabs.get(position)) {
                    default:
                    case PAGE_SERVER_INFO:
                        tabTitle = getString(R.string.state_section_title_server);
                        break;
                    case PAGE_CONNECTION_INFO:
                        tabTitle = getString(R.string.state_section_title_connection);
                        break;
                    case PAGE_LTE_INFO:
                        tabTitle = getString(R.string.state_section_title_lte);
                        break;
                    case PAGE_INTERNET_INFO:
                        tabTitle = getString(R.string.state_section_title_internet);
                        break;
                    case PAGE_MODULE_INFO:
                        tabTitle = getString(R.string.state_section_title_modules);
                        break;
                    case PAGE_LOGS:
                        tabTitle = getString(R.string.state_section_title_connection_logs);
                        break;

                }
                // Titles are upper-cased with the device's default locale.
                return tabTitle.toString().toUpperCase(locale);
            }
        }

        public final void askDeleteLogs() {
            // Uses the attached activity as the dialog context. Pressing OK calls deleteLogs;
            // cancel has no listener, so it only closes the dialog.
            new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.state_logs_delete_confirmation_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteLogs();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

        /**
         * On success, refreshNow restarts the loop, which reloads the logs if the logs tab is
         * still current. Errors are shown only while an activity is attached.
         */
        public final void deleteLogs() {
            EvlevelOsService.Factory.getInstance()
                    .removeConnectionLogs()
                    .enqueue(getActivity(), new FbxCallback<Void>() {
                        @Override
                        public void onSuccess(Void value) {
                            if (mActivity != null) {
                                refreshNow();
                            }
                        }

                        @Override
                        public void onFailure(ApiException e) {
                            if (mActivity != null) {
                                mActivity.displayError(e);
                            }
                        }
                    });
        }

        /**
         * Removes any queued refresh before posting one with no delay, so an immediate request
         * never runs alongside a pending delayed one.
         */
        public final void refreshNow() {
            stopRefreshing();
            mRefreshHandler.sendEmptyMessage(0);
        }

        /**
         * Removing before posting keeps at most one refresh queued, and a later call restarts the
         * two-second delay instead of adding a second request. Example: calls at 0 ms and 500 ms
         * lead to a single message at 2500 ms.
         */
        public final void scheduleRefresh() {
            mRefreshHandler.removeMessages(0);
            mRefreshHandler.sendEmptyMessageDelayed(0, 2000);
        }

        public final void stopRefreshing() {
            mRefreshHandler.removeMessages(0);
        }

        /**
         * Serves both the connection and internet tabs. The status always updates the connection
         * page if it exists. A follow-up request is then sent for whichever of these two tabs is
         * current, and the status's media picks which internet request to make.
         */
        public final void startConnectionStatusRequest() {
            if (mActivity == null) return; // if refreshNow called when activity not attached
            EvlevelOsService.Factory.getInstance()
                    .getConnectionStatus()
                    .enqueue(getActivity(), new FbxCallback<ConnectionStatus>() {
                        @Override
                        public void onSuccess(ConnectionStatus result) {
                            if (mActivity == null) return; // if callback received when activity not attached
                            // Only this request dismisses the progress indicator, on success or
                            // failure.
                            mActivity.dismissProgress();
                            FbxLog.i("TEST", "Got connection info, ipv4: " + result.ipv4);

                            Fragment fbxStateFragment = getFragment(Tab.PAGE_CONNECTION_INFO);
                            if(fbxStateFragment instanceof EvlevelStateConnectionFragment){
                                EvlevelStateConnectionFragment currentFragment = (EvlevelStateConnectionFragment) fbxStateFragment;
                                currentFragment.setConfiguration(result);
                            }
                            // The current page is read when the response arrives, so if the user
                            // switched tabs in the meantime, the follow-up request matches the new
                            // tab.
                            switch (mTabs.get(getCurrentPage())){
                                case PAGE_CONNECTION_INFO:
                                    startWifiInfoRequest();
                                    break;
                                case PAGE_INTERNET_INFO:
                                    startInternetInfoRequest(result.media);
                                    break;
                                default:
                                    break;
                            }
                            // This is scheduled even when a follow-up request was started. That
                            // request's own scheduleRefresh replaces this message, so the
                            // two-second delay counts from the later response.
                            scheduleRefresh();
                        }

                        @Override
                        public void onFailure(ApiException e) {
                            if (mActivity == null) return; // if callback received when activity not attached
                            mActivity.dismissProgress();
                            // Failure callbacks schedule nothing, so polling stops after an error
                            // until something calls refreshNow again.
                            mActivity.displayError(e, true);
                        }
                    });
        }

        public final void startWifiInfoRequest() {
            if (mActivity == null) return; // if refreshNow called when activity not attached
            EvlevelOsService.Factory.getInstance()
                    .getWifiBss()
                    .enqueue(getActivity(), new FbxCallback<List<WifiConfiguration.Bss>>() {
                        @Override
                        public void onSuccess(List<WifiConfiguration.Bss> result) {
                            if (mActivity == null) return; // if callback received when activity not attached
                            Fragment fbxStateFragment = getFragment(Tab.PAGE_CONNECTION_INFO);

                            if(fbxStateFragment instanceof EvlevelStateConnectionFragment){
                                EvlevelStateConnectionFragment currentFragment = (EvlevelStateConnectionFragment) fbxStateFragment;
                                // The BSS list is copied into a new ArrayList before it is handed
                                // to the connection page.
                                currentFragment.setConfiguration(new ArrayList<WifiConfiguration.Bss>(result));
                            }
                            scheduleRefresh();
                        }

                        @Override
                        public void onFailure(ApiException e) {
                            if (mActivity == null) return; // if callback received when activity not attached
                            mActivity.displayError(e, true);
                        }
                    });
        }

        /**
         * Called only from handleMessage on the LTE tab. The result goes to the LTE page when that
         * tab exists.
         */
        public final void startLteRequest() {
            EvlevelOsService.Factory.getInstance()
                    .getLteConfiguration()
                    .enqueue(getActivity(), new FbxCallback<LteConfiguration>() {
                        @Override
                        public void onSuccess(LteConfiguration result) {
                            if (mActivity == null) return; // if callback received when activity not attached
                            Fragment fbxStateFragment = getFragment(Tab.PAGE_LTE_INFO);
                            if(fbxStateFragment instanceof EvlevelStateLteFragment) {
                                EvlevelStateLteFragment fragment = (EvlevelStateLteFragment) fbxStateFragment;
                                fragment.setConfiguration(result);
                            }
                            scheduleRefresh();
                        }

                        @Override
                        public void onFailure(ApiException e) {
                            if (mActivity == null) return; // if callback received when activity not attached
                            mActivity.displayError(e, true);
                        }
                    });
        }

        /**
         * The fresh configuration goes only to the server page. The copy stored in Configuration,
         * which onStart uses to choose the tabs, is left unchanged.
         */
        public final void startSystemConfigRequest() {
            if (mActivity == null) return; // if refreshNow called when activity not attached
            EvlevelOsService.Factory.getInstance()
                    .getSystemConfiguration()
                    .enqueue(getActivity(), new FbxCallback<SystemConfiguration>() {
                        @Override
                        public void onSuccess(SystemConfiguration result) {
                            if (mActivity == null) return; // if callback received when activity not attached
                            Fragment fbxStateFragment = getFragment(Tab.PAGE_SERVER_INFO);
                            if (fbxStateFragment instanceof EvlevelStateServerFragment) {
                                EvlevelStateServerFragment fragment = (EvlevelStateServerFragment) fbxStateFragment;
                                fragment.setConfiguration(result);
                            }
                            scheduleRefresh();
                        }

                        @Override
                        public void onFailure(ApiException e) {
                            if (mActivity == null) return; // if callback received when activity not attached
                            mActivity.displayError(e, true);
                        }
                    });
        }

        public final void startInternetInfoRequest(ConnectionStatus.Media media) {
            if (mActivity == null) return; // if refreshNow called when activity not attached
            // Only the ftth and xdsl media send a request. For any other medium nothing is sent
            // here, and the refresh already queued by the connection status keeps the loop going.
            switch (media) {
                case ftth:
                    EvlevelOsService.Factory.getInstance()
                            .getConnectionFTTHStatus()
                            .enqueue(getActivity(), new FbxCallback<FTTHStatus>() {
                                @Override
                                public void onSuccess(FTTHStatus result) {
                                    if (mActivity == null) return; // if callback received when activity not attached
                                    Fragment fbxStateFragment = getFragment(Tab.PAGE_INTERNET_INFO);
                                    if (fbxStateFragment instanceof EvlevelStateInternetFragment) {
                                        EvlevelStateInternetFragment fragment = (EvlevelStateInternetFragment) fbxStateFragment;
                                        fragment.setConfiguration(result);
                                    }
                                    scheduleRefresh();
                                }

                                @Override
                                public void onFailure(ApiException e) {
                                    if (mActivity == null) return; // if callback received when activity not attached
                                    mActivity.displayError(e, true);
                                }
                            });
                    break;
                case xdsl:

                    EvlevelOsService.Factory.getInstance()
                            .getConnectionXDSLStatus()
                            .enqueue(getActivity(), new FbxCallback<XDSLStatus>() {
                                @Override
                                public void onSuccess(XDSLStatus result) {
                                    if (mActivity == null) return; // if callback received when activity not attached
                                    Fragment fbxStateFragment = getFragment(Tab.PAGE_INTERNET_INFO);
                                    if (fbxStateFragment instanceof EvlevelStateInternetFragment) {
                                        EvlevelStateInternetFragment fragment = (EvlevelStateInternetFragment) fbxStateFragment;
                                        fragment.setConfiguration(result);
                                    }
                                    scheduleRefresh();
                                }

                                @Override
                                public void onFailure(ApiException e) {
                                    if (mActivity == null) return; // if callback received when activity not attached
                                    mActivity.displayError(e, true);
                                }
                            });

                    break;

            }

        }

        /**
         * Unlike the other requests, a successful logs request does not schedule another refresh.
         * Logs are therefore loaded once per refreshNow: on start, on tab selection, from the
         * refresh menu item, and after a deletion.
         */
        public final void startConnectionLogsRequest() {
            if (mActivity == null) return; // if refreshNow called when activity not attached
            EvlevelOsService.Factory.getInstance()
                    .getConnectionLogs()
                    .enqueue(getActivity(), new FbxCallback<List<ConnectionLog>>() {
                        @Override
                        public void onSuccess(List<ConnectionLog> result) {
                            if (mActivity == null) return; // if callback received when activity not attached
                            // The result is copied into a new ArrayList before it is passed to the
                            // logs page.
                            ArrayList<ConnectionLog> list = new ArrayList<>(result);
                            Fragment fbxStateFragment = getFragment(Tab.PAGE_LOGS);
                            if(fbxStateFragment instanceof ConnectionLogsFragment) {
                                ConnectionLogsFragment fragment = (ConnectionLogsFragment) fbxStateFragment;
                                fragment.setItems(list);
                            }
                        }

                        @Override
                        public void onFailure(ApiException e) {
                            if (mActivity == null) return; // if callback received when activity not attached
                            mActivity.displayError(e, true);
                        }
                    });
        }

        /**
         * The handler is created together with the fragment and bound to the looper of the thread
         * that creates it. Every refresh message uses the what code 0, which the three helpers
         * above post and remove.
         */
        public Handler mRefreshHandler = new RefreshHandler(this);

        /**
         * Static, and holding the fragment only through a weak reference, so a queued delayed
         * message does not keep a discarded fragment reachable.
         */
        public static class RefreshHandler extends Handler {

            public final WeakReference<EvlevelStateTabFragment> mFragmentRef;

            public RefreshHandler(EvlevelStateTabFragment evlevelStateFragment) {
                mFragmentRef = new WeakReference<>(evlevelStateFragment);
            }

            @Override
            public void handleMessage(Message msg) {
                EvlevelStateTabFragment evlevelStateFragment = mFragmentRef.get();
                // if the fragment has already been G.C.'ed or is not attached then just skip the message
                if (evlevelStateFragment == null || !evlevelStateFragment.isAdded()) return;

                // Without a view the pages cannot be updated, so the message is retried after two
                // seconds instead of sending a request.
                if (evlevelStateFragment.getView() != null) {
                    switch (evlevelStateFragment.mTabs.get(evlevelStateFragment.getCurrentPage())) {
                        // The connection and internet tabs both start with the connection status
                        // request, which then chains the request specific to each tab.
                        case PAGE_CONNECTION_INFO:
                            evlevelStateFragment.startConnectionStatusRequest();
                            break;
                        case PAGE_INTERNET_INFO:
                            evlevelStateFragment.startConnectionStatusRequest();
                            break;
                        case PAGE_SERVER_INFO:
                            evlevelStateFragment.startSystemConfigRequest();
                            break;
                        case PAGE_LTE_INFO:
                            evlevelStateFragment.startLteRequest();
                            break;
                        case PAGE_MODULE_INFO:
                            // The modules page is updated without a network request from here, and
                            // the next refresh is scheduled directly, keeping the loop running on
                            // this tab.
                            Fragment fbxStateFragment = evlevelStateFragment.getFragment(Tab.PAGE_MODULE_INFO);
                            if (fbxStateFragment instanceof EvlevelStateModulesFragment){
                                EvlevelStateModulesFragment currentFragment = (EvlevelStateModulesFragment) fbxStateFragment;
                                currentFragment.setConfiguration();
                            }
                            evlevelStateFragment.scheduleRefresh();
                            break;
                        case PAGE_LOGS:
                            evlevelStateFragment.startConnectionLogsRequest();
                            break;
                        default:
                            break;
                    }
                } else {
                    evlevelStateFragment.scheduleRefresh();
                }
            }
        }
    }

    /* BasePreferencePageFragment items */
    public static abstract class BasePreferencePageFragment
            extends PreferenceFragmentCompat
            implements BasePageFragment {
        /**
         * Parent pager set by TabsAdapter.getItem. When the system restores a page without calling
         * getItem, this stays null and the page does not register itself in onStart.
         */
        public ViewPagerFragment mViewPagerFragment;
        /**
         * Stays -1 when the page has no arguments or the arguments lack the position key.
         */
        public int mFragmentPosition = -1;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            Bundle args = getArguments();
            if (args != null) {
                // Read on attach so the position is known before onStart registers the page.
                mFragmentPosition = args.getInt("fragmentPosition", -1);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            if (mViewPagerFragment != null) {
                // Registers this page with the parent under its stored position each time the page
                // starts.
                mViewPagerFragment.setFragment(mFragmentPosition, this);
            }
        }

        @Override
        public void setViewPagerFragment(ViewPagerFragment viewPagerFragment) {
            mViewPagerFragment = viewPagerFragment;
        }

    }

    /**
     * Interface used by the fragments displayed by the tabs adapters.
     */
    public interface BasePageFragment {
        /**
         * TabsAdapter.getItem casts every page it creates to this interface, so each tab fragment
         * class must implement it.
         */
        void setViewPagerFragment(ViewPagerFragment viewPagerFragment);
    }

    /**
     * Declaration order is not display order. onStart sets the display order, which places LTE
     * before internet.
     */
    public enum Tab{
        PAGE_SERVER_INFO,
        PAGE_CONNECTION_INFO,
        PAGE_INTERNET_INFO,
        PAGE_LTE_INFO,
        PAGE_MODULE_INFO,
        PAGE_LOGS,
    }
}
