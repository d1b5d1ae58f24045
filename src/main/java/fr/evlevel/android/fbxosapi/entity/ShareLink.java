package fr.evlevel.android.fbxosapi.entity;

/**
 * A share link to a file on the box. fullurl is absolute; expire is in seconds, 0 meaning never.
 */
public class ShareLink {
    public String token;
    public String name;
    public String fullurl;
    public long expire;

    @Override
    public String toString() {
        return name;
    }
}
