/*
 * Drives the programme guide under Robolectric, opened from the dashboard's TV tile, against a box
 * whose channel cache is cleared for each test. open() stores the chosen view mode (0 for the
 * grid, 1 for tonight's highlights) in Configuration before it builds the activity, so the
 * activity opens on that view. grid() and highlights() wait for the matching fragment and its list
 * or view. tapGrid() turns a time and a channel row into touch coordinates. tomorrowsEpisode()
 * computes tomorrow's 21:00 episode times. The tests check a programme's details dialog, a
 * channel's own programme screen, the stored view mode, recording several episodes at once, and a
 * reminder alarm with its notification.
 */
package fr.evlevel.android.compagnon.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.ProgramGridActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.notification.NotificationReceiver;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.compagnon.tile.TileService;
import fr.evlevel.android.compagnon.ui.ProgramGridView;
import fr.evlevel.android.standin.Box;
import fr.evlevel.android.standin.TvArea;

/**
 * The programme guide against the box's channels and guide: the grid, tonight's highlights, a
 * programme's details, its reminder and its recording.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramGuideTest {
    /**
     * Built by Tv.box(), which clears the process-wide channel cache so that channels cached by an
     * earlier test are not reused.
     */
    private Box box;
    private ProgramGridActivity activity;

    @Before
    public void setUp() throws Exception {
        box = Tv.box();
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    /**
     * The mode is written before the activity is built, so it opens on that view; a later open()
     * in the same test writes its own mode again.
     */
    private ProgramGridActivity open(int mode) {
        Configuration.getInstance(RuntimeEnvironment.getApplication()).setSelectedEPGView(mode);
        // The dashboard's TV tile
        Intent intent = PairedBox.openTile(TileService.Tile.TV);
        // The tile's intent must lead to the guide activity.
        assertEquals(ProgramGridActivity.class.getName(), intent.getComponent().getClassName());
        // Kept in the field so that grid() and highlights() read the latest activity.
        activity = Robolectric.buildActivity(ProgramGridActivity.class, intent).setup().get();
        return activity;
    }

    private ProgramGridView grid() {
        // Waits until the container holds the grid fragment and that fragment has created its grid
        // view.
        Wait.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ProgramGridActivity.ProgramGridFragment
                && ((ProgramGridActivity.ProgramGridFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).mProgramGridView != null);
        return ((ProgramGridActivity.ProgramGridFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).mProgramGridView;
    }

    /**
     * Taps the grid at this time in the row of the channel numbered number (1 to 3), until it
     * answers: its programmes arrive from the box.
     */
    private void tapGrid(ProgramGridView grid, long time, int number) {
        Resources res = activity.getResources();
        // The formula puts time now - 1800 at the left edge of the programme area and scales
        // seconds by hour width / 3600; for time = now, x = channel width + 1800 * hour width /
        // 3600, that is, half an hour's width past the channel column.
        float x = res.getDimension(R.dimen.epg_channel_width) + (time - (Tv.now() - 1800)) * res.getDimension(R.dimen.epg_hour_width) / 3600;
        // The middle of row number: for number 2, y = header height + 1.5 row heights.
        float y = res.getDimension(R.dimen.epg_header_height) + (number - 0.5f) * res.getDimension(R.dimen.epg_row_height);
        // Programmes load from the box after the grid is shown, so each try sends a fresh down and
        // up pair until a dialog appears.
        Wait.until(() -> {
            Tv.tap(grid, x, y);
            return ShadowDialog.getLatestDialog() != null;
        });
    }

    /**
     * The highlights page of this day (0 today, picked in the date menu), once its channels are
     * shown.
     */
    private ListView highlights(int day) {
        // Highlights mode swaps the container's fragment for the pager, so the test waits for that
        // type.
        Wait.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ProgramGridActivity.ProgramHighlightsPagerFragment);
        ProgramGridActivity.ProgramHighlightsPagerFragment pager = (ProgramGridActivity.ProgramHighlightsPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Day 0 is the page shown on open; any other day is chosen from the date submenu.
        if (day > 0) {
            // Waits for the channels before it builds the menu that holds the dates.
            Wait.until(() -> pager.mChannels != null);
            // A new MenuBuilder filled by the activity's own onCreateOptionsMenu gives the date
            // submenu without a shown action bar.
            MenuBuilder menu = new MenuBuilder(activity);
            activity.onCreateOptionsMenu(menu);
            SubMenu dates = menu.findItem(R.id.menu_nav_date).getSubMenu();
            for (int i = 0; i < dates.size(); i++) {
                // A date item's order is its day offset, so day 1 picks the item of order 1; if
                // none matches, nothing is selected and the waits and assertion below fail.
                if (dates.getItem(i).getOrder() == day) {
                    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, dates.getItem(i));
                }
            }
        }
        // The page, its list view and the list's adapter must all exist before rows can be read.
        Wait.until(() -> pager.getFragment(day) != null
                && ((ProgramGridActivity.ProgramHighlightsFragment) pager.getFragment(day)).mListView != null
                && ((ProgramGridActivity.ProgramHighlightsFragment) pager.getFragment(day)).mListView.getAdapter() != null);
        assertEquals(day, pager.getCurrentPage());
        return ((ProgramGridActivity.ProgramHighlightsFragment) pager.getFragment(day)).mListView;
    }

    /**
     * The start of tomorrow's 21:00 series episode on the first channel.
     */
    private TvArea.Program tomorrowsEpisode(int episode) {
        // Uses the default time zone: tomorrow at 21:00 plus (episode - 1) * 45 minutes; for
        // episode 3 the minute is set to 90, which the lenient calendar rolls over to 22:30.
        Calendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 21);
        calendar.set(Calendar.MINUTE, (episode - 1) * 45);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Looking up 60 s after the start keeps the time inside that episode for programAt's date
        // <= time < date + duration check.
        return Tv.programAt(box, "uuid-webtv-1", calendar.getTimeInMillis() / 1000L + 60);
    }

    @Test
    public void theGridShowsTheChannelsAndAProgrammesDetails() {
        open(0);
        ProgramGridView grid = grid();
        // Read from the box, so the dialog can be compared with what the box holds for channel 2
        // now.
        TvArea.Program onAir = Tv.programAt(box, "uuid-webtv-2", Tv.now());

        // Tapping at now in row 2 opens the programme on air.
        tapGrid(grid, Tv.now(), 2);
        AlertDialog details = Tv.dialog();
        assertEquals(onAir.title, ((TextView) details.findViewById(R.id.title_textview)).getText().toString());
        TextView summary = details.findViewById(R.id.summary_textview);
        // The summary is shown only once the details have loaded, so the test waits for it to
        // become visible.
        Wait.until(() -> summary.getVisibility() == View.VISIBLE);
        assertEquals(onAir.desc, summary.getText().toString());
        // A programme on air can be recorded, not reminded of
        assertEquals(View.GONE, details.findViewById(R.id.notify_button).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.record_button).getVisibility());
    }

    @Test
    public void tappingAChannelOpensItsProgramme() {
        open(0);
        ProgramGridView grid = grid();
        Resources res = activity.getResources();
        TvArea.Program onAir = Tv.programAt(box, "uuid-webtv-3", Tv.now());

        // x is half the channel column's width and y is the middle of row 3 (header + 2.5 rows),
        // so this taps channel 3's name, not a programme.
        Tv.tap(grid, res.getDimension(R.dimen.epg_channel_width) / 2, res.getDimension(R.dimen.epg_header_height) + 2.5f * res.getDimension(R.dimen.epg_row_height));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelProgramActivity.class.getName(), intent.getComponent().getClassName());

        ChannelProgramActivity channel = Robolectric.buildActivity(ChannelProgramActivity.class, intent).setup().get();
        // The title joins the channel number and name.
        assertEquals("3 - Chaîne Trois", channel.getTitle().toString());
        ListView list = channel.findViewById(android.R.id.list);
        // The on-air programme must be among the channel's rows.
        Tv.row(list, onAir.title);
        // The next 24 hours, block by block
        Wait.until(() -> channel.mPrograms.get(channel.mPrograms.size() - 1).date >= Tv.now() + 20 * 3600);
    }

    @Test
    public void tonightsHighlightsModeIsRemembered() {
        open(0);
        grid();
        ((Spinner) activity.getSupportActionBar().getCustomView()).setSelection(1);
        // Choosing the spinner's second entry switches the container to the highlights pager.
        ListView list = highlights(0);
        Tv.row(list, "Chaîne Deux");
        Tv.row(list, "Film du soir");
        // The selection was saved as mode 1.
        assertEquals(1, Configuration.getInstance(activity).getSelectedEPGView());

        // Opens again in mode 1 and looks for a programme row in today's highlights.
        open(1);
        Tv.row(highlights(0), "Débat");
    }

    @Test
    public void recordsAnEpisodeAndTheFollowingOnes() {
        open(1);
        // Episodes 1 and 3 give the start and the end that the grouped recording must cover.
        TvArea.Program first = tomorrowsEpisode(1);
        TvArea.Program last = tomorrowsEpisode(3);
        // Tomorrow's highlights page, chosen through the date menu.
        ListView list = highlights(1);

        // Finds the text view with the title, then its nearest clickable ancestor, which opens the
        // details.
        Tv.clickable(Tv.find(Tv.row(list, "Épisode 1"), "Épisode 1")).performClick();
        AlertDialog details = Tv.dialog();
        details.findViewById(R.id.record_button).performClick();
        // The record button opens a drop-down; this entry records the episode and the ones after
        // it.
        Tv.pickInPopup(R.id.record_multiple_episodes);

        AlertDialog options = Tv.dialog();
        Spinner channels = options.findViewById(R.id.pvr_dialog_channel);
        Spinner disks = options.findViewById(R.id.pvr_dialog_hard_drive);
        // The options dialog fills both spinners after loading from the box.
        Wait.until(() -> channels.getAdapter() != null && disks.getAdapter() != null);
        // The programme's own channel, the first one, is selected by default.
        assertEquals(0, channels.getSelectedItemPosition());
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Wait.until(() -> box.tv.records.size() == 1);
        TvArea.Record record = box.tv.records.get(0);
        assertEquals("Série du soir", record.name);
        assertEquals("Épisode 1 (et 2 épisodes suivants)", record.subname);
        // Start from episode 1 and end at episode 3's start plus its duration, so one recording
        // covers all three episodes.
        assertEquals(first.date, record.start);
        assertEquals(last.date + last.duration, record.end);
        assertEquals("uuid-webtv-1", record.channelUuid);
        // The box's default margins, shown in minutes
        assertEquals(120, record.marginBefore);
        // Stored in seconds: 120 s and 300 s are 2 and 5 minutes.
        assertEquals(300, record.marginAfter);
        // Saving closes the details dialog too.
        Wait.until(() -> !details.isShowing());
    }

    @Test
    public void remindsOfAProgrammeFiveMinutesBeforeItStarts() {
        open(1);
        // Episode 2 starts 45 minutes after 21:00, so it is still in the future.
        TvArea.Program episode = tomorrowsEpisode(2);
        Tv.clickable(Tv.find(Tv.row(highlights(1), "Épisode 2"), "Épisode 2")).performClick();
        Tv.dialog().findViewById(R.id.notify_button).performClick();
        // Waits for the dialog that follows the reminder request.
        Tv.dialog();

        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm fires 300000 ms (5 minutes) before the start in milliseconds; for a start of
        // 1000 s it would be 1000000 - 300000 = 700000 ms.
        assertEquals(episode.date * 1000L - 300000L, alarm.triggerAtTime);

        // The alarm goes off
        new NotificationReceiver().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
        // The receiver may post the notification after it returns, so the test waits for it.
        Wait.until(() -> shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size() == 1);
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Série du soir", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text ends with the channel's name.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("sur Chaîne Une"));
    }
}
