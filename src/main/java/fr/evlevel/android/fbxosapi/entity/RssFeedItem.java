package fr.evlevel.android.fbxosapi.entity;

/**
 * One item of an RSS feed. pubTs is in seconds and size in bytes.
 */
public class RssFeedItem {
    public long id;
    public long feedId;
    public String title;
    public String desc;
    public long pubTs;
    public long size;
    public boolean isRead;
    public boolean isDownloaded;

    /**
     * Returns title; the feed item list shows it as the row title.
     */
    @Override
    public String toString() {
        return title;
    }
}
