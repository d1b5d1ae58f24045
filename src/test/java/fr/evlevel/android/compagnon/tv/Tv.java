package fr.evlevel.android.compagnon.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.utils.EntityCache;
import fr.evlevel.android.standin.Box;
import fr.evlevel.android.standin.TvArea;

/**
 * What a user does on the TV screens: tap, answer a dialog, pick in a menu.
 */
final class Tv {
    /**
     * The box, paired and current; the process's channel cache starts empty.
     */
    static Box box() throws Exception {
        EntityCache.tvChannels = null;
        return fr.evlevel.android.PairedBox.start();
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * The programme of a channel on the box at that time.
     */
    static TvArea.Program programAt(Box box, String channelUuid, long time) {
        for (TvArea.Program program : box.tv.channelPrograms(channelUuid)) {
            if (program.date <= time && program.date + program.duration > time) {
                return program;
            }
        }
        throw new AssertionError("No programme at " + time);
    }

    /**
     * The dialog on top, once it is shown.
     */
    static AlertDialog dialog() {
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The row showing this text, once the list shows it.
     */
    static View row(AbsListView list, String text) {
        View[] found = new View[1];
        Wait.until(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            found[0] = find(list, text);
            return found[0] != null;
        });
        View row = found[0];
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    /**
     * The deepest view under this one that shows the text.
     */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        return null;
    }

    /**
     * The view that takes the taps for this one: itself or the closest ancestor.
     */
    static View clickable(View view) {
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    static void tap(AbsListView list, View row) {
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /**
     * Picks an item of the row menu on top, which must show it.
     */
    static void pick(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(id);
        assertTrue(item.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    /**
     * Picks an item of the drop-down menu on top (an AppCompat popup menu).
     */
    static void pickInPopup(int id) {
        Wait.until(() -> {
            PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return window != null && window.isShowing();
        });
        ListView list = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItemImpl) list.getAdapter().getItem(i)).getItemId() == id) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("No such item");
    }

    /**
     * Selects these rows, which opens the selection's action bar.
     */
    static void select(AbsListView list, View... rows) {
        for (View row : rows) {
            list.setItemChecked(list.getPositionForView(row), true);
        }
    }

    /**
     * The selection's action bar.
     */
    static ActionMode actionMode(AbsListView list) {
        return ReflectionHelpers.getField(list, "mChoiceActionMode");
    }

    /**
     * Taps an action of the selection's action bar.
     */
    static void act(AbsListView list, int id) {
        actionMode(list).getMenu().performIdentifierAction(id, 0);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
