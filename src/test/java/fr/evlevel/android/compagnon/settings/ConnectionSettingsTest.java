/*
 * Opens the connection settings screen from the dashboard against a paired box that reports LTE,
 * edits preferences, and checks what reaches the box's connection and LTE settings. open() builds
 * a new activity each time and keeps it in the field, so back presses, menu clicks and finishing
 * checks act on the latest screen. Saving happens either through the save menu item or by
 * confirming the dialog shown when leaving with changes. Tests wait for the activity to finish
 * before reading the box, and a refused save is shown by the activity staying open with the box
 * unchanged.
 */
package fr.evlevel.android.compagnon.settings;

import static fr.evlevel.android.compagnon.settings.Screens.pref;
import static fr.evlevel.android.compagnon.settings.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.standin.Box;

/**
 * The internet connection settings against the box's connection and LTE configurations.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSettingsTest {
    private Box box;
    /**
     * Replaced on every open(), so it always refers to the screen the current assertions act on.
     */
    private ConnectionSettingActivity activity;

    @Before
    public void setUp() throws Exception {
        box = PairedBox.start();
        // Set before any screen opens, so the LTE preference is shown; the first test asserts it
        // is visible.
        box.hasLte = true;
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    private ConnectionSettingActivity.ConnectionConfigurationFragment open() {
        activity = Robolectric.buildActivity(ConnectionSettingActivity.class, Screens.fromDashboard(R.string.settings_connection_title)).setup().get();
        return Screens.fragment(activity);
    }

    @Test
    public void savesWhatChangedAndAsksBeforeLeaving() {
        ConnectionSettingActivity.ConnectionConfigurationFragment fragment = open();
        CheckBoxPreference lte = pref(fragment, R.string.pref_key_lte);
        CheckBoxPreference wol = pref(fragment, R.string.pref_wol);
        EditTextPreference port = pref(fragment, R.string.pref_remote_port);
        assertTrue(lte.isVisible());
        assertFalse(lte.isChecked());
        assertTrue(((CheckBoxPreference) pref(fragment, R.string.pref_ping)).isChecked());
        // The box starts with port 30080, which the port preference shows as its summary.
        assertEquals("30080", port.getSummary().toString());
        assertEquals("Ports utilisables : de 16384 à 32767", pref(fragment, R.string.pref_remote_port_range).getSummary().toString());

        lte.performClick();
        wol.performClick();
        type(port, "31000");
        // Leaving with changes asks first; OK saves them.
        activity.onBackPressed();
        Screens.ok();
        Wait.until(activity::isFinishing);
        // The three edits land in two places on the box: WoL and the port in its connection
        // settings, LTE under settings.lte.
        assertTrue(box.connection.get("wol").getAsBoolean());
        assertEquals(31000, box.connection.get("remote_access_port").getAsInt());
        assertTrue(box.settings.lte.get("enabled").getAsBoolean());

        // Reopening reads everything back from the box, proving the values were saved rather than
        // just kept on screen.
        fragment = open();
        assertTrue(((CheckBoxPreference) pref(fragment, R.string.pref_key_lte)).isChecked());
        assertTrue(((CheckBoxPreference) pref(fragment, R.string.pref_wol)).isChecked());
        assertEquals("31000", ((EditTextPreference) pref(fragment, R.string.pref_remote_port)).getText());
    }

    @Test
    public void opensAndSavesWhenTheBoxHasNoRemotePort() {
        // With the port missing from the box, the screen must still open and save a newly typed
        // value.
        box.connection.remove("remote_access_port");
        ConnectionSettingActivity.ConnectionConfigurationFragment fragment = open();
        type(pref(fragment, R.string.pref_remote_port), "31000");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        Wait.until(activity::isFinishing);
        assertEquals(31000, box.connection.get("remote_access_port").getAsInt());
    }

    @Test
    public void aPortOutOfRangeIsWarnedOfAndRefused() {
        ConnectionSettingActivity.ConnectionConfigurationFragment fragment = open();
        EditTextPreference port = pref(fragment, R.string.pref_remote_port);
        // 8080 is below 16384, the bottom of the usable range, so the summary flags it as out of
        // range.
        type(port, "8080");
        assertEquals("8080 (hors de la plage de ports utilisables)", port.getSummary().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_save);
        Wait.until(() -> Screens.dialog() != null);
        assertEquals(activity.getString(R.string.connection_configuration_error_remote_port_changed),
                Screens.message());
        // The save is refused: the activity stays open and the box keeps its original 30080.
        assertFalse(activity.isFinishing());
        assertEquals(30080, box.connection.get("remote_access_port").getAsInt());
    }
}
