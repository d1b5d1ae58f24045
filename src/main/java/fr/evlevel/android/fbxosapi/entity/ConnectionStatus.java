package fr.evlevel.android.fbxosapi.entity;

/**
 * State and counters of the internet connection. Rates are in bytes per second, bandwidths in
 * bits per second.
 */
public class ConnectionStatus {
    public enum State {
        going_up(0xFFFF9800),
        up(0xFF4CAF50),
        going_down(0xFFFF9800),
        down(0xFFF44336);

        /**
         * ARGB colour the state is shown in.
         */
        public final int color;

        State(int color) {
            this.color = color;
        }
    }

    /**
     * The ordinal indexes R.array.state_connection_media, so the order must match that array.
     */
    public enum Media {
        ftth, xdsl
    }

    public State state;
    public Media media;
    public String ipv4;
    public String ipv6;
    /**
     * First and last port of the IPv4 address when it is shared, else null.
     */
    public int[] ipv4PortRange;
    public long rateDown;
    public long rateUp;
    public long bandwidthDown;
    public long bandwidthUp;
    public long bytesDown;
    public long bytesUp;
}
