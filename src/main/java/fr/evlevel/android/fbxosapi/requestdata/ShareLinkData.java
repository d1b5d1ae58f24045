package fr.evlevel.android.fbxosapi.requestdata;

/**
 * path is Base64 encoded; expire is in epoch seconds, 0 meaning never.
 */
public class ShareLinkData {
    public String path;
    public long expire;

    public ShareLinkData(String path, long expire) {
        this.path = path;
        this.expire = expire;
    }
}
