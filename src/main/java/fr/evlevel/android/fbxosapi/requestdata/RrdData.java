package fr.evlevel.android.fbxosapi.requestdata;

public class RrdData {
    /**
     * Statistics databases.
     */
    public enum Db {
        net
    }

    public Db db;
    /**
     * Dates in seconds since the epoch.
     */
    public long dateStart;
    public long dateEnd;

    public RrdData(Db db, long dateStart, long dateEnd) {
        this.db = db;
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
    }
}
