/*
 * Exercises the parental control screens against a paired box, whose parental area each test fills
 * with the profiles, filters, rules and plannings it needs. openParentalScreen opens the list from
 * the parental tile and waits for a given number of rows; row taps and row menus then lead to the
 * next screen, which open() checks is the expected activity before building it. Tests act on the
 * widgets, confirm with the done menu item, and wait for the activity to finish, because saving
 * reaches the box asynchronously, before reading what the box stored. Results between activities
 * are handed over by hand with receiveResult.
 */
package fr.evlevel.android.compagnon.parental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.clans.fab.FloatingActionButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import fr.evlevel.android.Wait;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.lan.LanHostPickerActivity;
import fr.evlevel.android.compagnon.tile.TileService;
import fr.evlevel.android.fbxosapi.entity.LanHost;
import fr.evlevel.android.fbxosapi.entity.ParentalControlConfiguration;
import fr.evlevel.android.standin.Box;
import fr.evlevel.android.standin.ParentalArea;

/**
 * The parental screen and the screens it opens, against the box's profiles and filters.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentalControlTest {
    /**
     * A laptop the box sees on its LAN.
     */
    private static final String LAPTOP = "3C:22:FB:12:9A:7E";

    /**
     * Fresh for every test; its parental area is what the screens read and write.
     */
    private Box box;
    /**
     * Set each time the parental list is opened; tapRow and openPauses read the activities it
     * started, so it must be the latest list opened.
     */
    private ParentalControlActivity screen;

    @Before
    public void setUp() throws Exception {
        box = PairedBox.start();
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    /**
     * The parental screen, once its rows are shown.
     */
    private ListView openParentalScreen(int rows) {
        // PairedBox.openTile gives the intent behind the parental tile; open() asserts that it
        // targets ParentalControlActivity.
        screen = open(ParentalControlActivity.class, PairedBox.openTile(TileService.Tile.PARENTAL));
        ParentalControlActivity.ProfileListFragment fragment = (ParentalControlActivity.ProfileListFragment)
                screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Two waits: mItems is non-null once the box has answered, and the child count follows
        // only once the ListView has laid those rows out.
        Wait.until(() -> fragment.mItems != null);
        ListView list = fragment.getListView();
        Wait.until(() -> list.getChildCount() == rows);
        return list;
    }

    private static Intent tapRow(ListView list, int position, Activity activity) {
        // The tapped row's response is read back from the activity's shadow, so the result is null
        // if the tap started nothing.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> activity, Intent intent) {
        // Fails with a clear class mismatch if the intent targets another activity, instead of
        // building the wrong screen.
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /**
     * The floating button: its menu button is its last floating button.
     */
    private static void clickAdd(Activity activity) {
        ViewGroup fab = activity.findViewById(R.id.fab_menu);
        // Walks the children from last to first, so the first FloatingActionButton met is the last
        // one in the menu.
        for (int i = fab.getChildCount() - 1; i >= 0; i--) {
            if (fab.getChildAt(i) instanceof FloatingActionButton) {
                fab.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("No floating button");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsProfilesAndFilters() {
        ParentalArea.Profile profile = box.parental.addProfile("Julie");
        profile.macs.add(LAPTOP);
        // One profile holding the laptop plus one filter on the laptop gives two rows: the profile
        // first, then the filter.
        box.parental.addFilter("Portable", LAPTOP);

        ListView list = openParentalScreen(2);
        assertEquals("Julie", text(list.getChildAt(0), R.id.title));
        // The count of devices comes from the profile's MAC list, here one entry.
        assertEquals("1 appareil", text(list.getChildAt(0), R.id.machines));
        assertEquals("Portable", text(list.getChildAt(1), R.id.title));
        // A filter of one device shows that device's icon.
        ImageView icon = list.getChildAt(1).findViewById(R.id.icon);
        // getCreatedFromResId tells which drawable resource the icon was loaded from.
        assertEquals(R.drawable.lan_computer, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aScrolledRowShowsItsProfilesTemporaryMode() {
        // Twenty profiles are enough to make the list scroll, so the rows shown at the end are
        // reused views.
        for (int i = 0; i < 20; i++) {
            // The later half is blocked until switched back.
            ParentalArea.Profile profile = box.parental.addProfile("Profil " + i);
            profile.override = i >= 10;
            profile.overrideMode = i >= 10 ? "denied" : null;
        }
        screen = open(ParentalControlActivity.class, PairedBox.openTile(TileService.Tile.PARENTAL));
        ListView list = ((ParentalControlActivity.ProfileListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
        Wait.until(() -> list.getChildCount() > 0);
        // Scrolling by one row height twenty times reaches the end of the list; the last visible
        // position, 19, is the final profile.
        for (int i = 0; i < 20; i++) {
            list.scrollListBy(list.getChildAt(0).getHeight());
        }
        assertEquals(19, list.getLastVisiblePosition());
        // Only the later, overridden profiles are on screen now, so every visible row must show
        // the blocked description; a reused row that kept an earlier row's hidden description
        // would fail here, and the title names the failing row.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(text(list.getChildAt(i), R.id.title), View.VISIBLE, list.getChildAt(i).findViewById(R.id.description).getVisibility());
            assertEquals("Accès bloqué", text(list.getChildAt(i), R.id.description));
        }
    }

    /**
     * The first profile's pause rules, from its row menu on the parental screen.
     */
    private ProfilePausesActivity openPauses() {
        // Expects a single row, so the box must hold exactly one profile when this is called.
        ListView list = openParentalScreen(1);
        list.getChildAt(0).findViewById(R.id.button_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the planning item, as a tap on that menu entry
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_parental_planning));
        // Read from screen because the popup belongs to the parental list, which started the
        // pauses activity.
        return open(ProfilePausesActivity.class, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void createsAPauseRuleThenSwitchesItOff() {
        ParentalArea.Profile profile = box.parental.addProfile("Julie");
        ProfilePausesActivity pauses = openPauses();
        ProfilePausesFragment fragment = (ProfilePausesFragment) pauses.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Wait.until(() -> fragment.mItems != null);

        clickAdd(pauses);
        ProfilePauseConfigurationActivity configuration = open(ProfilePauseConfigurationActivity.class,
                shadowOf(pauses).getNextStartedActivityForResult().intent);
        // A new rule is offered the default name "Pause 1" before it is renamed.
        assertEquals("Pause 1", ((EditText) configuration.findViewById(R.id.name)).getText().toString());
        ((EditText) configuration.findViewById(R.id.name)).setText("Devoirs");
        ((LinearLayout) configuration.findViewById(R.id.days)).getChildAt(2).performClick();
        configuration.findViewById(R.id.start_time).performClick();
        // Each tap on a time field opens a new TimePickerDialog, so the latest dialog is fetched
        // again for the end time.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(17, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        configuration.findViewById(R.id.end_time).performClick();
        time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(19, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(configuration).clickMenuItem(R.id.action_done);
        Wait.until(configuration::isFinishing);

        ParentalArea.Rule rule = profile.rules.get(0);
        assertEquals("Devoirs", rule.name);
        assertTrue(rule.enabled);
        // Times are stored as seconds since midnight: 17h30 gives 17*3600 + 30*60 = 63000, and
        // 19h00 gives 68400.
        assertEquals(17 * 3600 + 30 * 60, rule.startTime);
        assertEquals(19 * 3600, rule.endTime);
        assertEquals("denied", rule.mode);
        // Eight flags: clicking the third day box set index 2 only, shown as "Mer" below; the
        // eighth flag is the one the holiday test adds a box for.
        assertEquals(Arrays.asList(false, false, true, false, false, false, false, false), rule.weekdays);

        // Back on the list, reloaded: the rule shows, and its switch turns it off.
        fragment.fetchPauses();
        ListView rules = (ListView) fragment.getListView();
        Wait.until(() -> rules.getChildCount() == 1);
        View row = rules.getChildAt(0);
        assertEquals("Devoirs", text(row, R.id.title));
        assertEquals("Mer", text(row, R.id.ruleDays));
        assertEquals("De 17h30 à 19h00", text(row, R.id.ruleTime));
        Switch ruleSwitch = row.findViewById(R.id.ruleSwitch);
        // Pressed and then clicked, as a finger would; the wait below needs the box's rule to end
        // up disabled.
        ruleSwitch.setPressed(true);
        ruleSwitch.performClick();
        Wait.until(() -> !profile.rules.get(0).enabled);
    }

    @Test
    public void aHolidayPeriodAddsTheHolidaysToTheRuleDays() {
        ParentalArea.Profile profile = box.parental.addProfile("Julie");
        ProfilePausesActivity pauses = openPauses();

        shadowOf(pauses).clickMenuItem(R.id.action_custom_periods);
        AlertDialog periods = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing position 1 in the period list stores the single range "holidays_a" on the
        // profile, as asserted below.
        periods.getListView().performItemClick(null, 1, 1);
        // Waits until the pauses activity itself knows of the holiday period, so the rule screen
        // opened next is built with it.
        Wait.until(pauses::hasHolidays);
        assertEquals(Collections.singletonList("holidays_a"), profile.cdayranges);

        clickAdd(pauses);
        ProfilePauseConfigurationActivity configuration = open(ProfilePauseConfigurationActivity.class,
                shadowOf(pauses).getNextStartedActivityForResult().intent);
        LinearLayout days = configuration.findViewById(R.id.days);
        // With a holiday period set, the day row gains an eighth box after the seven weekdays.
        assertEquals(8, days.getChildCount());
        assertEquals("Vacances", ((CheckBox) days.getChildAt(7)).getText().toString());
    }

    @Test
    public void addsADeviceToAProfile() {
        ParentalArea.Profile profile = box.parental.addProfile("Julie");
        ListView list = openParentalScreen(1);
        ConfigureParentalFilterActivity configure = open(ConfigureParentalFilterActivity.class, tapRow(list, 0, screen));
        ConfigureParentalFilterFragment fragment = configure.getFragment();

        fragment.mHeader.findViewById(R.id.machines_add_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(configure).getNextStartedActivityForResult();
        // The request code must match for the picker's result to be routed back to this request.
        assertEquals(1254, pick.requestCode);
        LanHostPickerActivity picker = open(LanHostPickerActivity.class, pick.intent);
        // The hosts on offer come from the intent that launched the picker; only the laptop is
        // chosen, by MAC address.
        ArrayList<LanHost> offered = pick.intent.getParcelableArrayListExtra(LanHostPickerActivity.EXTRA_HOSTS);
        ArrayList<LanHost> chosen = new ArrayList<>();
        for (LanHost host : offered) {
            if (host.getMacAddress().equals(LAPTOP)) {
                chosen.add(host);
            }
        }
        picker.onLanHostsSelected(chosen);
        // The picker's result code and data are handed back by hand, with the same intent the
        // request used.
        shadowOf(configure).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        ListView machines = (ListView) fragment.getListView();
        // The first child isn't a machine row; the added host appears as the second child, under
        // its host name.
        Wait.until(() -> machines.getChildCount() == 2);
        assertEquals("portable-julie", text(machines.getChildAt(1), R.id.name));
        shadowOf(configure).clickMenuItem(R.id.action_done);
        Wait.until(configure::isFinishing);
        assertEquals(Collections.singletonList(LAPTOP), profile.macs);

        // Reopening the list shows the saved device in the profile's count.
        assertEquals("1 appareil", text(openParentalScreen(1).getChildAt(0), R.id.machines));
    }

    @Test
    public void aTemporaryModeLastsItsDuration() {
        ParentalArea.Profile profile = box.parental.addProfile("Julie");
        ConfigureParentalFilterActivity configure = open(ConfigureParentalFilterActivity.class, tapRow(openParentalScreen(1), 0, screen));
        Spinner mode = configure.getFragment().mHeader.findViewById(R.id.mode_spinner);
        // Choosing the second mode opens a duration dialog; the wait covers its appearance.
        mode.setSelection(1);
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Blocked for an hour.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(configure).clickMenuItem(R.id.action_done);
        Wait.until(configure::isFinishing);

        assertTrue(profile.override);
        assertEquals("denied", profile.overrideMode);
        // nextChange is in Unix seconds and must be about now + 3600; the 60 s margin allows for
        // the test's own running time.
        assertTrue(Math.abs(profile.nextChange - (System.currentTimeMillis() / 1000 + 3600)) < 60);
        String description = text(openParentalScreen(1).getChildAt(0), R.id.description);
        // The description is passed as the message, so a failure shows what was actually
        // displayed.
        assertTrue(description, description.startsWith("Accès bloqué jusqu'à"));
    }

    /**
     * The planning screen of the box's only filter, loaded.
     */
    private ConfigureParentalFilterPlanningActivity openPlanning(Intent intent) {
        ConfigureParentalFilterPlanningActivity planning = open(ConfigureParentalFilterPlanningActivity.class, intent);
        PlanningConfigFragment fragment = (PlanningConfigFragment) planning.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The fragment loads the planning from the box asynchronously; callers may read it only
        // once it is non-null.
        Wait.until(() -> fragment.getPlanning() != null);
        return planning;
    }

    @Test
    public void editsAPeriodOfAFilterPlanning() throws Exception {
        ParentalArea.Filter filter = box.parental.addFilter("Portable", LAPTOP);
        // Tapping a filter row, rather than a profile row, opens its planning directly; the intent
        // is kept so the planning can be reopened at the end.
        Intent intent = tapRow(openParentalScreen(1), 0, screen);
        ConfigureParentalFilterPlanningActivity planning = openPlanning(intent);
        ListView periods = ((PlanningConfigFragment) planning.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
        // At least two rows are needed, because row 1 is tapped next.
        Wait.until(() -> periods.getChildCount() > 1);

        // Tuesday, 08:00 - 08:30 is denied.
        periods.performItemClick(periods.getChildAt(1), 1, 1);
        ShadowActivity.IntentForResult edit = shadowOf(planning).getNextStartedActivityForResult();
        // The request code must match for the period's result to reach the planning.
        assertEquals(4568, edit.requestCode);
        ConfigureParentalFilterPlanningPeriodActivity period = open(ConfigureParentalFilterPlanningPeriodActivity.class, edit.intent);
        assertEquals("Mardi", period.getTitle().toString());
        // Each day has 48 half-hour slots, so slot 16 is 08:00-08:30; index 48 + 16 below is that
        // slot on the second day, the one titled Mardi.
        period.mSlots.performItemClick(null, 16, 16);
        shadowOf(period).clickMenuItem(R.id.action_done);
        // The period's result is handed back by hand before the planning itself is saved.
        shadowOf(planning).receiveResult(edit.intent, shadowOf(period).getResultCode(), shadowOf(period).getResultIntent());
        shadowOf(planning).clickMenuItem(R.id.action_done);
        Wait.until(planning::isFinishing);

        assertEquals("denied", filter.planning.mapping[48 + 16]);
        // The next slot, 17, must read allowed, so the edit reached exactly the one slot.
        assertEquals("allowed", filter.planning.mapping[48 + 17]);
        PlanningConfigFragment reopened = (PlanningConfigFragment) openPlanning(intent).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Reopened from the box, the stored string comes back as the Mode enum.
        assertEquals(ParentalControlConfiguration.Mode.denied, reopened.getPlanning().mapping[48 + 16]);
    }

    @Test
    public void aSpecialPeriodAddsADayOfSlots() throws Exception {
        ParentalArea.Filter filter = box.parental.addFilter("Portable", LAPTOP);
        ConfigureParentalFilterPlanningActivity planning = openPlanning(tapRow(openParentalScreen(1), 0, screen));
        PlanningConfigFragment fragment = (PlanningConfigFragment) planning.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        shadowOf(planning).clickMenuItem(R.id.filter_planning);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // The choice at position 4, once confirmed, leads to the "public_holidays" range asserted
        // below.
        choices.getListView().performItemClick(null, 4, 4);
        choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Eight rows: the seven weekdays plus one day for the special period.
        Wait.until(() -> fragment.getListAdapter().getCount() == 8);
        shadowOf(planning).clickMenuItem(R.id.action_done);
        Wait.until(planning::isFinishing);

        assertEquals(Collections.singletonList("public_holidays"), filter.planning.cdayranges);
        // The planning grows to 8 × 48 = 384 slots; the added day starts at index 7 × 48 = 336,
        // must start allowed, and no slot may be left null.
        assertEquals(8 * 48, filter.planning.mapping.length);
        assertEquals("allowed", filter.planning.mapping[7 * 48]);
        assertFalse(Arrays.asList(filter.planning.mapping).contains(null));
    }
}
