package fr.evlevel.android.fbxosapi.entity;

import java.util.List;

/**
 * A powerline network and the adapters in it.
 */
public class FreeplugNetwork {
    public String id;
    public List<Freeplug> members;

    public static class Freeplug {
        public String id;
        public String model;
        /**
         * Role of the adapter in its network, for the role label.
         */
        public String netRole;
        /**
         * Link rates in Mbit/s; negative when unknown.
         */
        public long rxRate;
        public long txRate;
    }
}
