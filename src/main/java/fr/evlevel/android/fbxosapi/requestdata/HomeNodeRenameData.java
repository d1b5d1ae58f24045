/*
 * Request body holding one label, the new name sent for a node.
 */
package fr.evlevel.android.fbxosapi.requestdata;

public class HomeNodeRenameData {
    public String label;

    public HomeNodeRenameData(String label) {
        this.label = label;
    }
}
