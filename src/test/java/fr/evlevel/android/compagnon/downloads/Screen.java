package fr.evlevel.android.compagnon.downloads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import fr.evlevel.android.Wait;

/**
 * What a user does on the downloads screens: answer a dialog, tap a row, pick in a popup.
 */
final class Screen {
    /**
     * The dialog on top, once it is shown.
     */
    static AlertDialog dialog() {
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Types into the dialog's text field and presses a button.
     */
    static void answer(String text, int button) {
        AlertDialog dialog = dialog();
        field(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(button).performClick();
    }

    static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static CharSequence message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    /**
     * The row showing this text, once the list shows it.
     */
    static View row(AbsListView list, String text) {
        View[] found = new View[1];
        Wait.until(() -> {
            // The list lays out its new rows on the next frame, which a paused clock never brings.
            int width = list.getWidth() > 0 ? list.getWidth() : 1080;
            int height = list.getHeight() > 0 ? list.getHeight() : 1920;
            list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getLeft() + width, list.getTop() + height);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (contains(list.getChildAt(i), text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static boolean contains(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void tap(AbsListView list, View row) {
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /**
     * Picks an item of the popup menu on top, which must show it.
     */
    static void pick(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(id);
        assertTrue(item.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
    }
}
