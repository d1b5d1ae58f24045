package fr.evlevel.android.fbxosapi.entity;

import java.util.List;

/**
 * Samples of a statistics database, oldest first.
 */
public class RrdResult {
    public List<Point> data;

    public static class Point {
        /**
         * Seconds since the epoch.
         */
        public long time;
        /**
         * Bytes per second.
         */
        public long rateDown;
        public long rateUp;
    }
}
