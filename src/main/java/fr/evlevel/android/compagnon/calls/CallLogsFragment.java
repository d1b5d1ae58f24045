/*
 * Shows call logs fetched through EvlevelOsService as a filterable, sectioned list and lets the
 * user dial, call, copy, mark read or unread, or delete entries. startCallLogsRequest fetches the
 * list and passes it to setItems, which keeps an unfiltered copy in mOriginalItems, applies
 * mFilter, sorts, and hands the result to the base list fragment, which builds a CallLogAdapter. A
 * row tap opens a popup for one log, while the multi-choice action mode gathers logs into
 * mCheckedLogs for batch actions. Batch operations send one request at a time and end by
 * refetching the list, which is what dismisses the progress indicator. The adapter matches numbers
 * to device contacts, which needs READ_CONTACTS, and shows a direct-call button, which needs
 * CALL_PHONE; both are requested in onStart.
 */
package fr.evlevel.android.compagnon.calls;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.Analytics;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ui.AbstractItemSectionListFragment;
import fr.evlevel.android.compagnon.utils.EntityResourcesUtils;
import fr.evlevel.android.compagnon.utils.FbxLog;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.CallLog;
import fr.evlevel.android.fbxosapi.requestdata.MarkCallLogAsReadData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * mCheckedLogs mirrors the rows checked in the action mode and is emptied when that mode ends;
 * mOriginalItems holds the last unfiltered list so a filter change can be reapplied without a new
 * request.
 */
public class CallLogsFragment extends AbstractItemSectionListFragment<CallLog> {
    public AbstractBaseActivity mActivity;
    public ArrayList<CallLog> mOriginalItems;
    public ArrayList<CallLog> mCheckedLogs = new ArrayList<>();
    public Filter mFilter = Filter.all;

    public enum Filter {
        all, incoming, outgoing, missed
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // mActivity stays null for any other host, and every network callback checks it before
        // touching the UI, so a detached or foreign host simply drops results.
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
        super.onStart();

        // Asks only when at least one of the two permissions is missing, and always asks for both
        // together under request code 6, which onRequestPermissionsResult matches.
        if (!checkContactPermission() || !checkCallPermission()) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) || shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                // The rationale dialog only explains; the actual request is sent from the dismiss
                // listener, so pressing OK or dismissing the dialog any other way still triggers
                // it.
                new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.permissions_contacts_information)
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface d) {
                                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE}, 6);
                            }
                        })
                        .show();
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE}, 6);
            }
        }

        // The fetch starts whatever the permission outcome; rows are rendered without contact data
        // or call buttons until access is granted.
        startCallLogsRequest();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 6:
                // Only grantResults[0] is read, which is READ_CONTACTS because it is first in the
                // requested array; a grant of CALL_PHONE alone does not refresh anything.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CallLogAdapter adapter = (CallLogAdapter) getListAdapter();
                    if (adapter != null) {
                        // matchContactInfo caches an empty entry for every number looked up
                        // without permission, so the cache must be cleared or those numbers would
                        // never be matched after the grant.
                        adapter.contactMap.clear();
                    }

                    startCallLogsRequest();
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The checked logs, the unfiltered list and the filter are saved so onCreate can restore
        // them after recreation without waiting for a new fetch.
        outState.putParcelableArrayList("checkedLogs", mCheckedLogs);
        outState.putParcelableArrayList("originalItems", mOriginalItems);
        outState.putSerializable("filter", mFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mCheckedLogs = savedInstanceState.getParcelableArrayList("checkedLogs");
            mOriginalItems = savedInstanceState.getParcelableArrayList("originalItems");
            mFilter = (Filter) savedInstanceState.getSerializable("filter");
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.INSTANCE.setCurrentScreen(getActivity(), Analytics.Screen.Evlevel_CallLog);
    }

    @Override
    public void configureView(View view, Bundle savedInstanceState) {
        setEmptyText(getActivity().getString(R.string.call_log_empty_text));
        final AbsListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            // Counts how many of the currently checked logs are new; it decides whether the action
            // bar offers mark-as-read or mark-as-unread.
            public int mNewCount = 0;

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The log is taken from the list by position, so add and remove here operate on
                // the same object instance the adapter holds.
                CallLog log = (CallLog) listView.getItemAtPosition(position);

                if (checked) {
                    mCheckedLogs.add(log);
                    if (log.isNew) {
                        mNewCount++;
                    }
                } else {
                    mCheckedLogs.remove(log);
                    if (log.isNew) {
                        mNewCount--;
                    }
                }

                // Invalidating forces onPrepareActionMode to run again so the title count and
                // read/unread choice follow each check or uncheck.
                mode.invalidate();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.context_call_log, menu);

                // Each new action mode starts from zero checked logs, so the counter is reset here
                // rather than carried over from a previous selection.
                mNewCount = 0;

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                int checkedCount = listView.getCheckedItemCount();

                // The title uses the list's own checked count, which is passed twice: once to pick
                // the plural form and once as the formatted value.
                mode.setTitle(getResources().getQuantityString(R.plurals.call_log_cab_title, checkedCount, checkedCount));

                MenuItem markAsRead = menu.findItem(R.id.action_call_log_mark_as_read);
                MenuItem markAsUnread = menu.findItem(R.id.action_call_log_mark_as_unread);

                // If even one selected log is new, only mark-as-read is shown; for example two
                // read logs and one new log give mNewCount 1 and hide mark-as-unread.
                if (mNewCount > 0) {
                    markAsRead.setVisible(true);
                    markAsUnread.setVisible(false);
                } else {
                    markAsRead.setVisible(false);
                    markAsUnread.setVisible(true);
                }

                // Calling and copying act on a single number, so they are hidden in the batch mode
                // even when just one row is checked.
                menu.findItem(R.id.action_call_log_call).setVisible(false);
                menu.findItem(R.id.action_call_log_copy).setVisible(false);

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
                boolean result;
                // A single selection goes through the one-log handler, which issues one request;
                // several go to the list handler, which chains one request per log.
                if (mCheckedLogs.size() == 1) {
                    result = onCallLogActionSelected(mCheckedLogs.get(0), menuItem);
                } else {
                    // A copy is passed because mode.finish ends the mode, whose
                    // onDestroyActionMode clears mCheckedLogs, and because the chained batch
                    // methods consume the list by removing from its front.
                    result = onCallLogActionSelected(new ArrayList<>(mCheckedLogs), menuItem);
                }

                mode.finish();

                return result;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                mCheckedLogs.clear();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.call_logs, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_call_log_filter_all);
        if (item != null) {
            item.setChecked(mFilter == Filter.all);
        }

        item = menu.findItem(R.id.action_call_log_filter_incoming);
        if (item != null) {
            item.setChecked(mFilter == Filter.incoming);
        }

        item = menu.findItem(R.id.action_call_log_filter_out_going);
        if (item != null) {
            item.setChecked(mFilter == Filter.outgoing);
        }

        item = menu.findItem(R.id.action_call_log_filter_missed);
        if (item != null) {
            item.setChecked(mFilter == Filter.missed);
        }

        configureSubtitle();

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Filter items share one menu group; after changing mFilter the subtitle is updated, the
        // saved unfiltered list is refiltered locally, and the menu is rebuilt so the tick moves.
        if (menuItem.getGroupId() == R.id.group_call_log_filter) {
            switch (menuItem.getItemId()) {
                case R.id.action_call_log_filter_all:
                    mFilter = Filter.all;
                    break;

                case R.id.action_call_log_filter_incoming:
                    mFilter = Filter.incoming;
                    break;

                case R.id.action_call_log_filter_out_going:
                    mFilter = Filter.outgoing;
                    break;

                case R.id.action_call_log_filter_missed:
                    mFilter = Filter.missed;
                    break;
            }

            configureSubtitle();
            setItems(mOriginalItems);
            getActivity().invalidateOptionsMenu();

        } else {
            switch (menuItem.getItemId()) {
                case R.id.action_call_log_refresh:
                    startCallLogsRequest();
                    break;

                case R.id.action_call_log_mark_all_as_read:
                    markAllAsRead();
                    break;

                case R.id.action_call_log_remove_all_read:
                    removeAllRead();
                    break;

                default:
                    return super.onOptionsItemSelected(menuItem);
            }
        }

        return true;
    }

    public final void removeAllRead() {
        // mItems is the list currently shown, so with a filter active only read logs visible under
        // that filter are deleted.
        if (mItems == null) {
            return;
        }
        Analytics.INSTANCE.logCallLog(Analytics.CallLogMethodValue.delete, Analytics.CallLogValue.All);
        ArrayList<CallLog> deletedLogs = new ArrayList<>();
        if(mItems!=null){
            for (CallLog log : mItems) {
                if (!log.isNew) {
                    deletedLogs.add(log);
                }
            }
        }
        if(mActivity!=null){
            mActivity.showProgress();
        }
        // The list built here is consumed by deleteMultipleLogs; with no read logs it is empty and
        // the call just refetches the list, which also dismisses the progress shown above.
        deleteMultipleLogs(deletedLogs);
    }

    public final void markAllAsRead() {
            if (mItems == null) {
                return;
            }
            Analytics.INSTANCE.logCallLog(Analytics.CallLogMethodValue.markAsRead, Analytics.CallLogValue.All);
            ArrayList<CallLog> markedReadLogs = new ArrayList<>();
            // Only logs still flagged new are sent; already read ones would cost a request without
            // any change.
            for (CallLog log : mItems) {
                if (log.isNew) {
                    markedReadLogs.add(log);
                }
            }
            FbxLog.d("TEST", "mark all read : " + markedReadLogs);
            if (mActivity != null) {
                mActivity.showProgress();
            }
            // true means mark as read; markReadMultipleLogs turns it into the request's unread
            // flag by negating it.
            markReadMultipleLogs(markedReadLogs, true);

    }

    public final void configureSubtitle() {
        if (mFilter == null) {
            return;
        }

        // The subtitle names the active filter, and the all filter clears it; this relies on the
        // host being an AppCompatActivity with a support action bar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar ab = activity.getSupportActionBar();

            switch (mFilter) {
                case all:
                    ab.setSubtitle(null);
                    break;

                case incoming:
                    ab.setSubtitle(R.string.call_log_menu_filter_incoming);
                    break;

                case outgoing:
                    ab.setSubtitle(R.string.call_log_menu_filter_outgoing);
                    break;

                case missed:
                    ab.setSubtitle(R.string.call_log_menu_filter_missed);
                    break;
            }
        }
    }

    @Override
    public void setItems(ArrayList<CallLog> items) {
        if (items != null) {
            // The unfiltered input is copied first so the filter can later be reapplied from
            // mOriginalItems; when setItems is called with mOriginalItems itself, the copy also
            // prevents the list from being replaced while it is iterated.
            mOriginalItems = new ArrayList<>(items);

            CallLog.Type type = null;

            // The incoming filter maps to the accepted call type; the all filter leaves type null
            // and skips the filtering loop below.
            switch (mFilter) {
                case incoming:
                    type = CallLog.Type.accepted;
                    break;

                case outgoing:
                    type = CallLog.Type.outgoing;
                    break;

                case missed:
                    type = CallLog.Type.missed;
                    break;
            }

            // Example: with the missed filter and ten logs of which three have type missed, a new
            // list of those three is built, sorted and shown, while mOriginalItems keeps all ten.
            if (mFilter != Filter.all) {
                items = new ArrayList<>(mOriginalItems.size());

                for (CallLog log : mOriginalItems) {
                    if (log.type == type) {
                        items.add(log);
                    }
                }
            }

            Collections.sort(items, CallLog.COMPARATOR);
        }

        // A null list is passed through unfiltered and leaves mOriginalItems as it was.
        super.setItems(items);
    }

    /**
     * Returns true when the item was handled; copy and dial act locally, while mark and delete
     * send one request and refetch the whole list on success.
     */
    public boolean onCallLogActionSelected(CallLog log, MenuItem menuItem) {
        EvlevelOsService fbxService = EvlevelOsService.Factory.getInstance();

        switch (menuItem.getItemId()) {
            case R.id.action_call_log_call:
                dialNumber(log);
                return true;

            case R.id.action_call_log_copy:
                ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label is the log's name and the clip text is its number.
                ClipData clip = ClipData.newPlainText(log.name, log.number);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(mActivity, R.string.call_log_copy_toast, Toast.LENGTH_SHORT).show();
                break;

            case R.id.action_call_log_mark_as_read:
            case R.id.action_call_log_mark_as_unread:
                mActivity.showProgress();
                if (menuItem.getItemId() == R.id.action_call_log_mark_as_read) {
                    Analytics.INSTANCE.logCallLog(Analytics.CallLogMethodValue.markAsRead, Analytics.CallLogValue.One);
                }
                // The same request serves both items: the flag passed is true only for
                // mark-as-unread, so mark-as-read sends false.
                fbxService.markCallLogAsRead(log.id, new MarkCallLogAsReadData(menuItem.getItemId() == R.id.action_call_log_mark_as_unread)).enqueue(getActivity(), new FbxCallback<CallLog>() {
                    @Override
                    public void onSuccess(CallLog response) {
                        if (mActivity != null) {
                            // The refetch's own callback dismisses the progress shown above, so
                            // success does not dismiss it here.
                            startCallLogsRequest();
                        }
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        if (mActivity != null) {
                            mActivity.dismissProgress();
                            mActivity.displayError(exception);
                        }
                    }
                });

                return true;

            case R.id.action_call_log_delete:
                mActivity.showProgress();

                Analytics.INSTANCE.logCallLog(Analytics.CallLogMethodValue.delete, Analytics.CallLogValue.One);
                fbxService.deleteCallLog(log.id).enqueue(getActivity(), new FbxCallback<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        if (mActivity != null) {
                            startCallLogsRequest();
                        }
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        if (mActivity != null) {
                            mActivity.dismissProgress();
                            mActivity.displayError(exception);
                        }
                    }
                });

                return true;

            default:
                return false;
        }

        return true;
    }

    public boolean onCallLogActionSelected(ArrayList<CallLog> logs, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_call_log_mark_as_read:
                // The batch call starts before showProgress; its first callback arrives later on
                // the main thread, so the indicator is shown before any result can dismiss it.
                markReadMultipleLogs(logs, true);
                mActivity.showProgress();
                return true;

            case R.id.action_call_log_mark_as_unread:
                markReadMultipleLogs(logs, false);
                mActivity.showProgress();
                return true;

            case R.id.action_call_log_delete:
                deleteMultipleLogs(logs);
                mActivity.showProgress();
                return true;

        }

        return false;
    }

    @Override
    public StickyListHeadersAdapter createListAdapter(ArrayList<CallLog> items) {
        // The base fragment builds this adapter from the filtered, sorted list that setItems
        // passed on.
        return new CallLogAdapter(getActivity(), items);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        Menu menu = popupMenu.getMenu();
        inflater.inflate(R.menu.context_call_log, menu);

        // The log comes from the row tag that CallLogAdapter.getView sets, not from the position,
        // so it matches what the row shows.
        final CallLog log = (CallLog) v.getTag(R.id.grid_view_item);

        // Exactly one of the read/unread items is visible, chosen by the log's current state.
        menu.findItem(R.id.action_call_log_mark_as_read).setVisible(log.isNew);
        menu.findItem(R.id.action_call_log_mark_as_unread).setVisible(!log.isNew);

        // Logs without a number cannot be dialed or copied, so those two items are hidden for
        // them.
        boolean hasNumber = !TextUtils.isEmpty(log.number);
        menu.findItem(R.id.action_call_log_call).setVisible(hasNumber);
        menu.findItem(R.id.action_call_log_copy).setVisible(hasNumber);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return onCallLogActionSelected(log, menuItem);
            }
        });

        popupMenu.show();
    }

    /**
     * With no host activity nothing is requested, which also stops the batch chains once the
     * fragment is detached.
     */
    public final void startCallLogsRequest() {
        if (mActivity == null) {
            return;
        }

        EvlevelOsService fbxService = EvlevelOsService.Factory.getInstance();
        fbxService.getCallLogs().enqueue(getActivity(), new FbxCallback<List<CallLog>>() {
            @Override
            public void onSuccess(List<CallLog> response) {
                if (mActivity != null) {
                    mActivity.dismissProgress();
                    // A fresh copy of the response is handed to setItems, which refilters it by
                    // the current mFilter and records it in mOriginalItems.
                    setItems(new ArrayList<>(response));
                }
            }

            @Override
            public void onFailure(ApiException exception) {
                if (mActivity != null) {
                    mActivity.dismissProgress();
                    // Fetch errors call a two-argument displayError, unlike the single-log and
                    // batch failures, which use the one-argument form.
                    mActivity.displayError(exception, true);
                }
            }
        });
    }

    /**
     * Deletes the logs one request at a time: each success calls this method again with the
     * shortened list, and the empty list ends the chain with a refetch.
     */
    public final synchronized void deleteMultipleLogs(final ArrayList<CallLog> logs) {
        if (mActivity == null) {
            return;
        }

        // The empty case is both the end of a chain and the start for an empty selection; the
        // refetch dismisses the progress indicator either way.
        if (logs.size() == 0) {
            startCallLogsRequest();
            return;
        }

        // Removing from the front mutates the caller's list, which is why callers pass a list they
        // do not reuse.
        CallLog log = logs.remove(0);

        EvlevelOsService fbxService = EvlevelOsService.Factory.getInstance();
        fbxService.deleteCallLog(log.id).enqueue(getActivity(), new FbxCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
                if (mActivity != null) {
                    deleteMultipleLogs(logs);
                }
            }

            @Override
            public void onFailure(ApiException exception) {
                // A failure stops the chain, so logs still in the list are neither deleted nor
                // retried, and the list is not refetched.
                if (mActivity != null) {
                    mActivity.dismissProgress();
                    mActivity.displayError(exception);
                }
            }
        });
    }

    /**
     * Works like deleteMultipleLogs, but each request sends the unread flag as the negation of
     * read; for example read true sends false for every log.
     */
    public final synchronized void markReadMultipleLogs(final ArrayList<CallLog> logs, final boolean read) {
        if (mActivity == null) {
            return;
        }

        if (logs.size() == 0) {
            startCallLogsRequest();
            return;
        }

        CallLog log = logs.remove(0);

        EvlevelOsService fbxService = EvlevelOsService.Factory.getInstance();
        fbxService.markCallLogAsRead(log.id, new MarkCallLogAsReadData(!read)).enqueue(getActivity(), new FbxCallback<CallLog>() {
            @Override
            public void onSuccess(CallLog response) {
                if (mActivity != null) {
                    markReadMultipleLogs(logs, read);
                }
            }

            @Override
            public void onFailure(ApiException exception) {
                if (mActivity != null) {
                    mActivity.dismissProgress();
                    mActivity.displayError(exception);
                }
            }
        });
    }

    public final void dialNumber(CallLog log) {
        // ACTION_DIAL opens a dialer with the number filled in and needs no permission; when no
        // app handles it, a toast is shown instead.
        if (canDial()) {
            Analytics.INSTANCE.logCallLog(Analytics.CallLogMethodValue.call,null);
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + log.number));
            startActivity(intent);
        } else {
            Toast.makeText(mActivity.getApplicationContext(), R.string.call_log_no_call_feature_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ACTION_CALL places the call directly; the button that reaches this is wired up only when
     * checkCallPermission returned true.
     */
    @SuppressWarnings("MissingPermission")
    public final void callNumber(String number) {
        if (canCall()) {
            Analytics.INSTANCE.logCallLog(Analytics.CallLogMethodValue.call,null);
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + number));
            startActivity(callIntent);
        } else {
            Toast.makeText(mActivity.getApplicationContext(), R.string.call_log_no_call_feature_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports whether any installed activity resolves a call intent with a tel: URI; mActivity
     * must be attached, as the package manager is taken from it.
     */
    public boolean canCall() {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:5551231234"));
        PackageManager packageManager = mActivity.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(callIntent, 0);
        return (activities != null && activities.size() > 0);
    }

    /**
     * Same check as canCall but for the dial intent used by dialNumber.
     */
    public boolean canDial() {
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        dialIntent.setData(Uri.parse("tel:5551231234"));
        PackageManager packageManager = mActivity.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(dialIntent, 0);
        return (activities != null && activities.size() > 0);
    }

    public class CallLogAdapter extends ArrayAdapter<CallLog> implements StickyListHeadersAdapter {
        /**
         * The number to call is read from the button's tag, set in getView; the permission is
         * checked again at click time.
         */
        public final View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (checkCallPermission()) {
                    callNumber((String) v.getTag());
                }
            }
        };

        /**
         * Maps a raw number string to its contact lookup result and keeps misses too, so each
         * distinct number queries the contacts provider at most once until the map is cleared.
         */
        public HashMap<String, ContactInfo> contactMap = new HashMap<>();

        public CallLogAdapter(Context context, List<CallLog> objects) {
            // Passing the name TextView id makes ArrayAdapter inflate or recycle the cell and
            // write the item's toString into that view before getView customises the row.
            super(context, R.layout.cell_call_log, R.id.call_log_cell_contact_name, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = super.getView(position, convertView, parent);

            // The holder is stored on the view under its own key, so a recycled view reuses it and
            // a new view creates one, which attaches itself.
            CallLogViewHolder holder = (CallLogViewHolder) convertView.getTag(R.id.call_log_cell);

            if (holder == null) {
                holder = new CallLogViewHolder(convertView);
            }

            CallLog log = getItem(position);
            // The log is stored on the row so onListItemClick can find which entry was tapped.
            convertView.setTag(R.id.grid_view_item, log);

            if (!TextUtils.isEmpty(log.number)) {
                // Visibility is reset here because a recycled view may have had the name hidden by
                // an earlier row.
                holder.name.setVisibility(View.VISIBLE);

                if (checkCallPermission()) {
                    holder.callButton.setVisibility(View.VISIBLE);
                    holder.callButton.setTag(log.number);
                }

                PhoneNumberUtil numberUtil = PhoneNumberUtil.getInstance();
                try {
                    // Numbers are parsed with FR as the default region: a country code other than
                    // 33 is shown in international format and anything else in national format,
                    // and a number that fails to parse is shown as received.
                    Phonenumber.PhoneNumber phoneNumber = numberUtil.parse(log.number, "FR");
                    if (phoneNumber.hasCountryCode() && phoneNumber.getCountryCode() != 33) {
                        holder.number.setText(numberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
                    } else {
                        holder.number.setText(numberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                    }
                } catch (NumberParseException e) {
                    FbxLog.e("CALL LOG", "Error parsing phone number", e);
                    holder.number.setText(log.number);
                }

                ContactInfo info = matchContactInfo(log.number);

                // A matched contact supplies the badge link, photo and display name, which
                // replaces the name text written by the base adapter.
                if (info.exists) {
                    holder.contactBadge.assignContactUri(info.lookupUri);

                    String photoUrl = info.photoUrl;

                    if (!TextUtils.isEmpty(photoUrl)) {
                        holder.contactBadge.setImageURI(Uri.parse(photoUrl));
                    } else {
                        holder.contactBadge.setImageResource(R.drawable.ic_contact_badge_default);
                    }

                    holder.name.setText(info.name);
                } else {
                    // The unmatched number still gets a badge that offers to find or create a
                    // contact; on newer versions the log's own name goes in the extras.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        Bundle extras = new Bundle();
                        extras.putString("name", log.name);
                        holder.contactBadge.assignContactFromPhone(log.number, true, extras);
                    } else {
                        holder.contactBadge.assignContactFromPhone(log.number, true);
                    }
                    holder.contactBadge.setImageResource(R.drawable.ic_contact_badge_default);

                    // When the log's name merely repeats the number, ignoring case, the name line
                    // is hidden to avoid showing the number twice.
                    if (log.number.equalsIgnoreCase(log.name)) {
                        holder.name.setVisibility(View.GONE);
                    }
                }
            } else {
                // INVISIBLE keeps the button's space so rows stay aligned; without call permission
                // the holder has already set it to GONE.
                if (checkCallPermission()) {
                    holder.callButton.setVisibility(View.INVISIBLE);
                }
                holder.name.setVisibility(View.GONE);
                holder.number.setText(R.string.call_log_unknown_number);
                holder.contactBadge.assignContactUri(null);
                holder.contactBadge.setImageResource(R.drawable.ic_contact_badge_default);
            }

            // Splits the duration in seconds: 3725 gives h 1, m 2, s 5, and each part above zero
            // adds a plural string; a duration of 0 adds none, leaving empty parentheses.
            int duration = log.duration;
            int s = duration % 60;
            int m = (duration % 3600) / 60;
            int h = duration / 3600;

            ArrayList<CharSequence> timeStrings = new ArrayList<>(3);

            if (h > 0) {
                timeStrings.add(getResources().getQuantityString(R.plurals.call_log_hours, h, h));
            }

            if (m > 0) {
                timeStrings.add(getResources().getQuantityString(R.plurals.call_log_minutes, m, m));
            }

            if (s > 0) {
                timeStrings.add(getResources().getQuantityString(R.plurals.call_log_seconds, s, s));
            }

            // log.datetime is in seconds and is scaled to milliseconds; times within three days
            // are shown relative to now at minute resolution.
            CharSequence datetime = DateUtils.getRelativeDateTimeString(getContext(), 1000L * log.datetime, DateUtils.MINUTE_IN_MILLIS, 3 * DateUtils.DAY_IN_MILLIS, 0);
            // The quoted à is replaced by a bare à in the formatted date, then the space-joined
            // duration parts are appended in parentheses.
            holder.date.setText(datetime.toString().replaceAll("'à'", "à") + " (" + TextUtils.join(" ", timeStrings.toArray()) + ")");

            Drawable drawable;
            int resId = EntityResourcesUtils.CallLog.getIconResId(log);

            drawable = getResources().getDrawable(resId);

            if (drawable != null) {
                // setCompoundDrawables uses the bounds already on the drawable, so they are set to
                // its intrinsic size first or the icon would not be sized.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                holder.date.setCompoundDrawables(drawable, null, null, null);
            }

            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;

            // Header views are inflated once and later recycled; the holder attaches itself as the
            // view's untagged tag, which is what the else branch reads back.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.cell_list_section_header, parent, false);
                holder = new HeaderViewHolder(convertView);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            holder.text.setText(getSectionTitle(position));

            return convertView;
        }

        public String getSectionTitle(int position) {
            // Header id 0 marks new logs and 1 all others, giving at most two section titles;
            // StickyListHeaders groups adjacent rows with the same id under one header.
            if (getHeaderId(position) == 0) {
                return getString(R.string.call_log_section_new);
            }

            return getString(R.string.call_log_section_all);
        }

        @Override
        public long getHeaderId(int position) {
            return getItem(position).isNew ? 0L : 1L;
        }

        public class ContactInfo {
            public boolean exists;

            public String name;
            public String photoUrl;
            public Uri lookupUri;

            private ContactInfo() {
            }
        }

        public final ContactInfo matchContactInfo(String number) {
            // The ContactInfo is put in the map before the query, so a number without a match, or
            // looked up without permission, stays cached with exists false.
            ContactInfo info = contactMap.get(number);

            if (info == null) {
                info = new ContactInfo();
                contactMap.put(number, info);

                if (checkContactPermission()) {
                    String[] projection = new String[]{
                            ContactsContract.PhoneLookup._ID,
                            ContactsContract.PhoneLookup.LOOKUP_KEY,
                            ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
                            ContactsContract.PhoneLookup.DISPLAY_NAME
                    };

                    // PhoneLookup's filter URI takes the encoded number as its last path segment
                    // and lets the contacts provider match it however it was formatted.
                    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                    Cursor cursor = getContext().getContentResolver().query(uri, projection, null, null, null);

                    if (cursor != null) {
                        // Only the first matching contact is used; its id and lookup key build a
                        // lookup URI that stays usable if the contact's id changes.
                        if (cursor.moveToFirst()) {
                            info.exists = true;
                            info.lookupUri = ContactsContract.Contacts.getLookupUri(cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID)), cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY)));
                            info.photoUrl = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
                            info.name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        }
                        cursor.close();
                    }
                }
            }

            return info;
        }

        public class CallLogViewHolder {
            public final TextView name;
            public final TextView number;
            public final TextView date;
            public final QuickContactBadge contactBadge;
            public final ImageButton callButton;

            public CallLogViewHolder(View base) {
                name = base.findViewById(R.id.call_log_cell_contact_name);
                number = base.findViewById(R.id.call_log_cell_contact_number);
                date = base.findViewById(R.id.call_log_cell_date);
                contactBadge = base.findViewById(R.id.call_log_cell_contact_badge);
                callButton = base.findViewById(R.id.call_log_cell_call_button);

                // Without call permission the button is removed from layout and never gets a
                // listener; focusable is cleared so the button does not take focus away from the
                // list row's click.
                if (checkCallPermission()) {
                    this.callButton.setOnClickListener(mOnClickListener);
                } else {
                    this.callButton.setVisibility(View.GONE);
                }
                this.callButton.setFocusable(false);

                base.setTag(R.id.call_log_cell, this);
            }
        }

        public class HeaderViewHolder {
            public final TextView text;

            private HeaderViewHolder(View base) {
                text = base.findViewById(R.id.title);

                base.setTag(this);
            }
        }
    }

    public final boolean checkContactPermission() {
        // Below Android M permissions are granted at install and this returns true; every call
        // also records the result through Analytics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            Analytics.INSTANCE.setContactAccess(false);
            return false;
        }
        Analytics.INSTANCE.setContactAccess(true);
        return true;
    }

    public final boolean checkCallPermission() {
        // Below Android M this is always true; otherwise it reflects the current CALL_PHONE grant,
        // read fresh on each call.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }
}
