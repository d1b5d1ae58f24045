package fr.evlevel.android.fbxosapi.entity;

import java.util.List;

public class SystemConfiguration {
    private ModelInfo modelInfo;
    /**
     * Expansion modules, one per slot; null on models without slots.
     */
    public List<Expansion> expansions;
    public String firmwareVersion;
    public String mac;
    public String serial;
    /**
     * Time since the box started, as the box words it.
     */
    public String uptime;
    /**
     * Temperature in °C and fan speed in rpm.
     */
    public int tempCpu;
    public int fanRpm;

    public ModelInfo getModelInfo() {
        return modelInfo;
    }

    public boolean hasLte() {
        return modelInfo.hasLte;
    }

    public static class ModelInfo {
        /**
         * Board models. Names are stored in preferences and read back with valueOf.
         */
        public enum BoxName {
            mini_1, mini_2, onebox_1, onebox_2, revolution_1, revolution_2, v7, v8
        }

        private BoxName name;
        private boolean hasLte;

        public BoxName getName() {
            return name;
        }
    }

    public static class Expansion {
        /**
         * The ordinal indexes R.array.state_module_type, so the order must match that array.
         */
        public enum Type {
            unknown, dsl_lte, dsl_lte_external_antennas, ftth_p2p, ftth_pon, security
        }

        public int slot;
        public boolean present;
        public boolean supported;
        public Type type;
        /**
         * Serial of the module.
         */
        public String bundle;
    }
}
