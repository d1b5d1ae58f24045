package fr.evlevel.android.fbxosapi.requestdata;

/**
 * Blocks a peer host for expire seconds.
 */
public class DownloadBlacklistData {
    public String host;
    public int expire;

    public DownloadBlacklistData(String host, int expire) {
        this.host = host;
        this.expire = expire;
    }
}
