package fr.evlevel.android.fbxosapi.requestdata;

public class RrdData {
    /**
     * Statistics databases.
     */
    public enum Db {
        net
    }
}
