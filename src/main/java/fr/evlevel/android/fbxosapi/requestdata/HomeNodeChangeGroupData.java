package fr.evlevel.android.fbxosapi.requestdata;

import fr.evlevel.android.fbxosapi.entity.HomeGroup;

/**
 * Moves a node to the group with the given label.
 */
public class HomeNodeChangeGroupData {
    public HomeGroup group;

    public HomeNodeChangeGroupData(String label) {
        this.group = new HomeGroup(label);
    }
}
