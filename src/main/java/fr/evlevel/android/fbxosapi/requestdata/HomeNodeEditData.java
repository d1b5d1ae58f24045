package fr.evlevel.android.fbxosapi.requestdata;

import fr.evlevel.android.fbxosapi.entity.HomeGroup;

/**
 * Renames a node and moves it to the group with the given label.
 */
public class HomeNodeEditData {
    public String label;
    public HomeGroup group;

    public HomeNodeEditData(String name, String group) {
        this.label = name;
        this.group = new HomeGroup(group);
    }
}
