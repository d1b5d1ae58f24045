package fr.evlevel.android.compagnon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import fr.evlevel.android.PairedBox;
import fr.evlevel.android.Wait;
import fr.evlevel.android.fbxosapi.EvlevelDiscoveryManager;
import fr.evlevel.android.fbxosapi.FbxConfiguration;
import fr.evlevel.android.standin.Box;

/**
 * What a user does from the launcher: the box list, its rows and its dialogs.
 */
final class Launcher {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A stand-in box on this machine's network, and an app that never ran.
     */
    static Box box() throws IOException {
        Box box = new Box().start();
        lookAt(box.address());
        Configuration.clearInstance();
        configuration();
        return box;
    }

    /**
     * Where the app looks for the box of its network.
     */
    static void lookAt(String address) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(EvlevelDiscoveryManager.PREF_BOX_ADDRESS, address).commit();
    }

    static Configuration configuration() {
        return Configuration.getInstance(context());
    }

    /**
     * The activity that the given one started, as the system would start it.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("Expected " + type.getSimpleName() + ", got " + intent);
        }
        shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static EvlevelDiscoveryActivity.EvlevelListFragment list(FragmentActivity activity) {
        Wait.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof EvlevelDiscoveryActivity.EvlevelListFragment);
        return (EvlevelDiscoveryActivity.EvlevelListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The row of the box once the list shows it.
     */
    static View row(EvlevelDiscoveryActivity.EvlevelListFragment list, String uid) {
        Wait.until(() -> position(list, uid) >= 0 && list.getListView().getChildCount() > position(list, uid));
        return list.getListView().getChildAt(position(list, uid));
    }

    private static int position(EvlevelDiscoveryActivity.EvlevelListFragment list, String uid) {
        if (list.mItems == null || list.getListView() == null) {
            return -1;
        }
        for (int i = 0; i < list.mItems.size(); i++) {
            if (uid.equals(list.mItems.get(i).getEvlevelUid())) {
                return i;
            }
        }
        return -1;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void tap(EvlevelDiscoveryActivity.EvlevelListFragment list, String uid) {
        View row = row(list, uid);
        ListView listView = list.getListView();
        int position = listView.indexOfChild(row);
        listView.performItemClick(row, position, listView.getItemIdAtPosition(position));
    }

    /**
     * Picks an entry of the row's menu.
     */
    static void rowMenu(EvlevelDiscoveryActivity.EvlevelListFragment list, String uid, int item) {
        row(list, uid).findViewById(R.id.itemEvlevelContext).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /**
     * The dialog on screen once one with this message shows.
     */
    static AlertDialog dialog(String message) {
        Wait.until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(message);
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void type(AlertDialog dialog, int index, String value) {
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), EditText.class, fields);
        fields.get(index).setText(value);
    }

    /**
     * Closes a dialog, as the back key does; its listeners run.
     */
    static void close(AlertDialog dialog) {
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pairs the box that the list shows, as a new user does: the user grants the app on the box,
     * names it and sets an admin password.
     */
    static void pair(Box box, EvlevelDiscoveryActivity.EvlevelListFragment list, String name, String password) {
        tap(list, box.uid);
        Wait.until(box::authorizing);
        box.grant();
        AlertDialog naming = dialog(list.getString(R.string.discovery_ask_name_popup_message));
        type(naming, 0, name);
        ok(naming);
        AlertDialog passwordDialog = dialog(list.getString(R.string.no_admin_password_popup_message));
        type(passwordDialog, 0, password);
        ok(passwordDialog);
    }

    /**
     * The texts a view shows, its children's included.
     */
    static List<String> texts(View view) {
        List<TextView> views = new ArrayList<>();
        collect(view, TextView.class, views);
        List<String> texts = new ArrayList<>();
        for (TextView textView : views) {
            if (textView.isShown() && textView.getText().length() > 0) {
                texts.add(textView.getText().toString());
            }
        }
        return texts;
    }

    private static <V extends View> void collect(View view, Class<V> type, List<V> into) {
        if (type.isInstance(view)) {
            into.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, into);
            }
        }
    }

    /**
     * Pairs a box without the screens (found on the network, granted on the box), as the box
     * list leaves it: paired and current.
     */
    static void pairedBefore(Box box) {
        lookAt(box.address());
        PairedBox.pair(box);
        configuration().setWizardSeen(true);
    }

    static List<FbxConfiguration> paired() {
        return configuration().getRegisteredFreeboxesList();
    }
}
