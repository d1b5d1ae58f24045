/*
 * Drives the file screens from tests the way a user would, on top of Robolectric. It opens the
 * browser directly or through the dashboard tile, walks partitions and folders by tapping rows
 * whose text matches, picks items from a row's popup menu and answers alert dialogs. Every step
 * that waits on the UI goes through Wait.until. The until helper also advances the main looper in
 * 100 ms slices, so posted work and timed polls get to run. Services replays the service intents
 * the app started, with one controller per class, so background work can progress between checks.
 */
package fr.evlevel.android.compagnon.files;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import fr.evlevel.android.PairedBox;
import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.tile.TileService;
import fr.evlevel.android.compagnon.ui.AbstractItemListFragment;

/**
 * What a user does on the file screens: open folders, tap rows and menus, answer dialogs. The
 * services the app starts run through Services, since Robolectric only records them.
 */
final class Screens {

    /**
     * Waits for a condition while the clock runs, so that the screens' polls happen.
     */
    static void until(BooleanSupplier condition) {
        // Each poll first moves the paused main looper's clock forward by 100 ms and runs whatever
        // falls due in that span. A condition that depends on delayed main-thread work can
        // therefore become true while waiting.
        Wait.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    static FileBrowserActivity openBrowser() {
        // setup() takes the activity through create, start, post-create, resume and visible before
        // returning it.
        return Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
    }

    /**
     * The Files tile of the launcher's dashboard.
     */
    static FileBrowserActivity openFromDashboard() {
        Intent intent = PairedBox.openTile(TileService.Tile.FILES);
        // The tile's intent must target FileBrowserActivity; any other component fails the test,
        // with the intent in the message.
        if (!FileBrowserActivity.class.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("The Files tile opened " + intent);
        }
        // The activity is built with the tile's own intent, so whatever that intent carries
        // reaches the screen.
        return Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
    }

    static Fragment shown(FileBrowserActivity activity) {
        // Returns the fragment currently in the container, or null before one is attached. Callers
        // check its type each time because navigation can put another fragment there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Picks the partition, then opens each folder in turn, e.g. open(a, "Disque dur", "Films").
     */
    static FileListFragment open(FileBrowserActivity activity, String partition, String... folders) {
        // mItems stays null until the partitions have loaded. Clicking earlier would find no row,
        // and position() would fail.
        Wait.until(() -> shown(activity) instanceof DiskPartitionsFragment && ((DiskPartitionsFragment) shown(activity)).mItems != null);
        click(((DiskPartitionsFragment) shown(activity)).getListView(), partition);
        // Each step waits on the title. For open(a, "Disque dur", "Films") it waits first for a
        // listing titled "Disque dur" and then for one titled "Films". The list is re-read after
        // every tap because the container may now hold a different fragment.
        FileListFragment list = listed(activity, partition);
        for (String folder : folders) {
            click(list.getListView(), folder);
            list = listed(activity, folder);
        }
        return list;
    }

    /**
     * Waits for the listing of the folder named so.
     */
    static FileListFragment listed(FileBrowserActivity activity, String folder) {
        // The title check tells the new folder's listing apart from the previous one, which is
        // also a FileListFragment with loaded items.
        Wait.until(() -> shown(activity) instanceof FileListFragment
                && ((FileListFragment) shown(activity)).mItems != null
                && folder.equals(String.valueOf(activity.getTitle())));
        return (FileListFragment) shown(activity);
    }

    static List<String> names(AbstractItemListFragment<?> fragment) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = fragment.getListAdapter();
        // A missing adapter yields an empty list instead of throwing. Each name is the
        // String.valueOf of an adapter item.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(String.valueOf(adapter.getItem(i)));
        }
        return names;
    }

    /**
     * Linear scan by each item's String.valueOf. When two rows share a name the first wins, and a
     * name that is absent fails the test.
     */
    static int position(AbsListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(String.valueOf(list.getItemAtPosition(i)))) {
                return i;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    static void click(AbsListView list, String name) {
        int position = position(list, name);
        // The row view comes fresh from the adapter rather than from the screen, so the click does
        // not depend on the row being laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /**
     * Opens the row's own menu (its button) and picks an item.
     */
    static void rowMenu(AbsListView list, String name, int itemId) {
        int position = position(list, name);
        // The child index is the position minus the first visible position. For example, position
        // 5 with first visible 2 is child 3, so this waits for more than 3 children.
        Wait.until(() -> list.getChildCount() > position - list.getFirstVisiblePosition());
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.contextMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Fails if the wanted item is hidden, so a test cannot pick an action the user could not
        // see.
        if (!popup.getMenu().findItem(itemId).isVisible()) {
            throw new AssertionError("The menu item is hidden");
        }
        // The shadow exposes the popup's listener, which is called directly with the item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    static AlertDialog dialog() {
        // Waits until the newest dialog is an AlertDialog and is showing. This catches a dialog
        // opened after a reply and skips one that an earlier step closed.
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Types into the dialog's field and presses OK.
     */
    static void answer(String text) {
        AlertDialog dialog = dialog();
        // A null text skips the field, for confirmations without one. Otherwise the first EditText
        // found depth-first in the dialog's window receives the text.
        if (text != null) {
            EditText field = find(dialog.getWindow().getDecorView(), EditText.class);
            field.setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the dialog to close, so a later dialog() call does not pick it up again.
        Wait.until(() -> !dialog.isShowing());
    }

    /**
     * Depth-first search that checks the view itself before its children, in order. Returns null
     * when nothing in the tree matches.
     */
    static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the services that the app started, each in one instance, as the system would.
     */
    static final class Services {
        /**
         * Controllers are keyed by service class name, so every start of one service reuses the
         * single instance created for it.
         */
        private final Map<String, ServiceController<? extends Service>> mControllers = new HashMap<>();
        /**
         * Counts starts across all services, so each onStartCommand gets a new, increasing start
         * id beginning at 1.
         */
        private int mStartId;

        void run() {
            Application application = RuntimeEnvironment.getApplication();
            // Each getNextStartedService call removes one queued intent. Intents started during a
            // start command are therefore run in this same loop, until the queue is empty.
            for (Intent intent = shadowOf(application).getNextStartedService(); intent != null;
                 intent = shadowOf(application).getNextStartedService()) {
                // Flags are 0. The controller creates the service on first use, then runs
                // onStartCommand with this intent.
                controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++mStartId);
            }
        }

        @SuppressWarnings("unchecked")
        <S extends Service> S get(Class<S> type) {
            // Creates the service if nothing has started it yet. The cast holds because the key is
            // the class's own name.
            return (S) controller(type.getName()).get();
        }

        @SuppressWarnings("unchecked")
        private ServiceController<? extends Service> controller(String className) {
            ServiceController<? extends Service> controller = mControllers.get(className);
            if (controller == null) {
                try {
                    // create() runs onCreate once, when the controller is first built. A class
                    // name that cannot be loaded fails the test as an AssertionError.
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                mControllers.put(className, controller);
            }
            return controller;
        }

        /**
         * Waits for a condition while the clock and the started services run.
         */
        void until(BooleanSupplier condition) {
            // Each poll advances the looper and then runs newly started services before checking.
            // Work on the main thread and service starts both progress while waiting.
            Screens.until(() -> {
                run();
                return condition.getAsBoolean();
            });
        }
    }
}
