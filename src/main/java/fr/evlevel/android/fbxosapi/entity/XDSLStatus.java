package fr.evlevel.android.fbxosapi.entity;

/**
 * DSL line status.
 */
public class XDSLStatus {
    public Status status;
    public Stats down;
    public Stats up;

    public static class Status {
        /**
         * Line state, e.g. "showtime" once synchronised.
         */
        public String status;
        public String modulation;
    }

    public static class Stats {
        /**
         * Rates in kbit/s.
         */
        public long rate;
        public long maxrate;
        /**
         * Noise margin and attenuation in tenths of dB.
         */
        public int snr10;
        public int attn10;
    }
}
