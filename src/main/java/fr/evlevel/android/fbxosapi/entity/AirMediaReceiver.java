package fr.evlevel.android.fbxosapi.entity;

/**
 * A device on the local network that can play media sent by the box.
 */
public class AirMediaReceiver {
    public String name;
    public boolean passwordProtected;
    public Capabilities capabilities;

    public static class Capabilities {
        public boolean photo;
        public boolean video;
    }

    /**
     * Returns name; the receiver picker shows it as the row text.
     */
    @Override
    public String toString() {
        return name;
    }
}
