package fr.evlevel.android.compagnon.settings;

import static fr.evlevel.android.compagnon.settings.Screens.pref;
import static fr.evlevel.android.compagnon.settings.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.compagnon.settings.portforwarding.PortForwardingActivity;
import fr.evlevel.android.compagnon.settings.portforwarding.PortForwardingConfigurationActivity;
import fr.evlevel.android.compagnon.settings.portforwarding.PortForwardingFragment;
import fr.evlevel.android.standin.Box;

/**
 * Port forwarding rules and the DMZ against the box's firewall.
 */
@RunWith(RobolectricTestRunner.class)
public class PortForwardingTest {
    /**
     * A new box for each test, from setUp and stopped in tearDown.
     */
    private Box box;
    /**
     * Set by open, so menu clicks and started intents are read from the current list screen.
     */
    private PortForwardingActivity activity;

    @Before
    public void setUp() throws Exception {
        box = PairedBox.start();
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    /**
     * Opens the list screen and waits until the fragment holds its rules, so each test starts from
     * a loaded screen.
     */
    private PortForwardingFragment open() {
        activity = Robolectric.buildActivity(PortForwardingActivity.class, Screens.fromDashboard(R.string.settings_port_forwarding_title)).setup().get();
        PortForwardingFragment fragment = Screens.fragment(activity);
        Wait.until(() -> fragment.mItems != null);
        return fragment;
    }

    @Test
    public void addsSharesDisablesAndDeletesARule() {
        PortForwardingFragment fragment = open();
        // The floating button starts the editor for a result; the test builds that editor itself
        // from the recorded intent.
        Screens.tapFloatingButton(fragment.getView());
        ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
        PortForwardingConfigurationActivity editor = Robolectric.buildActivity(PortForwardingConfigurationActivity.class, add.intent).setup().get();
        PortForwardingConfigurationActivity.PortForwardingConfigurationFragment form = Screens.fragment(editor);
        type(pref(form, R.string.pref_key_port_forwarding_comment), "Serveur web");
        type(pref(form, R.string.pref_key_port_forwarding_wan_port_start), "8080");
        type(pref(form, R.string.pref_key_port_forwarding_lan_ip), "192.168.1.20");
        type(pref(form, R.string.pref_key_port_forwarding_lan_port), "80");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        Wait.until(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The editor was built on its own, so its OK result is passed to the list screen by hand;
        // the wait below shows the new rule then appears in the fragment's items.
        shadowOf(activity).receiveResult(add.intent, Activity.RESULT_OK, null);
        Wait.until(() -> fragment.mItems.size() == 1);

        ListView list = fragment.getListView();
        // One rule gives two children, so the rule's row is the child at index 1, after a leading
        // view.
        Wait.until(() -> list.getChildCount() == 2);
        View row = list.getChildAt(1);
        assertEquals("Serveur web", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The port line shows the WAN port, an arrow, then the LAN port.
        assertEquals("Port 8080 → 80", ((TextView) row.findViewById(R.id.port)).getText().toString());
        assertEquals("192.168.1.20", ((TextView) row.findViewById(R.id.ip)).getText().toString());

        // Clearing earlier started intents makes the next one the share chooser.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("• tcp: 0.0.0.0:8080 -> 192.168.1.20:80 (Serveur web)\n",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        ((Switch) row.findViewById(R.id.switch_)).performClick();
        // Turning the switch off must update both the box's rule and the fragment's copy of it.
        Wait.until(() -> !box.settings.redirs.get(0).enabled && !fragment.mItems.get(0).enabled);

        Wait.until(() -> list.getChildCount() == 2);
        // The row is looked up again after the toggle instead of reusing the earlier view.
        list.getChildAt(1).findViewById(R.id.more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.delete));
        // Deletion asks for confirmation, and after OK the rule leaves both the box and the
        // screen.
        Screens.ok();
        Wait.until(() -> box.settings.redirs.isEmpty() && fragment.mItems.isEmpty());
    }

    @Test
    public void setsTheDmzThenTurnsItOff() {
        PortForwardingFragment fragment = open();
        // The header holds the DMZ switch, the address field and the validate button.
        View header = fragment.mHeaderView;
        Switch dmz = header.findViewById(R.id.switch_);
        assertFalse(dmz.isChecked());
        // With no DMZ set yet, the switch starts off and cannot be turned.
        assertFalse(dmz.isEnabled());

        ((EditText) header.findViewById(R.id.ip_field)).setText("192.168.1.30");
        // Typing an address makes the validate button appear.
        assertEquals(View.VISIBLE, header.findViewById(R.id.validate).getVisibility());
        header.findViewById(R.id.validate).performClick();
        // Validating turns the DMZ on with the typed address; afterwards the button is hidden
        // again.
        Wait.until(() -> box.settings.dmz.get("enabled").getAsBoolean() && dmz.isChecked());
        assertEquals("192.168.1.30", box.settings.dmz.get("ip").getAsString());
        assertEquals(View.GONE, header.findViewById(R.id.validate).getVisibility());

        // Tapping the switch turns the DMZ off on the box and unchecks the switch.
        dmz.performClick();
        Wait.until(() -> !box.settings.dmz.get("enabled").getAsBoolean() && !dmz.isChecked());
        // Back on for the address shown.
        Wait.until(() -> !fragment.mDMZConfiguration.enabled);
        assertTrue(dmz.isEnabled());
        dmz.performClick();
        Wait.until(() -> box.settings.dmz.get("enabled").getAsBoolean() && dmz.isChecked());
    }

    @Test
    public void typingOrTurningBeforeTheDmzLoads() {
        Intent intent = Screens.fromDashboard(R.string.settings_port_forwarding_title);
        ActivityController<PortForwardingActivity> controller;
        PortForwardingFragment fragment;
        // The box answers once this block lets it go.
        synchronized (box) {
            controller = Robolectric.buildActivity(PortForwardingActivity.class, intent).setup();
            fragment = Screens.fragment(controller.get());
            ((EditText) fragment.mHeaderView.findViewById(R.id.ip_field)).setText("192.168.1.30");
            assertEquals(View.VISIBLE, fragment.mHeaderView.findViewById(R.id.validate).getVisibility());
            controller.recreate();
        }
        // The first fragment must still take the late DMZ answer, and the recreated activity's own
        // fragment, fetched again, must load its rules.
        Wait.until(() -> fragment.mDMZConfiguration != null);
        Wait.until(() -> Screens.<PortForwardingFragment>fragment(controller.get()).mItems != null);
    }
}
