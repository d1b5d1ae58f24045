/*
 * Groups download settings into nested holders for throttling, BitTorrent, feeds and newsgroups,
 * plus a few top-level directory and task-limit values. None of these classes is Parcelable. Every
 * setting uses a boxed type or reference, so each one can be null.
 */
package fr.evlevel.android.fbxosapi.entity;

public class DownloadsConfiguration {
    public static class Throttling {
        public static class DlRate {
            public Long rxRate;
            public Long txRate;
        }

        public enum Mode {
            normal, slow, hibernate, schedule
        }

        public enum Schedule {
            normal, slow, hibernate
        }

        /**
         * Mode adds schedule to the three states that Schedule has.
         */
        public Mode mode;
        public DlRate normal;
        public DlRate slow;
        /**
         * Each slot holds a Schedule value, which has no schedule constant, so a slot can only be
         * normal, slow or hibernate.
         */
        public Schedule[] schedule;
    }

    public static class BitTorrent {
        public enum CryptoSupport {
            unsupported, allowed, preferred, required
        }

        /**
         * These boxed types let a setting be absent, holding null, rather than defaulting to 0 or
         * false.
         */
        public Integer mainPort;
        public Integer dhtPort;
        public Boolean enableDht;
        public Boolean enablePex;
        public Integer maxPeers;
        public Integer announceTimeout;
        public Integer stopRatio;
        public CryptoSupport cryptoSupport;
    }

    public static class Feed {
        public Integer fetchInterval;
        public Integer maxItems;
    }

    public static class NewsGroups {
        public String server;
        public Integer port;
        public String user;
        public String password;
        public Boolean ssl;
        public Integer nthreads;
        public Boolean autoExtract;
        public Boolean autoRepair;
        public Boolean eraseTmp;
        public Boolean lazyPar2;
    }

    public String downloadDir;
    public Integer maxDownloadingTasks;
    public Boolean useWatchDir;
    public String watchDir;
    public Throttling throttling;
    public BitTorrent bt;
    public Feed feed;
    public NewsGroups news;
}
