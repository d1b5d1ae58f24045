/*
 * Request body holding a single url field, the feed address sent.
 */
package fr.evlevel.android.fbxosapi.requestdata;

public class RssFeedData {
    public String url;

    public RssFeedData(String url) {
        this.url = url;
    }
}
