package fr.evlevel.android.compagnon.utils;

import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

/**
 * Menus of the bottom toolbars: as many visible items as fit the display width are shown as
 * icons, the others go to the overflow menu.
 */
public class ToolbarMenuInflater {
    /**
     * Width of one action icon, in dp.
     */
    private static final int ACTION_WIDTH_DP = 48;

    /**
     * @param showAsActions lay the items out as icons now (configureItemVisibility); otherwise
     *                      the menu resource's own showAsAction values are kept
     */
    public static void inflate(Toolbar toolbar, Display display, int menuRes, boolean showAsActions) {
        toolbar.inflateMenu(menuRes);
        if (showAsActions) {
            configureItemVisibility(toolbar, display);
        }
    }

    /**
     * Lay out the visible items again, after their visibility changed.
     */
    public static void configureItemVisibility(Toolbar toolbar, Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int maxActions = Math.max(1, (int) (metrics.widthPixels / (ACTION_WIDTH_DP * metrics.density)));

        Menu menu = toolbar.getMenu();
        ArrayList<MenuItem> visibleItems = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                visibleItems.add(menu.getItem(i));
            }
        }
        // When not every item fits, one place is left for the overflow button.
        int actions = visibleItems.size() <= maxActions ? visibleItems.size() : maxActions - 1;
        for (int i = 0; i < visibleItems.size(); i++) {
            visibleItems.get(i).setShowAsAction(i < actions ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }
}
