/*
 * Request body holding the single primaryName value sent for a LAN host.
 */
package fr.evlevel.android.fbxosapi.requestdata;

public class LanHostRenameData {
    public String primaryName;

    public LanHostRenameData(String primaryName) {
        this.primaryName = primaryName;
    }
}
