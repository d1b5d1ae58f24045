/*
 * Exercises the LAN hosts screens against the box's LanArea. The tests cover the two-page browser
 * with its row order, row menus, rename and removal, and a host's details page with a clipboard
 * copy and rename. They also cover the picker, which returns the selected hosts to its caller.
 * Each test builds the activities with Robolectric, waits for fragments and rows through
 * Wait.until and main looper idles, then compares the rows on screen with what the box stores. The
 * w360dp-h800dp qualifier fixes the screen size, which matters because row checks count laid-out
 * children. Each test starts a fresh box and stops it afterwards.
 */
package fr.evlevel.android.compagnon.lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.fbxosapi.entity.LanHost;
import fr.evlevel.android.standin.Box;
import fr.evlevel.android.standin.LanArea;

/**
 * The LAN hosts browser, a host's details and the host picker, against the box's hosts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class LanHostsTest {
    /**
     * Identifier of the laptop host in the box's "pub" hosts. It is used to read back the stored
     * record after a rename.
     */
    private static final String LAPTOP = "ether-3c:22:fb:12:9a:7e";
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
    public void browsesBothTabsRenamesAndRemovesOnlyAnInactiveHost() throws Exception {
        LanHostsActivity activity = Robolectric.buildActivity(LanHostsActivity.class).setup().get();
        // Page 0 lists the "pub" hosts; the second page, checked at the end, lists the others.
        AbsListView pub = page(activity, 0).getListView();
        // Active hosts first, named ones before the unnamed, then by name.
        Wait.until(() -> pub.getChildCount() == 4);
        assertEquals(Arrays.asList("NAS-Salon", "portable-julie", "Appareil sans nom", "Imprimante-bureau"), names(pub));

        // Row 1's menu hides Remove, while the menu of row 3 shows it.
        PopupMenu laptop = rowMenu(pub, 1);
        assertFalse(laptop.getMenu().findItem(R.id.action_lanhosts_remove).isVisible());
        choose(laptop, R.id.action_lanhosts_rename);
        rename("Julie");
        // The list refreshes once the box has replied. The box's primary_name must also hold the
        // new name.
        Wait.until(() -> names(pub).contains("Julie"));
        assertEquals("Julie", box.lan.host("pub", LAPTOP).get("primary_name").getAsString());

        PopupMenu printer = rowMenu(pub, 3);
        assertTrue(printer.getMenu().findItem(R.id.action_lanhosts_remove).isVisible());
        choose(printer, R.id.action_lanhosts_remove);
        // Confirming the dialog removes the host, leaving three rows on screen and three hosts in
        // the box's "pub" list.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> pub.getChildCount() == 3);
        assertEquals(3, box.lan.hosts.get("pub").size());

        AbsListView guests = page(activity, 1).getListView();
        Wait.until(() -> guests.getChildCount() == 2);
        assertEquals(Arrays.asList("Tablette-invite", "Telephone-Marc"), names(guests));
    }

    @Test
    public void listsTwoHostsWithoutAName() {
        // The host is created with an empty name, then primary_name is removed from the record.
        // This covers a host whose record has no name field at all.
        JsonObject nameless = LanArea.host("pub", "02:6B:11:40:7C:01", "", "other", "", true, "192.168.1.58", System.currentTimeMillis() / 1000);
        nameless.remove("primary_name");
        box.lan.hosts.get("pub").add(nameless);
        LanHostsActivity activity = Robolectric.buildActivity(LanHostsActivity.class).setup().get();
        AbsListView pub = page(activity, 0).getListView();
        Wait.until(() -> pub.getChildCount() == 5);
        // Both nameless hosts are listed, each under the same default label.
        assertEquals(Arrays.asList("NAS-Salon", "portable-julie", "Appareil sans nom", "Appareil sans nom", "Imprimante-bureau"), names(pub));
    }

    @Test
    public void showsAHostsDetailsAndRenamesIt() throws Exception {
        LanHostsActivity hosts = Robolectric.buildActivity(LanHostsActivity.class).setup().get();
        AbsListView pub = page(hosts, 0).getListView();
        Wait.until(() -> pub.getChildCount() == 4);
        // Tapping a row starts the details activity, whose intent is then built into a new
        // activity.
        pub.performItemClick(pub.getChildAt(1), 1, pub.getItemIdAtPosition(1));
        Intent intent = shadowOf(hosts).getNextStartedActivity();
        LanHostDetailsActivity activity = Robolectric.buildActivity(LanHostDetailsActivity.class, intent).setup().get();
        LanHostDetailsFragment details = fragment(activity);

        assertEquals("portable-julie", pref(details, R.string.pref_key_lan_host_name).getTitle().toString());
        assertEquals("Orbe", pref(details, R.string.pref_key_lan_host_vendor).getSummary().toString());
        assertEquals("Ordinateur portable", pref(details, R.string.pref_key_lan_host_type).getSummary().toString());
        PreferenceCategory names = pref(details, R.string.pref_key_lan_host_category_names);
        assertEquals("mDNS", names.getPreference(1).getTitle().toString());
        assertEquals("Portable de Julie", names.getPreference(1).getSummary().toString());
        PreferenceCategory addresses = pref(details, R.string.pref_key_lan_host_category_connectivity);
        // The connectivity category holds two entries for this host.
        assertEquals(2, addresses.getPreferenceCount());
        // Clicking the MAC preference puts the address on the clipboard in upper case.
        pref(details, R.string.pref_key_lan_host_mac).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("3C:22:FB:12:9A:7E", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Menu menu = shadowOf(activity).getOptionsMenu();
        // The details page's options menu also hides Remove for this host.
        assertFalse(menu.findItem(R.id.action_lanhosts_remove).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_lanhosts_rename);
        rename("Julie");
        Wait.until(() -> "Julie".equals(pref(details, R.string.pref_key_lan_host_name).getTitle().toString()));
        assertEquals("Julie", box.lan.host("pub", LAPTOP).get("primary_name").getAsString());
    }

    @Test
    public void picksSeveralHostsForTheCaller() {
        // An explicit intent with no extras opens the picker.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LanHostPickerActivity.class);
        LanHostPickerActivity activity = Robolectric.buildActivity(LanHostPickerActivity.class, intent).setup().get();
        LanHostListFragment picker = fragment(activity);
        AbsListView list = picker.getListView();
        // The picker's message comes first.
        Wait.until(() -> list.getChildCount() == 5);
        // Because the message sits at position 0, positions 1 and 4 are the first and last hosts.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        list.performItemClick(list.getChildAt(4), 4, list.getItemIdAtPosition(4));

        // The selection's action mode is read from AbsListView's private mChoiceActionMode field
        // through reflection.
        ActionMode selection = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // The title counts the checked hosts, here 2.
        assertEquals("2 appareils", selection.getTitle().toString());
        // Validating must set RESULT_OK with the two picked hosts in the result and finish the
        // activity.
        selection.getMenu().performIdentifierAction(R.id.validate, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<LanHost> picked = shadowOf(activity).getResultIntent().getParcelableArrayListExtra(LanHostPickerActivity.EXTRA_HOSTS);
        assertEquals("NAS-Salon", picked.get(0).primaryName);
        assertEquals("Imprimante-bureau", picked.get(1).primaryName);
        assertTrue(activity.isFinishing());
    }

    /**
     * Switches the pager first so the page's fragment gets created, then waits until the hosts
     * fragment returns it.
     */
    private static LanHostListFragment page(LanHostsActivity activity, int position) {
        LanHostsFragment hosts = fragment(activity);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        Wait.until(() -> hosts.getFragment(position) != null);
        return (LanHostListFragment) hosts.getFragment(position);
    }

    @SuppressWarnings("unchecked")
    private static <T> T fragment(FragmentActivity activity) {
        // Waits for the container's fragment, then idles the main looper so the work it posted
        // runs before the caller inspects it.
        Wait.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        shadowOf(Looper.getMainLooper()).idle();
        // The cast is unchecked, so a wrong T only fails at the caller's assignment.
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static <T extends Preference> T pref(LanHostDetailsFragment fragment, int key) {
        // Looks up a preference by the string behind a key resource. T is inferred at the call
        // site.
        return fragment.findPreference(fragment.getString(key));
    }

    /**
     * Reads the text of each laid-out row's name view, so it sees only rows on screen.
     * Screens.names, by contrast, reads the adapter.
     */
    private static List<String> names(AbsListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static PopupMenu rowMenu(AbsListView list, int position) {
        // Taps the menu button of the child at that index and returns the popup it opened.
        list.getChildAt(position).findViewById(R.id.button_menu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void choose(PopupMenu popup, int item) {
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        // Idles so that the dialog or request the item triggers is ready before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // Idles once, without moving the clock, so the dialog must already be posted. A latest
        // dialog that is not an AlertDialog fails the cast.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    /**
     * Types a name in the rename dialog and confirms it.
     */
    private static void rename(String name) {
        AlertDialog dialog = dialog();
        editText(dialog.getWindow().getDecorView()).setText(name);
        // Unlike Screens.answer, this does not wait for the dialog to close; callers wait on the
        // visible result instead.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search for the first EditText, checking the view itself first. Returns null when
     * the tree has none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
