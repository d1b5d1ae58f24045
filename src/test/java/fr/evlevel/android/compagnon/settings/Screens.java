/*
 * Helpers that act on the settings screens the way a user would. They open a screen through the
 * dashboard's settings tile, set preferences through their change listeners, and answer or read
 * the dialog currently showing. Most helpers run the pending main-looper work after acting, so
 * that whatever the action posted has happened before the test looks.
 */
package fr.evlevel.android.compagnon.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.github.clans.fab.FloatingActionMenu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.MainEvlevelActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.tile.TileService;

/**
 * What a user does on the settings screens: type in a field, answer a dialog.
 */
final class Screens {
    /**
     * The dashboard's settings tile, then the named screen in its list: the intent it starts.
     */
    static Intent fromDashboard(int title) {
        // Set before the dashboard is built, so it opens without the wizard.
        Configuration.getInstance(RuntimeEnvironment.getApplication()).setWizardSeen(true);
        MainEvlevelActivity main = Robolectric.buildActivity(MainEvlevelActivity.class).setup().get();
        GridView tiles = main.findViewById(R.id.dashboard_tiles);
        // Every tile is scanned for the settings tile; clicking it opens a dialog that lists the
        // settings screens.
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            if (tiles.getAdapter().getItem(i) == TileService.Tile.SETTINGS) {
                tiles.performItemClick(null, i, i);
            }
        }
        ListView entries = dialog().getListView();
        // Entries are matched by their text against the title's string; when nothing matches, no
        // activity is started.
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (main.getString(title).equals(entries.getAdapter().getItem(i).toString())) {
                entries.performItemClick(null, i, i);
            }
        }
        // Only the started intent is returned, so each test builds the screen itself and keeps
        // control of its lifecycle.
        Intent started = shadowOf(main).getNextStartedActivity();
        if (started == null) {
            throw new AssertionError("No settings entry " + main.getString(title));
        }
        return started;
    }

    /**
     * Looks a preference up by the string resource holding its key. The return type is inferred at
     * the call site, so asking for the wrong type fails there with a ClassCastException.
     */
    static <T extends Preference> T pref(PreferenceFragmentCompat fragment, int key) {
        return fragment.findPreference(fragment.getString(key));
    }

    /**
     * Types a value in an edit field's dialog and confirms it.
     */
    static void type(EditTextPreference preference, String value) {
        // Runs the change listener as the preference's dialog would, and stores the value only
        // when the listener accepts it, so a value the screen refuses is not kept.
        if (preference.callChangeListener(value)) {
            preference.setText(value);
        }
    }

    /**
     * Picks a value in a list's dialog.
     */
    static void choose(ListPreference preference, String value) {
        // Same as type: the list's value changes only if the change listener returns true. This is
        // how a confirmation can hold the value back.
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T fragment(FragmentActivity activity) {
        // The fragment can be added after setup returns, so this waits for it and then idles the
        // main looper so that the fragment's pending work has run.
        Wait.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        shadowOf(Looper.getMainLooper()).idle();
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static AlertDialog dialog() {
        // Idling first lets a dialog that was just requested reach the screen.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null unless the latest dialog is an AppCompat alert dialog that is showing, so
        // callers can wait for one to appear.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static String message() {
        // Reads the message text of the dialog that is showing; it needs one to be showing.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void answer(int button) {
        dialog().getButton(button).performClick();
        // Idles after the click so that work posted by the answer, such as a request or the next
        // dialog, has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void ok() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Taps the floating button of a list screen.
     */
    static void tapFloatingButton(View screen) {
        try {
            // The menu's main button is a private field of the library's FloatingActionMenu, so it
            // is read by reflection from the view with id fab_menu.
            Field button = FloatingActionMenu.class.getDeclaredField("mMenuButton");
            button.setAccessible(true);
            ((View) button.get(screen.findViewById(R.id.fab_menu))).performClick();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first EditText in a view tree, or null when there is
     * none.
     */
    static EditText editText(View view) {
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
