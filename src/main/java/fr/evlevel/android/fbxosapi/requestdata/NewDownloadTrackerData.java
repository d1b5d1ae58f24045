/*
 * Request body holding the single announce URL of a download tracker.
 */
package fr.evlevel.android.fbxosapi.requestdata;

public class NewDownloadTrackerData {
    public String announce;

    public NewDownloadTrackerData(String announce) {
        this.announce = announce;
    }
}
