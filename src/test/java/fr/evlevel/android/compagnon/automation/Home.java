package fr.evlevel.android.compagnon.automation;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.standin.Box;
import fr.evlevel.android.standin.HomeArea;

/**
 * Steps shared by the home automation tests.
 */
final class Home {
    static HomeArea.Node node(Box box, String label) {
        HomeArea.Node node = box.home.nodeNamed(label);
        if (node == null) {
            // Fails the test at once if the box has no node with that label, instead of passing
            // null on.
            throw new AssertionError("No node " + label);
        }
        return node;
    }

    /**
     * The node screen as a tile or a link opens it, once the node is shown.
     */
    static HomeNodeEndpointsActivity openNode(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeNodeEndpointsActivity.class).putExtra("homeNodeId", id);
        HomeNodeEndpointsActivity activity = Robolectric.buildActivity(HomeNodeEndpointsActivity.class, intent).setup().get();
        // Waits for both the tab fragment and its view, because page() and the tests look up views
        // inside it.
        Wait.until(() -> tabs(activity) != null && tabs(activity).getView() != null);
        return activity;
    }

    static HomeNodeEndpointsActivity.TabFragment tabs(HomeNodeEndpointsActivity activity) {
        // Null until the fragment is attached; the cast assumes the container holds the tab
        // fragment.
        return (HomeNodeEndpointsActivity.TabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void page(HomeNodeEndpointsActivity activity, int position) {
        ((ViewPager) tabs(activity).getView().findViewById(R.id.pager)).setCurrentItem(position, false);
        Wait.until(() -> tabs(activity).getFragment(position) != null && tabs(activity).getFragment(position).getView() != null);
    }

    /**
     * The shown row of a list that has a text view reading text.
     */
    static View row(ViewGroup list, String text) {
        Wait.until(() -> find(list, text) != null);
        // Searched again after the wait; the result is a direct child of the list, so it can be
        // clicked as a whole row.
        return find(list, text);
    }

    private static View find(ViewGroup list, String text) {
        // Only the list's current children are searched, so a row that is not laid out is never
        // found and row() keeps waiting.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The text view under root that reads text, or null.
     */
    static TextView text(View root, String text) {
        // Matches the whole text exactly; the first match in depth-first order wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The first view of a kind under root.
     */
    static <T extends View> T first(View root, Class<T> kind) {
        // root itself counts, so a root of that kind is returned before any of its children.
        if (kind.isInstance(root)) {
            return kind.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), kind);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps an item of the popup menu just shown.
     */
    static void popupItem(int position) {
        PopupWindow window = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Assumes that the latest popup window of the application holds a ListView of menu
        // entries.
        ListView list = first(window.getContentView(), ListView.class);
        // No row view is passed, and the position doubles as the item id.
        list.performItemClick(null, position, position);
    }

    /**
     * The action mode the activity shows.
     */
    static ActionMode actionMode(AppCompatActivity activity) {
        try {
            // The action mode is kept in a private field of the delegate's class; this returns
            // null when no mode is shown, and fails with an AssertionError if the field is not
            // found.
            Field field = activity.getDelegate().getClass().getDeclaredField("mActionMode");
            field.setAccessible(true);
            return (ActionMode) field.get(activity.getDelegate());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Chooses an item of an options menu, as a tap on it does.
     */
    static void menu(FragmentActivity activity, int menu, int item) {
        MenuBuilder builder = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(menu, builder);
        MenuItem menuItem = builder.findItem(item);
        // Passing the options panel feature routes the item to the activity's options item
        // handling.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem);
    }
}
