package fr.evlevel.android.compagnon.settings;

import static fr.evlevel.android.compagnon.settings.Screens.pref;
import static fr.evlevel.android.compagnon.settings.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;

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
 * The LAN settings against the box's LAN configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class LanSettingsTest {
    /**
     * A new box for each test, from setUp and stopped in tearDown.
     */
    private Box box;

    @Before
    public void setUp() throws Exception {
        box = PairedBox.start();
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    @Test
    public void renamesTheBoxAndSwitchesToBridgeAfterAsking() {
        LanSettingActivity activity = Robolectric.buildActivity(LanSettingActivity.class, Screens.fromDashboard(R.string.settings_lan_title)).setup().get();
        LanSettingActivity.LanSettingsFragment fragment = Screens.fragment(activity);
        ListPreference mode = pref(fragment, R.string.pref_key_lan_mode);
        EditTextPreference name = pref(fragment, R.string.pref_key_lan_name);
        // The starting summaries are the box's initial configuration, with router mode labelled
        // "Routeur".
        assertEquals("Routeur", mode.getSummary().toString());
        assertEquals("192.168.1.254", pref(fragment, R.string.pref_key_lan_ip).getSummary().toString());
        assertEquals("Evlevel Server", name.getSummary().toString());

        // type runs the change listener and then stores the text, so the summary follows the typed
        // name straight away, without a dialog.
        type(name, "Maison");
        assertEquals("Maison", name.getSummary().toString());
        // Choosing bridge goes through the change listener, which shows a confirmation before the
        // value is kept.
        Screens.choose(mode, "bridge");
        // Bridge mode asks first.
        assertNotNull(Screens.dialog());
        // Confirming keeps bridge as the pending mode; nothing reaches the box until the save.
        Screens.ok();
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        Wait.until(activity::isFinishing);
        assertEquals("Maison", box.settings.lan.get("name").getAsString());
        // The box stores the list value "bridge", while the screen shows its label "Bridge" when
        // reopened below.
        assertEquals("bridge", box.settings.lan.get("mode").getAsString());

        // A new activity reads the configuration back from the box.
        activity = Robolectric.buildActivity(LanSettingActivity.class, Screens.fromDashboard(R.string.settings_lan_title)).setup().get();
        fragment = Screens.fragment(activity);
        assertEquals("Bridge", pref(fragment, R.string.pref_key_lan_mode).getSummary().toString());
        assertEquals("Maison", pref(fragment, R.string.pref_key_lan_name).getSummary().toString());
    }

    @Test
    public void answeringNoToBridgeKeepsTheOtherEdits() {
        LanSettingActivity activity = Robolectric.buildActivity(LanSettingActivity.class, Screens.fromDashboard(R.string.settings_lan_title)).setup().get();
        LanSettingActivity.LanSettingsFragment fragment = Screens.fragment(activity);
        ListPreference mode = pref(fragment, R.string.pref_key_lan_mode);
        type(pref(fragment, R.string.pref_key_lan_name), "Maison");
        Screens.choose(mode, "bridge");
        // Declining the confirmation leaves the mode at router, and the name typed earlier is
        // still pending.
        Screens.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Routeur", mode.getSummary().toString());
        assertEquals("Maison", pref(fragment, R.string.pref_key_lan_name).getSummary().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_save);
        Wait.until(activity::isFinishing);
        assertEquals("Maison", box.settings.lan.get("name").getAsString());
        // The save still sends the new name, with the mode left at "router".
        assertEquals("router", box.settings.lan.get("mode").getAsString());
    }
}
