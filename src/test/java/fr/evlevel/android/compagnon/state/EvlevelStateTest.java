/*
 * Drives the box's state screen under Robolectric against a box started fresh for each test.
 * open() builds the activity and waits for its tab fragment, and page() moves the ViewPager and
 * waits for that page's fragment, so open() must run before page(). pref() and summary() read a
 * page's preferences by resource key. dialog() and answer() run the main looper so that dialogs
 * and their listeners act. until() moves the looper clock forward while it polls, which lets the
 * screen's timed refresh carry the box's changes back to the preferences.
 */
package fr.evlevel.android.compagnon.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.fbxosapi.requestdata.RrdData;
import fr.evlevel.android.standin.Box;

/**
 * The box's state screen, against the box's connection, Wi-Fi, LTE and logs.
 */
@RunWith(RobolectricTestRunner.class)
public class EvlevelStateTest {
    /**
     * Started in setUp and stopped in tearDown; a test sets its flags and status before open() so
     * that the screen's first read sees them.
     */
    private Box box;
    private EvlevelStateActivity activity;
    /**
     * Set by open(); page() reads both this field and the activity, so neither works before
     * open().
     */
    private EvlevelStateActivity.EvlevelStateTabFragment tabs;

    @Before
    public void setUp() throws Exception {
        box = PairedBox.start();
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    private void open() {
        // setup() takes the activity through create, start and resume, which starts the fragment
        // transaction that fills the container.
        activity = Robolectric.buildActivity(EvlevelStateActivity.class).setup().get();
        Wait.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        // The container's fragment is the tab host; its getFragment(position) gives a page once
        // the pager has created it.
        tabs = (EvlevelStateActivity.EvlevelStateTabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The tabs are laid out with their first page.
        Wait.until(() -> tabs.getFragment(0) != null);
    }

    /**
     * The cast is unchecked: the caller's variable type picks the fragment class, and a wrong
     * position fails with a ClassCastException at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T page(int position) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        // The pager may create the selected page's fragment after setCurrentItem returns, so the
        // test waits for it.
        Wait.until(() -> tabs.getFragment(position) != null);
        return (T) tabs.getFragment(position);
    }

    /**
     * Preference keys are string resources, so the id becomes its string before the lookup; a key
     * the page lacks gives null, and summary() then throws.
     */
    private static <T extends Preference> T pref(PreferenceFragmentCompat fragment, int key) {
        return fragment.findPreference(fragment.getString(key));
    }

    /**
     * Gives null for a preference with no summary yet, so the literal-first equals checks in
     * until() simply keep waiting.
     */
    private static String summary(PreferenceFragmentCompat fragment, int key) {
        CharSequence summary = pref(fragment, key).getSummary();
        return summary != null ? summary.toString() : null;
    }

    private static AlertDialog dialog() {
        // Runs pending main-thread work so that the dialog a click posted exists before the latest
        // dialog is read; the cast fails if that dialog is not an AlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    /**
     * button is one of the DialogInterface.BUTTON_* constants; idling after the click lets the
     * work that the listener posts run.
     */
    private static void answer(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the screen to show something; time passes, and the screen refreshes the page
     * shown every 2 s.
     */
    private static void until(BooleanSupplier condition) {
        // Each poll moves the main looper 200 ms ahead, so ten polls span one 2 s refresh of the
        // page on screen (2000 / 200 = 10).
        Wait.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }

    @Test
    public void showsTheConnectionAndTurnsWifiOffAfterAsking() {
        open();
        EvlevelStateServerFragment server = page(0);
        // Waits on the server page before the connection page is selected.
        until(() -> "4.7.3".equals(summary(server, R.string.pref_state_server_firmware)));

        EvlevelStateConnectionFragment connection = page(1);
        until(() -> "82.64.12.34".equals(summary(connection, R.string.pref_state_ipv4)));
        assertEquals("UP", summary(connection, R.string.pref_state_connection));
        assertEquals("Fibre (FTTH)", summary(connection, R.string.pref_state_connection_type));
        SwitchPreference wifi = pref(connection, R.string.pref_state_wifi_activated);
        // The switch is checked only once the box's Wi-Fi state has been read.
        until(wifi::isChecked);
        assertTrue(pref(connection, R.string.pref_wifi_state_qrcode).isVisible());

        // The click opens a confirmation dialog and changes nothing yet; its message is matched
        // only by its start.
        wifi.performClick();
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().startsWith("Les appareils connectés en Wi-Fi"));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The box's flag changes only once the positive answer has sent the request; the QR code
        // preference hides only after a later refresh reads that state.
        Wait.until(() -> !box.state.wifiEnabled);
        until(() -> !pref(connection, R.string.pref_wifi_state_qrcode).isVisible());
        assertFalse(wifi.isChecked());
    }

    @Test
    public void cancellingTheWifiConfirmationLeavesWifiOn() {
        open();
        EvlevelStateConnectionFragment connection = page(1);
        SwitchPreference wifi = pref(connection, R.string.pref_state_wifi_activated);
        until(wifi::isChecked);

        wifi.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Right after the negative answer the switch is still checked.
        assertTrue(wifi.isChecked());
        // Nothing was sent: the next refresh shows Wi-Fi still on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Checked and enabled together means the refresh shows Wi-Fi on and the switch usable
        // again.
        until(() -> wifi.isChecked() && wifi.isEnabled());
        assertTrue(box.state.wifiEnabled);
    }

    @Test
    public void rebootsThePowerlineAdaptersAfterAsking() {
        open();
        EvlevelStateConnectionFragment connection = page(1);
        pref(connection, R.string.pref_key_reboot_freeplugs).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Two resets must reach the box before the toast is checked.
        Wait.until(() -> box.settings.freeplugResets.size() == 2);
        until(() -> "Les boîtiers CPL redémarrent".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theRatesOpenTheirHistory() {
        open();
        EvlevelStateConnectionFragment connection = page(1);
        // The IPv4 summary shows the connection data is loaded before the rate preference is
        // tapped.
        until(() -> summary(connection, R.string.pref_state_ipv4) != null);
        pref(connection, R.string.pref_state_rate).performClick();

        // The tap starts the chart screen with the network database in its rrdDb extra; the same
        // intent builds the chart activity below.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RrdData.Db.net, intent.getSerializableExtra("rrdDb"));
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, intent).setup().get();
        // An hour of samples, one a minute, and those of the status reads.
        until(() -> chart.mChartView.mPoints.size() >= 61);
        // A maximum above zero shows the samples carry real rates.
        assertTrue(chart.mChartView.getMaxRate() > 0);
    }

    @Test
    public void showsTheLteAndDslTabsOfABoxThatHasThem() {
        // Both are set before open() so the first status read adds the LTE and line tabs.
        box.hasLte = true;
        box.state.status.addProperty("media", "xdsl");
        open();
        // Server, connection, LTE, line, modules, logs.
        until(() -> tabs.mTabs.size() == 6);
        // With the two extra tabs, LTE sits at position 2 and the line page at 3.
        EvlevelStateLteFragment lte = page(2);
        until(() -> "Désactivée".equals(summary(lte, R.string.pref_state_lte_state)));

        EvlevelStateInternetFragment line = page(3);
        until(() -> "showtime".equals(summary(line, R.string.pref_state_xdsl_status)));
        // On an xDSL link the fibre category preference is hidden.
        assertFalse(pref(line, R.string.pref_state_ftth_category).isVisible());
    }

    @Test
    public void deletesTheConnectionLogs() {
        open();
        // With this box's tabs, the connection logs page is at position 4.
        ConnectionLogsFragment logs = page(4);
        AbsListView list = logs.getListView();
        // The box holds three log entries; the first row shows the first of them.
        until(() -> list.getChildCount() == 3);
        assertEquals("Connexion : établie", ((TextView) list.getChildAt(0).findViewById(R.id.connection_log_text)).getText().toString());

        // The delete action is shown only while this page is current.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_state_logs_delete).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_state_logs_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Both the box's log list and the shown rows must reach zero.
        until(() -> box.state.logs.size() == 0 && list.getChildCount() == 0);
    }
}
