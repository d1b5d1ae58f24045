/*
 * Shows a TV programme guide in one of two fragments, a scrollable time grid or a pager of evening
 * highlights per day, and loads programme data for them on demand. The action-bar spinner chooses
 * the fragment, and the activity hands that fragment the channel list. It serves the fragment's
 * per-channel, per-date requests from the shared queue mRequests through nextRequest, posting
 * another run on mHandler after each reply. Both fragments report back through
 * ProgramGridListener. They ask for data with onProgramRequested and open a details dialog through
 * onProgramSelected, where the user can set a reminder alarm or start a recording. The activity
 * builds the date menu, and the fragment on screen handles it by moving to the chosen day.
 */
package fr.evlevel.android.compagnon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import fr.evlevel.android.compagnon.notification.NotificationDatabaseHelper;
import fr.evlevel.android.compagnon.notification.NotificationReceiver;
import fr.evlevel.android.compagnon.tv.BaseTvActivity;
import fr.evlevel.android.compagnon.tv.ChannelProgramActivity;
import fr.evlevel.android.compagnon.tv.NewTvRecordDialog;
import fr.evlevel.android.compagnon.ui.ProgramGridView;
import fr.evlevel.android.compagnon.ui.SlidingTabLayout;
import fr.evlevel.android.compagnon.ui.ViewPagerFragment;
import fr.evlevel.android.compagnon.utils.EntityCache;
import fr.evlevel.android.compagnon.utils.EntityResourcesUtils;
import fr.evlevel.android.compagnon.utils.FbxLog;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.entity.TVBouquetChannel;
import fr.evlevel.android.fbxosapi.entity.TVChannel;
import fr.evlevel.android.fbxosapi.entity.TVProgram;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the ProgramGridListener of its fragments, which pick it up from their context in
 * BaseEPGFragment.onAttach.
 */
public class ProgramGridActivity extends BaseTvActivity implements ProgramGridView.ProgramGridListener {

    /**
     * Interface that must be implemented by EPG embedded fragment
     */
    public interface EPGFragment<ProgramCollectionType> {
        /**
         * Init or configure channel list
         */
        void setChannels(ArrayList<TVBouquetChannel> channels);

        /**
         * Called when program result is fetched
          */
        void setProgramResult(long date, ProgramCollectionType programs, TVBouquetChannel channel);

        /**
         * Called when a program request failed. The EPG view should remove existing data
         */
        void invalidateProgram(long date, TVBouquetChannel channel);

        /**
         * Tells whether the program slot is still displayed; invisible slots are invalidated
         */
        boolean checkProgramVisible(TVBouquetChannel channel, long date);
    }

    /**
     * One pending fetch: the programs of one channel for one date, passed as they are to the
     * service by nextRequest. For the highlight pages the date is the page's mDate in epoch
     * seconds.
     */
    public class ProgramRequest {
        public long date;
        public TVBouquetChannel channel;

        public ProgramRequest(long date, TVBouquetChannel channel) {
            // The date is kept as requested: the reply is filed under it, and highlight dates
            // still compare equal to getCurrentDate() in nextRequest.
            this.date = date;
            this.channel = channel;
        }
    }

    /**
     * Formats a date as the French weekday name followed by day/month. It labels date-menu entries
     * from the third day on, and the date label when the day is neither today nor tomorrow.
     */
    public static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("EEEE dd/MM", Locale.FRENCH);

    /**
     * Starts at -1 so the spinner's first selection always passes the check in switchFragment. 1
     * selects the highlights pager; any other value selects the grid.
     */
    public int mCurrentFragmentIndex = -1;

    /**
     * The fragment that nextRequest serves. It is set in switchFragment while the transaction is
     * built, before the fragment is attached.
     */
    public EPGFragment mCurrentFragment;
    /**
     * Created with the activity on the main thread, so every posted run of nextRequest executes
     * there.
     */
    public Handler mHandler = new Handler();
    /**
     * Each run consumes at most one queued request, so the queue drains through repeated posts
     * rather than a loop.
     */
    public Runnable nextRequest = new Runnable() {
        @Override
        public void run() {
            nextRequest();
        }
    };

    /**
     * Pending requests, newest first. onProgramRequested inserts at index 0 and nextRequest
     * removes index 0, so the slot asked for last is fetched first.
     */
    public ArrayList<ProgramRequest> mRequests = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The entries of epg_navigation_modes are the choices, and the selected position is the
        // fragment index handed to switchFragment.
        SpinnerAdapter adapter = new ArrayAdapter<>(getSupportActionBar().getThemedContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.epg_navigation_modes));
        ((ArrayAdapter) adapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The title is replaced by the spinner, set below as the custom view.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        Spinner spinner = new Spinner(getSupportActionBar().getThemedContext());

        spinner.setAdapter(adapter);
        // Restores the last chosen view. Spinner reports its initial selection to onItemSelected
        // once laid out, which builds the first fragment because mCurrentFragmentIndex is still
        // -1.
        spinner.setSelection(Configuration.getInstance(getApplicationContext()).getSelectedEPGView());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                switchFragment(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        getSupportActionBar().setCustomView(spinner);
        // The layout supplies fragment_container, which switchFragment fills.
        setContentView(R.layout.activity_single_fragment);
    }

    @Override
    public boolean forceDefaultTheme() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.INSTANCE.setCurrentScreen(this, Analytics.Screen.Tv_ProgramGrid);
    }

    /**
     * Does nothing when the index is already shown, so picking the same spinner entry again keeps
     * the fragment and its loaded data.
     */
    public final void switchFragment(int fragmentIndex) {
        if (fragmentIndex != mCurrentFragmentIndex) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment;

            // Requests queued for the old fragment's slots are dropped before it is replaced.
            // Replies already under way still arrive, and their success callbacks check the type
            // of mCurrentFragment before using them.
            clearRequests();
            mCurrentFragmentIndex = fragmentIndex;
            // Only index 1 gives the highlights pager; 0 and any other index give the grid.
            if (fragmentIndex != 1) {
                EPGFragment f = new ProgramGridFragment();

                fragment = (Fragment) f;
                mCurrentFragment = f;
            }
            else {
                ProgramHighlightsPagerFragment f = new ProgramHighlightsPagerFragment();

                fragment = f;
                mCurrentFragment = f;
            }

            // The new fragment starts without channels; they reach it through setChannels in
            // onBouquetFetched.
            transaction.replace(R.id.fragment_container, fragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();

            startChannelListConnection();
            // Persisted so that onCreate selects the same view next time.
            Configuration.getInstance(getApplicationContext()).setSelectedEPGView(fragmentIndex);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops requests still queued. Calls already sent are not cancelled here.
        clearRequests();
    }

    public final void clearRequests() {
        if (mRequests != null) {
            mRequests.clear();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every date item is put in the menu_nav_date group, which is how the fragments tell these
        // items apart in onOptionsItemSelected.
        SubMenu submenu = menu.addSubMenu(Menu.NONE, R.id.menu_nav_date, 0, R.string.epg_menu_date).setIcon(R.drawable.ic_action_calendar);
        MenuItem item = submenu.getItem();
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        Intent intent = new Intent();
        // One calendar is advanced a day per item, so every entry keeps the current time of day.
        // Item 0 is now, and item 1 is the same time tomorrow.
        Calendar calendar = new GregorianCalendar();
        intent.putExtra("date", calendar.getTime());
        // The first entry reads "now" for the grid at index 0 and "today" otherwise. Each item's
        // order equals its day offset from 0 to 6, which the highlights pager uses as its page
        // index.
        submenu.add(R.id.menu_nav_date, 0, 0, mCurrentFragmentIndex == 0 ? R.string.epg_date_now : R.string.epg_date_today).setIntent(intent);

        intent = new Intent();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        intent.putExtra("date", calendar.getTime());
        submenu.add(R.id.menu_nav_date, 0, 1, R.string.epg_date_tomorrow).setIntent(intent);

        // Orders 2 to 6 cover the rest of the week, matching the pager's seven pages; on a Monday,
        // for example, the last entry is the following Sunday.
        for (int i = 2; i < 7; i++) {
            intent = new Intent();
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            Date date = calendar.getTime();

            intent.putExtra("date", date);
            submenu.add(R.id.menu_nav_date, 0, i, DAY_FORMAT.format(date)).setIntent(intent);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBouquetFetched(ArrayList<TVBouquetChannel> channels) {
        // Looks the fragment up in the container instead of using mCurrentFragment. The result is
        // null until a fragment has been added.
        EPGFragment epgFragment = (EPGFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (epgFragment != null) {
            epgFragment.setChannels(channels);
        }
    }

    @Override
    public void onProgramRequested(long date, TVBouquetChannel channel) {
        // Every request posts its own run of nextRequest, so several fetches may be under way at
        // once.
        mRequests.add(0, new ProgramRequest(date, channel));
        mHandler.post(nextRequest);
    }

    @Override
    public void onProgramSelected(final TVProgram program, final TVBouquetChannel channel, final List<TVProgram> nextEpisodes) {
        if (nextEpisodes != null) {
            FbxLog.d("EPG", "program selected : " + program.title + ", found " + nextEpisodes.size() + " next episodes");
        }

        // Inflated without a parent because the dialog takes the view.
        final View popupView = getLayoutInflater().inflate(R.layout.popup_program_details, null);
        final AlertDialog programDetailsDialog = new AlertDialog.Builder(ProgramGridActivity.this)
                .setView(popupView)
                .create();
        TextView titleView = popupView.findViewById(R.id.title_textview);
        if (!TextUtils.isEmpty(program.title)) {
            titleView.setText(program.title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        TextView subtitleView = popupView.findViewById(R.id.subtitle_textview);
        // Season and episode are shown only when both are positive. For example, season 2, episode
        // 5 with a subtitle uses the full form; otherwise the subtitle alone is shown, or the view
        // is hidden.
        if (program.seasonNumber > 0 && program.episodeNumber > 0) {
            if (!TextUtils.isEmpty(program.subtitle)) {
                subtitleView.setText(getString(R.string.epg_subtitle_full, program.seasonNumber, program.episodeNumber, program.subtitle));
            } else {
                subtitleView.setText(getString(R.string.epg_subtitle_episode, program.seasonNumber, program.episodeNumber));
            }
        } else if (!TextUtils.isEmpty(program.subtitle)) {
            subtitleView.setText(program.subtitle);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
        TextView categoryView = popupView.findViewById(R.id.category_textview);
        if (!TextUtils.isEmpty(program.categoryName)) {
            categoryView.setText(program.categoryName);
        } else {
            categoryView.setVisibility(View.GONE);
        }
        ImageView imageView = popupView.findViewById(R.id.image_view);
        if (!TextUtils.isEmpty(program.picture)) {
            Utils.loadImage(ProgramGridActivity.this, program.picture, imageView, Configuration.getInstance(getApplicationContext()));
        } else {
            imageView.setVisibility(View.GONE);
        }
        TextView dateView = popupView.findViewById(R.id.date_textview);

        // Program start times are epoch seconds and durations are seconds, so both are scaled to
        // milliseconds for Date.
        Date endDate = new Date((program.date + program.duration) * 1000L);
        Date startDate = new Date(program.date * 1000L);

        dateView.setText(getString(R.string.epg_program_date, EntityResourcesUtils.TVProgram.getFormattedStartTime(getApplicationContext(), program), EntityResourcesUtils.TVProgram.getFormattedEndTime(getApplicationContext(), program)));
        final View notifyButton = popupView.findViewById(R.id.notify_button);
        notifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation dialog has only an OK button that dismisses it; the alarm below
                // is set whether or not the user taps it.
                new AlertDialog.Builder(ProgramGridActivity.this)
                        .setTitle(R.string.epg_notification_confirmation_dialog_title)
                        .setMessage(R.string.epg_notification_confirmation_dialog_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                Intent notificationIntent = new Intent(getApplicationContext(), NotificationReceiver.class);
                notificationIntent.putExtra("program", program);
                notificationIntent.putExtra("channel", channel);
                notificationIntent.setAction("fr.evlevel.android.compagnon.notification.ACTION_NOTIFY_PROGRAM");
                // Alarms are keyed by the program's id with the same action and receiver, as the
                // stored reminders are. Setting the same program again cancels the earlier pending
                // alarm and replaces it.
                PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), program.id.hashCode(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                // notify 5 minutes before the program starts
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // 300000 ms is five minutes, so a program starting at 21:00 rings at 20:55.
                    // From Android M, setExactAndAllowWhileIdle fires even in Doze. KitKat uses
                    // setExact because plain set may be deferred from that version on. Older
                    // versions use set, which is exact there.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, program.getStartDate().getTime() - 300000L, pi);

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, program.getStartDate().getTime() - 300000L, pi);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, program.getStartDate().getTime() - 300000L, pi);
                }
                // The reminder is also stored in the notification database, and the helper is
                // closed right after the insert.
                NotificationDatabaseHelper dbHelper  = new NotificationDatabaseHelper(getApplicationContext());
                dbHelper.addProgramNotification(program, channel);
                dbHelper.close();
                }
        });
        final View recordButton = popupView.findViewById(R.id.record_button);
        // mTvStatus comes from the base activity. Without TV enabled, the record button is hidden
        // and gets no listener.
        if (mTvStatus.tvEnabled) {
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // One listener serves both the single and the multi-episode path. Progress
                    // shows while the request runs; success closes both the progress and the
                    // details dialog, and an error is displayed instead.
                    final NewTvRecordDialog.NewTVRecordListener listener = new NewTvRecordDialog.NewTVRecordListener() {
                        @Override
                        public void onStartRequest() {
                            showProgress();
                        }

                        @Override
                        public void onRequestCompleted() {
                            dismissProgress();
                            programDetailsDialog.dismiss();
                            Toast.makeText(getApplicationContext(), R.string.pvr_action_confirmation_toast, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(Exception error) {
                            dismissProgress();
                            displayError(error);
                        }
                    };

                    // The choice menu appears only when following episodes were found; otherwise
                    // the single program goes straight to the record dialog.
                    if (nextEpisodes != null && nextEpisodes.size() > 0) {
                        PopupMenu popupMenu = new PopupMenu(ProgramGridActivity.this, view);
                        popupMenu.inflate(R.menu.context_record_options);
                        popupMenu.getMenu().findItem(R.id.record_multiple_episodes).setTitle(
                            getResources().getQuantityString(R.plurals.record_menu_multiple_episodes, nextEpisodes.size(), nextEpisodes.size())
                        );
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                try {
                                    // Works on a copy, so the program shown in the dialog and the
                                    // list keeps its own duration and subtitle.
                                    TVProgram programToRecord = program.clone();

                                    if (item.getItemId() == R.id.record_multiple_episodes) {
                                        // The recording runs from this program's start to the end
                                        // of the last following episode, in seconds. For example,
                                        // a start at 21:00 and a last end at 22:40 give 6000.
                                        programToRecord.duration = (int) ((nextEpisodes.get(nextEpisodes.size() - 1).getEndDate().getTime() - programToRecord.getStartDate().getTime()) / 1000L);
                                        if (!TextUtils.isEmpty(programToRecord.subtitle)) {
                                            // With a subtitle, the label combines it with the
                                            // count of following episodes. Without one, it counts
                                            // every episode, hence the +1 for this program.
                                            programToRecord.subtitle = getString(R.string.record_multiple_episodes_subtitle_add, program.subtitle, nextEpisodes.size());
                                        } else {
                                            programToRecord.subtitle = getString(R.string.record_multiple_episodes_subtitle, nextEpisodes.size() + 1);
                                        }
                                    }
                                    NewTvRecordDialog.build(ProgramGridActivity.this, listener, channel.uuid, programToRecord);
                                    return true;
                                } catch (CloneNotSupportedException e) {
                                    e.printStackTrace();
                                }
                                return false;
                            }
                        });
                        popupMenu.show();
                    } else {
                        NewTvRecordDialog.build(ProgramGridActivity.this, listener, channel.uuid, program);
                    }
                }
            });
        }
        else {
            recordButton.setVisibility(View.GONE);
        }

        Date now = new Date();
        // A finished program can be neither recorded nor reminded.
        if (endDate.before(now)) {
            recordButton.setVisibility(View.GONE);
            notifyButton.setVisibility(View.GONE);
        }

        // A program already running, started at or before now and not yet ended, can be recorded
        // but not reminded.
        if (!endDate.before(now) && !startDate.after(now)) {
            notifyButton.setVisibility(View.GONE);
        }
        final TextView summary = popupView.findViewById(R.id.summary_textview);

        // The description is fetched separately by program id and filled in when it arrives,
        // possibly after the dialog is open. On failure, the summary is left as inflated.
        EvlevelOsService.Factory.getInstance().getTvProgram(program.id).enqueue(this, new FbxCallback<TVProgram>() {
            @Override
            public void onSuccess(TVProgram item) {
                if (TextUtils.isEmpty(item.desc)) {
                    popupView.findViewById(R.id.summary_label).setVisibility(View.GONE);
                } else {
                    summary.setText(item.desc);
                    summary.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(ApiException exception) {

            }
        });
        // The dialog opens at once, without waiting for the description.
        programDetailsDialog.show();
    }

    @Override
    public void onProgramFocused(TVProgram program, TVBouquetChannel channel, int position) {

    }

    @Override
    public void onChannelSelected(TVBouquetChannel channel) {
        Intent intent = new Intent(getApplicationContext(), ChannelProgramActivity.class)
                .putExtra("channel", channel);
        startActivity(intent);
    }

    /**
     * Takes the newest request and fetches it only if its slot is still on screen. Each outcome
     * posts the next run, except in two cases: the fragment is of neither known type, or a failure
     * finds no fragment in the container. In both cases the chain stops until a new request is
     * posted.
     */
    public final synchronized void nextRequest() {
        if (mRequests.size() > 0) {
            final ProgramRequest request = mRequests.remove(0);

            FbxLog.d("EPG", "Program request " + request.channel + " / " + request.date);
            // checkProgramVisible also invalidates the slot when it returns false, so a slot
            // scrolled away is cleared and can be asked for again.
            if (mCurrentFragment.checkProgramVisible(request.channel, request.date)) {
                if (mCurrentFragment instanceof ProgramHighlightsPagerFragment) {
                    // Highlight requests are served only for the page on screen. The comparison
                    // holds because both values come from a page's mDate; requests from other
                    // pages are skipped.
                    if (((ProgramHighlightsPagerFragment)mCurrentFragment).getCurrentDate() == request.date) {
                        EvlevelOsService.Factory.getInstance().getTvProgramHighlights(request.channel.uuid, request.date)
                                .enqueue(this, new FbxCallback<List<TVProgram>>() {
                                    @Override
                                    public void onSuccess(List<TVProgram> programs) {
                                        if (mCurrentFragment instanceof ProgramHighlightsPagerFragment) {
                                            FbxLog.d("EPG", "Programs for channel " + request.channel + " : " + programs);
                                            // check date
                                            if (((ProgramHighlightsPagerFragment) mCurrentFragment).getCurrentDate() == request.date) {
                                                mCurrentFragment.setProgramResult(request.date, programs, request.channel);
                                            }
                                        }
                                        // The next run is posted whether or not the reply was
                                        // used.
                                        mHandler.post(nextRequest);
                                    }

                                    @Override
                                    public void onFailure(ApiException exception) {
                                        // On failure, the whole queue is dropped and only this
                                        // slot is invalidated, so it shows empty and can be asked
                                        // for again. The next run then sees only requests added
                                        // after the clear.
                                        EPGFragment epgFragment = (EPGFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);

                                        if (epgFragment != null) {
                                            mRequests.clear();
                                            epgFragment.invalidateProgram(request.date, request.channel);
                                            mHandler.post(nextRequest);
                                        }
                                    }
                                });
                    } else {
                        FbxLog.d("EPG", "-- not current date : "
                                + new Date(1000L * ((ProgramHighlightsPagerFragment) mCurrentFragment).getCurrentDate())
                                + ", requested: " + new Date(1000L * request.date));
                        mHandler.post(nextRequest);
                    }
                } else if (mCurrentFragment instanceof ProgramGridFragment) {
                    // The grid asks for a channel's programs at the requested date and receives
                    // them as a TVProgram.Map.
                    EvlevelOsService.Factory.getInstance().getTvProgramsByChannel(request.channel.uuid, request.date)
                            .enqueue(this, new FbxCallback<TVProgram.Map>() {
                                @Override
                                public void onSuccess(TVProgram.Map programs) {
                                    // The reply is ignored if the user switched to the highlights
                                    // view meanwhile.
                                    if (mCurrentFragment instanceof ProgramGridFragment) {
                                        mCurrentFragment.setProgramResult(request.date, programs, request.channel);
                                    }
                                    mHandler.post(nextRequest);
                                }

                                @Override
                                public void onFailure(ApiException exception) {
                                    EPGFragment epgFragment = (EPGFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);

                                    if (epgFragment != null) {
                                        mRequests.clear();
                                        epgFragment.invalidateProgram(request.date, request.channel);
                                        mHandler.post(nextRequest);
                                    }
                                }
                            });
                } else {
                    // There is no known fragment to serve, so the queue is dropped without posting
                    // another run.
                    mRequests.clear();
                }
            } else {
                FbxLog.d("EPG", "-- invisible");
                mHandler.post(nextRequest);
            }
        }
    }

    /**
     * Hosts seven day pages of highlights, today first, with its tab strip hidden, so the date
     * menu is the visible way to pick a day. It forwards each EPGFragment call to the page on
     * screen and keeps the channel list for pages built or selected later.
     */
    public static class ProgramHighlightsPagerFragment extends ViewPagerFragment implements EPGFragment<ArrayList<TVProgram>> {
        public class Adapter extends FragmentPagerAdapter {
            public Adapter() {
                super(ProgramHighlightsPagerFragment.this.getChildFragmentManager());
            }

            @Override
            public Fragment getItem(int position) {
                // The position is the day offset from today. The page is also registered with
                // setFragment so that getFragment and getCurrentFragment can find it.
                ProgramHighlightsFragment fragment = ProgramHighlightsFragment.newInstance(position);

                setFragment(position, fragment);
                return fragment;
            }

            @Override
            public int getCount() {
                // Seven pages, one for each entry of the activity's date menu.
                return 7;
            }
        }

        /**
         * The channel list last received, kept so that pages created or selected later can be
         * filled.
         */
        public ArrayList<TVBouquetChannel> mChannels;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_tabs, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            SlidingTabLayout tabLayout = view.findViewById(R.id.tabs);

            tabLayout.setVisibility(View.GONE);
        }

        /**
         * A page that becomes current gets the stored list. Its setChannels returns early when it
         * already shows the same list with an adapter.
         */
        @Override
        public void onPageSelected(int position) {
            ProgramHighlightsFragment fragment = (ProgramHighlightsFragment) getFragment(position);

            if (fragment != null) {
                fragment.setChannels(mChannels);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getGroupId() == R.id.menu_nav_date) {
                ViewPager vp = getView().findViewById(R.id.pager);

                // A menu item's order, 0 to 6, is the day offset and therefore the page index.
                vp.setCurrentItem(item.getOrder());
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public FragmentPagerAdapter getTabAdapter() {
            return new Adapter();
        }

        public final ProgramHighlightsFragment getCurrentFragment() {
            return (ProgramHighlightsFragment) getFragment(getCurrentPage());
        }

        @Override
        public void setChannels(ArrayList<TVBouquetChannel> channels) {
            mChannels = channels;

            ProgramHighlightsFragment fragment = getCurrentFragment();

            if (fragment != null) {
                fragment.setChannels(channels);
            }
        }

        @Override
        public void setProgramResult(long date, ArrayList<TVProgram> programs, TVBouquetChannel channel) {
            ProgramHighlightsFragment fragment = getCurrentFragment();

            if (fragment != null) {
                fragment.setProgramResult(date, programs, channel);
            }
        }

        @Override
        public void invalidateProgram(long date, TVBouquetChannel channel) {
            ProgramHighlightsFragment fragment = getCurrentFragment();

            if (fragment != null) {
                fragment.invalidateProgram(date, channel);
            }
        }

        /**
         * Returns the current page's mDate in epoch seconds, or 0 when no page exists yet.
         * nextRequest compares this value with the request date.
         */
        public long getCurrentDate() {
            ProgramHighlightsFragment fragment = getCurrentFragment();

            if (fragment != null) {
                return fragment.mDate;
            }
            return 0;
        }

        @Override
        public boolean checkProgramVisible(TVBouquetChannel channel, long date) {
            // Delegates to the page on screen, which also invalidates the slot when it is not
            // visible.
            return getCurrentFragment().checkProgramVisible(channel, date);
        }
    }

    /**
     * Grid of programs by channel and time, backed by ProgramGridView. The view is looked up only
     * when channels arrive, so until then mProgramGridView is null and the data, invalidation and
     * visibility calls do nothing or return false.
     */
    public static class ProgramGridFragment extends BaseEPGFragment<TVProgram.Map> {
        public ProgramGridView mProgramGridView;

        @Override
        public void setDate(Date date) {
            super.setDate(date);
            if (mProgramGridView != null) {
                // Centers the grid on the chosen date in epoch seconds. Before channels arrive,
                // only the date label changes.
                mProgramGridView.centerOnTime(date.getTime() / 1000L);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_program_grid, container, false);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Dropped with the view; later calls do nothing until setChannels runs again.
            mProgramGridView = null;
        }

        @Override
        public void setChannels(ArrayList<TVBouquetChannel> channels) {
            FbxLog.d("EPG", "init fragment view");
            View view = getView();

            // Channels that arrive before the view exists are ignored.
            if (view == null) {
                return;
            }
            mProgramGridView = view.findViewById(R.id.program_grid);
            mProgramGridView.setChannelList(channels);
            // The grid reports slot requests and selections to the activity through this listener.
            mProgramGridView.setProgramGridListener(mProgramGridListener);
            // The grid's origin is the current time in epoch seconds.
            mProgramGridView.setOriginDate(System.currentTimeMillis() / 1000L);
            // Calls the base setDate to set the label only, leaving the newly placed grid where it
            // is.
            super.setDate(new Date());
            mProgramGridView.setOnDateChangeListener(new ProgramGridView.OnDateChangeListener() {
                @Override
                public void onDateChanged(long date) {
                    // Scrolling updates only the label, because this class's setDate would
                    // recenter the grid. The date arrives in seconds, hence the factor of 1000.
                    ProgramGridFragment.super.setDate(new Date(date * 1000));
                }
            });
            // The progress indicator gives way to the content once channels are set.
            hideProgress();
        }

        @Override
        public void setProgramResult(long date, TVProgram.Map programs, TVBouquetChannel channel) {
            if (mProgramGridView != null) {
                mProgramGridView.appendData(date, programs, channel);
            }
        }

        @Override
        public void invalidateProgram(long date, TVBouquetChannel channel) {
            if (mProgramGridView != null) {
                mProgramGridView.invalidateData(date, channel);
            }
        }

        @Override
        public boolean checkProgramVisible(TVBouquetChannel channel, long date) {
            if (mProgramGridView == null) {
                return false;
            }
            // Slots that have left the screen are invalidated at once, so their data is fetched
            // again if they come back.
            boolean result = mProgramGridView.isVisible(channel, date);

            if (!result) {
                mProgramGridView.invalidateData(date, channel);
            }
            return result;
        }
    }

    /**
     * One day of evening highlights: a list of channels, each row showing as many programs as its
     * layout has slots. Rows ask the activity for their programs when bound and are filled as
     * replies arrive. Data is kept per list position in mData and reset whenever the date changes.
     */
    public static class ProgramHighlightsFragment extends BaseEPGFragment<ArrayList<TVProgram>> {
        /**
         * Stored in mData for rows with a request under way. Because it is empty, such rows show
         * no program slots and do not request again.
         */
        public static final ArrayList<TVProgram> PLACEHOLDER = new ArrayList<>();
        public ListView mListView;
        /**
         * Start of the day's highlight window in epoch seconds, set by setDate to 21:00 local time
         * on the page's day. It is used as the request date.
         */
        public long mDate;
        public ArrayList<TVBouquetChannel> mChannels;
        /**
         * Programs by row position. A missing entry means not yet requested; PLACEHOLDER means
         * requested but not yet answered.
         */
        public SparseArray<ArrayList<TVProgram>> mData = new SparseArray<>();

        /**
         * dayOffset 0 is today. The argument keeps the current time of day shifted by that many
         * days, so Monday 14:30 with offset 2 gives Wednesday 14:30; setDate then moves it to
         * 21:00.
         */
        public static ProgramHighlightsFragment newInstance(int dayOffset) {
            Bundle args = new Bundle();
            Calendar calendar = new GregorianCalendar();

            calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
            args.putLong("date", calendar.getTimeInMillis());

            ProgramHighlightsFragment fragment = new ProgramHighlightsFragment();

            fragment.setArguments(args);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_program_highlights, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            mListView = view.findViewById(android.R.id.list);
            Bundle args = getArguments();
            if (args != null) {
                // The page takes its day from the argument set in newInstance.
                setDate(new Date(args.getLong("date")));
            }
            // Channels that reached the pager before its current page existed.
            ProgramHighlightsPagerFragment pager = (ProgramHighlightsPagerFragment) getParentFragment();
            // Only the page on screen pulls channels here; other pages receive them through
            // onPageSelected.
            if (pager.mChannels != null && pager.getCurrentFragment() == this) {
                setChannels(pager.mChannels);
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Dropped with the view. refresh and the data callbacks use mListView, so they need
            // the view to exist.
            mListView = null;
        }

        @Override
        public void setDate(Date date) {
            super.setDate(date);

            Calendar calendar = new GregorianCalendar();

            calendar.setTime(date);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 21);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // For example, Tuesday 14:30:12 becomes Tuesday 21:00:00.000, then whole seconds.
            mDate = (calendar.getTimeInMillis() / 1000L);

            // Subtracts one hour only when mDate is odd; an even value is kept unchanged.
            mDate = mDate - (mDate % 2) * 3600;

            // Data of the previous date no longer applies. Clearing it makes each row request
            // again when the adapter rebinds it.
            mData.clear();
            refresh();
        }

        public final void refresh() {
            // Reads mListView, so setDate must run after onViewCreated has set it.
            ProgramHighlightsAdapter adapter = (ProgramHighlightsAdapter) mListView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void setChannels(ArrayList<TVBouquetChannel> channels) {
            // Same list already shown: the existing adapter is kept.
            if (channels == mChannels && mListView.getAdapter() != null) {
                return;
            }
            // Sorts the given list in place, so the pager's stored list, which is the same object,
            // is sorted too. Row positions follow this order.
            Collections.sort(channels, TVBouquetChannel.COMPARATOR);
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });

            // A new adapter rebinds all rows, and rows without an mData entry request their data.
            mListView.setAdapter(new ProgramHighlightsAdapter(getActivity(), channels));
            mChannels = channels;
            hideProgress();
        }

        @Override
        public void setProgramResult(long date, ArrayList<TVProgram> programs, TVBouquetChannel channel) {
            // Rows are addressed by the channel's position in mChannels.
            int position = mChannels.indexOf(channel);

            mData.put(position, programs);
            // Off-screen rows keep the data until they are next bound.
            if (position < mListView.getFirstVisiblePosition() || position > mListView.getLastVisiblePosition()) {
                return;
            }

            ProgramHighlightsAdapter adapter = (ProgramHighlightsAdapter) mListView.getAdapter();

            if (adapter != null) {
                // The visible row's view is child number (position − first visible). For example,
                // row 12 with row 10 at the top is child 2.
                adapter.configureView(position, mListView.getChildAt(position - mListView.getFirstVisiblePosition()));
            }
        }

        @Override
        public void invalidateProgram(long date, TVBouquetChannel channel) {
            int position = mChannels.indexOf(channel);

            // Removing the entry makes the row request again on its next bind, and refresh rebinds
            // the visible rows now.
            mData.delete(position);
            refresh();
        }

        @Override
        public boolean checkProgramVisible(TVBouquetChannel channel, long date) {
            int position = mChannels.indexOf(channel);

            // Visibility is judged by the list's first and last visible positions, inclusive.
            boolean result = position >= mListView.getFirstVisiblePosition() && position <= mListView.getLastVisiblePosition();

            if (!result) {
                invalidateProgram(date, channel);
            }
            return result;
        }

        /**
         * Adapter of channels. ArrayAdapter builds each row, then configureView fills the channel
         * name, logo and program slots from mData.
         */
        public class ProgramHighlightsAdapter extends ArrayAdapter<TVBouquetChannel> {
            public class ViewHolder {
                public class ProgramViewHolder {
                    public TextView title;
                    public TextView subtitle;
                    public TextView date;
                    public ImageView image;
                    public View layoutFrame;
                    public View root;
                }

                public final TextView channelTitle;
                public final ImageView channelLogo;
                public final View channelView;
                public final ViewGroup programContainer;
                /**
                 * One holder per child of the program container, in order; program i goes to
                 * holder i.
                 */
                public ArrayList<ProgramViewHolder> programViews = new ArrayList<>(3);

                public ViewHolder(View view) {

                    channelView = view.findViewById(R.id.channel_root);

                    channelTitle = channelView.findViewById(R.id.channel_numbers);
                    channelLogo = channelView.findViewById(R.id.channel_logo);
                    programContainer = view.findViewById(R.id.animated_layout_container);

                    // Wraps each program slot of the inflated row. Every slot shares
                    // mClickListener, which reads the slot's tags.
                    for (int i = 0 ; i<programContainer.getChildCount() ; i++) {
                        ProgramViewHolder programHolder = new ProgramViewHolder();
                        View progView = programContainer.getChildAt(i);

                        programHolder.title = progView.findViewById(R.id.program_title);
                        programHolder.subtitle = progView.findViewById(R.id.program_subtitle);
                        programHolder.date = progView.findViewById(R.id.program_date);
                        programHolder.image = progView.findViewById(R.id.program_image);
                        programHolder.layoutFrame = progView.findViewById(R.id.program_background);
                        programHolder.root = progView;
                        progView.setOnClickListener(mClickListener);
                        programViews.add(programHolder);
                    }

                    // Stored on the row so that a recycled row reuses it in configureView.
                    view.setTag(R.id.scrolling_viewholder, this);
                }
            }
            public ProgramHighlightsAdapter(Context context, List<TVBouquetChannel> objects) {
                // channel_numbers receives the item's text from ArrayAdapter, which configureView
                // then replaces with the channel name.
                super(context, R.layout.cell_program_highlights, R.id.channel_numbers, objects);
            }

            /**
             * Scans programs in order for program's id. After it, each program with the same title
             * is appended to output, and the first different title ends the run with false. It
             * returns true when the list ends while the run is still going, telling the caller the
             * run may continue into the next block. With found already true, programs at the start
             * of the block are appended straight away, and a repeat of program's id is skipped.
             * For example, block [A, B, C] with target A, B sharing A's title and C not, gives
             * output [B] and false.
             */
            public final boolean appendNextEpisodes(TVProgram program, List<TVProgram> programs, List<TVProgram> output, boolean found) {
                FbxLog.i("NEXT EPISODES", "--------- check next episodes");
                if (!found) {
                    FbxLog.i("NEXT EPISODES", "search original \u00e9pisode : " + program.title + "|" + program.subtitle);
                }
                for (TVProgram p: programs) {
                    FbxLog.i("NEXT EPISODES", "-- " + p.title + "|" + p.subtitle);
                    if (p.id.equals(program.id)) {
                        if (!found) {
                            FbxLog.i("NEXT EPISODES", "--> found !");
                        } else {
                            FbxLog.i("NEXT EPISODES", "--> skip");
                        }
                        found = true;
                    } else if (found) {
                        if (p.title != null && p.title.equals(program.title)) {
                            FbxLog.i("NEXT EPISODES", "--> next episode !");
                            output.add(p);
                        } else {
                            FbxLog.i("NEXT EPISODES", "--> stop here");
                            return false;
                        }
                    }

                }
                if (found) {
                    FbxLog.i("NEXT EPISODES", "may be more !");
                }
                FbxLog.i("NEXT EPISODES", "--------- end");
                return found;
            }

            /**
             * Looks for back-to-back episodes following the clicked program, fetching consecutive
             * blocks two hours apart (7200000 ms). Fetching stops once a block starts a full day
             * or more after mDate, so with mDate at 21:00 the blocks start at 21:00, 23:00, … up
             * to 21:00 the next day: 13 fetches at most. The details dialog opens only after the
             * search ends. A failed fetch leaves it closed and shows the error.
             */
            public final void checkNextPrograms(final TVProgram program, final List<TVProgram> output, final TVBouquetChannel channel, final Date date, final boolean startSearch) {
                EvlevelOsService.Factory.getInstance().getTvProgramsByChannel(channel.uuid, date.getTime() / 1000L)
                        .enqueue(ProgramHighlightsFragment.this.getActivity(), new FbxCallback<TVProgram.Map>() {
                            @Override
                            public void onSuccess(TVProgram.Map item) {
                                // A null reply ends the search with the episodes found so far.
                                if (item != null) {
                                    ArrayList<TVProgram> programs = item.asSortedList();
                                    TVProgram lastProgram;

                                    // Matching continues from the last episode collected; on the
                                    // first call that is the clicked program.
                                    if (output.size() > 0) {
                                        lastProgram = output.get(output.size() - 1);
                                    } else {
                                        lastProgram = program;
                                    }
                                    // The following block is fetched only when the run reached the
                                    // end of this one and the one-day window from mDate has not
                                    // passed.
                                    if (appendNextEpisodes(lastProgram, programs, output, startSearch)) {
                                        if (date.getTime() - mDate * 1000L < DateUtils.DAY_IN_MILLIS) {
                                            checkNextPrograms(program, output, channel, new Date(date.getTime() + 7200000L), true);
                                            return;
                                        }
                                    }
                                }
                                // The search ends here, and the dialog opens with what was
                                // collected, possibly nothing.
                                if (mProgramGridListener != null) {
                                    mProgramGridListener.onProgramSelected(program, channel, output);
                                }
                            }

                            @Override
                            public void onFailure(ApiException exception) {
                                // No dialog opens on failure.
                                if (getActivity() instanceof AbstractBaseActivity) {
                                    ((AbstractBaseActivity) getActivity()).displayError(exception);
                                }
                            }
                        });

            }

            public View.OnClickListener mClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mProgramGridListener != null) {
                        // Tags set in configureView give the row position and the program of the
                        // clicked slot.
                        int pos = (int) view.getTag(R.id.scrolling_channel_number);
                        TVProgram program = (TVProgram) view.getTag(R.id.scrolling_program);
                        ArrayList<TVProgram> programs = mData.get(pos);
                        // Sized from the row's program count as a starting capacity; the list can
                        // grow beyond it.
                        ArrayList<TVProgram> nextPrograms = new ArrayList<>(programs.size());
                        // The search begins at mDate with startSearch false, so the first block
                        // must contain the clicked program before anything is collected.
                        checkNextPrograms(program, nextPrograms, mChannels.get(pos), new Date(mDate * 1000L), false);
                    }
                }
            };

            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // super.getView inflates or reuses the row and sets its channel_numbers text
                // before configureView fills the rest.
                View view = super.getView(position, convertView, parent);

                configureView(position, view);
                return view;
            }

            public void configureView(int position, View view) {
                ArrayList<TVProgram> programs = mData.get(position);
                TVBouquetChannel bouquetChannel = getItem(position);
                // Channel details come from EntityCache by uuid. Without them, the row shows no
                // name or logo.
                TVChannel channel = EntityCache.tvChannels.get(bouquetChannel.uuid);

                ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.scrolling_viewholder);

                // Rows freshly inflated by ArrayAdapter get their holder on first bind.
                if (viewHolder == null) {
                    viewHolder = new ViewHolder(view);
                }
                if (channel != null) {
                    viewHolder.channelTitle.setText(channel.name);
                    if (!TextUtils.isEmpty(channel.logoUrl)) {
                        viewHolder.channelLogo.setVisibility(View.VISIBLE);
                        Utils.loadImage(getActivity().getApplicationContext(), channel.logoUrl, viewHolder.channelLogo,
                                Configuration.getInstance(getContext().getApplicationContext()));
                    } else {
                        viewHolder.channelLogo.setVisibility(View.INVISIBLE);
                    }
                } else {
                    viewHolder.channelTitle.setText(null);
                    viewHolder.channelLogo.setVisibility(View.INVISIBLE);
                }
                if (programs != null) {
                    viewHolder.programContainer.setVisibility(View.VISIBLE);
                    // Slots beyond the number of programs are made invisible but keep their space.
                    for (int i = 0; i < viewHolder.programViews.size(); i++) {
                        ViewHolder.ProgramViewHolder programViewHolder = viewHolder.programViews.get(i);

                        if (i < programs.size()) {
                            programViewHolder.root.setVisibility(View.VISIBLE);
                            TVProgram program = programs.get(i);

                            programViewHolder.root.setTag(R.id.scrolling_program, program);
                            programViewHolder.root.setTag(R.id.scrolling_channel_number, position);
                            programViewHolder.title.setText(program.title);

                            programViewHolder.title.setMaxLines(3);

                            // Slots no taller than 48 dp show a one-line title; at density 2 that
                            // is 96 px. getHeight is 0 before layout, so a first bind shows one
                            // line.
                            if (programViewHolder.layoutFrame.getHeight() <= 48 * getResources().getDisplayMetrics().density) {
                                programViewHolder.title.setMaxLines(1);
                            }

                            programViewHolder.subtitle.setText(program.subtitle);
                            programViewHolder.date.setText(EntityResourcesUtils.TVProgram.getFormattedStartTime(getContext(), program) + " - " + EntityResourcesUtils.TVProgram.getFormattedEndTime(getContext(), program));
                            programViewHolder.date.setVisibility(View.VISIBLE);
                            // The background colour comes from the program's category.
                            programViewHolder.layoutFrame.setBackgroundColor(program.getCategoryColor(getContext()));
                            if (!TextUtils.isEmpty(program.picture)) {
                                programViewHolder.image.setVisibility(View.VISIBLE);
                                Utils.loadImage(getContext(), program.picture, programViewHolder.image,
                                        Configuration.getInstance(getContext().getApplicationContext()));
                            } else {
                                programViewHolder.image.setVisibility(View.GONE);
                            }

                        } else {
                            programViewHolder.root.setVisibility(View.INVISIBLE);
                        }
                    }
                } else if (mProgramGridListener != null) {
                    for (int i = 0; i< viewHolder.programViews.size () ; i++) {
                        viewHolder.programViews.get(i).root.setVisibility(View.INVISIBLE);
                    }
                    viewHolder.programContainer.setVisibility(View.INVISIBLE);
                    mProgramGridListener.onProgramRequested(mDate, bouquetChannel);
                    mData.put(position, PLACEHOLDER); // avoid concurrent requests
                }

            }
        }
    }

    /**
     * Common base of the grid and highlight pages. It takes the activity as listener on attach,
     * handles the date menu by calling setDate, and manages the date label and progress state.
     * setDate and hideProgress go through getView(), so they must run while the view exists.
     */
    public static abstract class BaseEPGFragment<ProgramCollectionType> extends Fragment implements EPGFragment<ProgramCollectionType> {
        public ProgramGridView.ProgramGridListener mProgramGridListener;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            if (context instanceof ProgramGridView.ProgramGridListener) {
                // A host that is not a listener leaves this null, and the subclasses then make no
                // requests or selections.
                mProgramGridListener = (ProgramGridView.ProgramGridListener) context;
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Cleared so that a detached fragment reports nothing to the activity.
            mProgramGridListener = null;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getGroupId() == R.id.menu_nav_date) {
                // Each date-menu item carries its Date in the intent extra "date".
                setDate((Date)item.getIntent().getSerializableExtra("date"));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        public void setDate(Date date) {
            Calendar today = new GregorianCalendar();
            Calendar c = new GregorianCalendar();

            c.setTime(date);
            TextView dateText = getView().findViewById(R.id.date_textview);

            // Days between the two dates, across month and year ends. A difference of 0 shows
            // "today", 1 shows "tomorrow", and anything else shows the formatted weekday and date.
            int dayDiff = c.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR) + (c.get(Calendar.YEAR) - today.get(Calendar.YEAR)) * today.getActualMaximum(Calendar.DAY_OF_YEAR);

            // For example, today 31 December in a 365-day year and a date of 1 January: 1 − 365 +
            // 1 × 365 = 1, shown as tomorrow.
            if (dayDiff == 0) {
                dateText.setText(R.string.epg_date_today);
            } else if (dayDiff == 1) {
                dateText.setText(R.string.epg_date_tomorrow);
            } else {
                dateText.setText(DAY_FORMAT.format(date));
            }
        }

        public void hideProgress() {
            // The progress view becomes invisible, keeping its space, and the content is shown.
            getView().findViewById(R.id.progress_grid).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.epg_content).setVisibility(View.VISIBLE);
        }
    }
}
