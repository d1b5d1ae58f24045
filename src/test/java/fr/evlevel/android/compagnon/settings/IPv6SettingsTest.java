package fr.evlevel.android.compagnon.settings;

import static fr.evlevel.android.compagnon.settings.Screens.pref;
import static fr.evlevel.android.compagnon.settings.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.SwitchPreference;

import com.google.gson.JsonObject;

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
 * The IPv6 and DHCPv6 tabs against the box's configurations.
 */
@RunWith(RobolectricTestRunner.class)
public class IPv6SettingsTest {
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
    public void editsBothTabsAndCopiesTheLinkLocalAddress() {
        IPv6SettingActivity activity = Robolectric.buildActivity(IPv6SettingActivity.class, Screens.fromDashboard(R.string.settings_ipv6_title)).setup().get();
        // The activity keeps one fragment per tab in mFragments. Both must exist, and the IPv6 tab
        // must have built the preference for the delegated prefix, before anything is touched;
        // that preference is keyed by the prefix string itself.
        Wait.until(() -> activity.mFragments.get(0) != null && activity.mFragments.get(1) != null
                && ((IPv6SettingActivity.IPv6ConfigurationFragment) activity.mFragments.get(0)).findPreference("2a01:e0a:1c3:5e0::/64") != null);
        IPv6SettingActivity.IPv6ConfigurationFragment ipv6 = (IPv6SettingActivity.IPv6ConfigurationFragment) activity.mFragments.get(0);
        IPv6SettingActivity.DHCPv6ConfigurationFragment dhcpv6 = (IPv6SettingActivity.DHCPv6ConfigurationFragment) activity.mFragments.get(1);

        // The click copies the link-local address onto the system clipboard, where it is read back
        // as the first item of the primary clip.
        pref(ipv6, R.string.pref_key_ipv6_local_ip).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("fe80::224:d4ff:fea5:1b2c", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ((CheckBoxPreference) pref(ipv6, R.string.pref_key_ipv6_firewall)).performClick();
        // Typing into the prefix's preference sets that delegation's next hop, which after saving
        // is the next_hop of the box's first delegation.
        type(ipv6.findPreference("2a01:e0a:1c3:5e0::/64"), "fe80::1");
        ((SwitchPreference) pref(dhcpv6, R.string.pref_key_dhcpv6_enable)).performClick();
        ((CheckBoxPreference) pref(dhcpv6, R.string.pref_key_dhcpv6_custom_dns)).performClick();
        // Checked after ticking custom DNS, so that the primary and secondary servers typed next
        // land in enabled fields.
        assertTrue(pref(dhcpv6, R.string.pref_key_dhcpv6_dns_primary).isEnabled());
        type(pref(dhcpv6, R.string.pref_key_dhcpv6_dns_primary), "2001:db8::53");
        type(pref(dhcpv6, R.string.pref_key_dhcpv6_dns_secondary), "2001:db8::54");

        // Saving sends both configurations and finishes the activity, so waiting on isFinishing
        // means the box holds them before the assertions run.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        Wait.until(activity::isFinishing);
        assertTrue(box.settings.ipv6.get("ipv6_firewall").getAsBoolean());
        JsonObject delegation = box.settings.ipv6.getAsJsonArray("delegations").get(0).getAsJsonObject();
        assertEquals("fe80::1", delegation.get("next_hop").getAsString());
        // The single click on the switch leaves DHCPv6 off on the box.
        assertFalse(box.settings.dhcpv6.get("enabled").getAsBoolean());
        assertTrue(box.settings.dhcpv6.get("use_custom_dns").getAsBoolean());
        // Both typed servers are sent as one JSON array, with the primary first and the secondary
        // second.
        assertEquals("[\"2001:db8::53\",\"2001:db8::54\"]", box.settings.dhcpv6.get("dns").toString());

        IPv6SettingActivity again = Robolectric.buildActivity(IPv6SettingActivity.class, Screens.fromDashboard(R.string.settings_ipv6_title)).setup().get();
        Wait.until(() -> again.mFragments.get(0) != null
                && ((IPv6SettingActivity.IPv6ConfigurationFragment) again.mFragments.get(0)).findPreference("2a01:e0a:1c3:5e0::/64") != null);
        EditTextPreference hop = ((IPv6SettingActivity.IPv6ConfigurationFragment) again.mFragments.get(0)).findPreference("2a01:e0a:1c3:5e0::/64");
        // The summary shows the stored hop behind the label "Prochain saut : ".
        assertEquals("Prochain saut : fe80::1", hop.getSummary().toString());
    }
}
