/*
 * Models a router's Wi-Fi state as plain public-field objects: per-radio access points with their
 * band settings, live status and per-band channel-width capabilities; a global on/off switch with
 * a MAC-filter mode; and BSS entries with their network parameters. The @SerializedName
 * annotations show these objects are filled from JSON by Gson. Each Parcelable type also flattens
 * itself field by field, so instances can travel in Android Bundles and Intents. Every parcel
 * constructor reads values in exactly the order its writeToParcel writes them, and nested objects
 * go through their own CREATOR. Helper methods turn band and state enums into localized strings,
 * and the static isWifiActive reduces a BSS list to one flag.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import fr.evlevel.android.common.R;

import java.util.ArrayList;

/**
 * Holds no state of its own; it only groups the nested types and the static isWifiActive helper.
 */
public class WifiConfiguration {

    /**
     * One access point: its id and name, the configured band and channels, the live status, and
     * the channel widths each band supports.
     */
    public static class AccessPoint implements Parcelable {
        public int id;
        public String name;
        public Status status;

        public Configuration config;

        public Capabilities capabilities;

        /**
         * Reads in the order config, id, name, status, capabilities, which must match
         * writeToParcel below; swapping any two reads would shift every later value and rebuild a
         * corrupt object. Nested objects are resolved with their own class loader so their CREATOR
         * can be found.
         */
        public AccessPoint(Parcel source) {
            config = source.readParcelable(Configuration.class.getClassLoader());
            id = source.readInt();
            name = source.readString();
            status = source.readParcelable(Status.class.getClassLoader());
            capabilities = source.readParcelable(Capabilities.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // A null config, status or capabilities is written as a null marker, and
            // readParcelable then returns null for it.
            dest.writeParcelable(config, 0);
            dest.writeInt(id);
            dest.writeString(name);
            dest.writeParcelable(status, 0);
            dest.writeParcelable(capabilities, 0);
        }

        /**
         * The label depends only on config.band: 2.4 GHz and 5 GHz map to their string resources,
         * while _60g gives null, so callers must handle a missing name. config must be set before
         * this is called.
         */
        public String getName(Context ctx) {
            Configuration.Band band = config.band;
            if (band == Configuration.Band._2d4g) {
                return ctx.getString(R.string.wifi_settings_2_4g_card_name);
            }
            if (band == Configuration.Band._5g) {
                return ctx.getString(R.string.wifi_settings_5g_card_name);
            }
            return null;
        }

        /**
         * Each of the twelve State constants has its own case, and each case returns a localized
         * string resource; adding a constant without a case here makes this method return null for
         * it.
         */
        public String getStateString(Context ctx) {
            switch (status.state) {
                case failed:
                    return ctx.getString(R.string.wifi_settings_state_failed);
                case active:
                    return ctx.getString(R.string.wifi_settings_state_active);
                case disabled:
                    return ctx.getString(R.string.wifi_settings_state_disabled);
                case disabled_planning:
                    return ctx.getString(R.string.wifi_settings_state_disabled_planning);
                case dfs:
                    return ctx.getString(R.string.wifi_settings_state_dfs);
                case ht_scan:
                    return ctx.getString(R.string.wifi_settings_state_ht_scan);
                case acs:
                    return ctx.getString(R.string.wifi_settings_state_acs);
                case starting:
                    return ctx.getString(R.string.wifi_settings_state_starting);
                case bad_param:
                    return ctx.getString(R.string.wifi_settings_state_bad_param);
                case no_param:
                    return ctx.getString(R.string.wifi_settings_state_no_param);
                case scanning:
                    return ctx.getString(R.string.wifi_settings_state_scanning);
                case no_active_bss:
                    return ctx.getString(R.string.wifi_settings_state_no_active_bss);
            }
            return null;
        }

        /**
         * Picks the capability entry for the configured band; for example, band _5g returns
         * capabilities.capability5g. Because the default label shares the 2.4 GHz branch, any
         * constant added to Band later without its own case falls back to capability2d4g.
         */
        public Capabilities.Capability getCapability() {
            switch (config.band) {
                case _2d4g:
                default:
                    return capabilities.capability2d4g;

                case _5g:
                    return capabilities.capability5g;

                case _60g:
                    return capabilities.capability60g;
            }
        }

        /**
         * Requested radio settings: the band, the channel width, the primary and secondary
         * channels, the DFS flag, and the two switches grouped in Ht.
         */
        public static class Configuration implements Parcelable {
            public enum Band {
                @SerializedName("2d4g") _2d4g,
                @SerializedName("5g") _5g,
                @SerializedName("60g") _60g
            }

            public Band band;

            /**
             * Not Parcelable; Configuration writes its two flags inline as ints instead.
             */
            public static class Ht {
                public boolean htEnabled;
                public boolean acEnabled;
            }

            public Ht ht;

            public int channelWidth;
            public int primaryChannel;
            public int secondaryChannel;

            public boolean dfsEnabled;

            public Configuration() {
            }

            /**
             * Booleans travel as ints, where 1 means true and any other value false. A fresh Ht is
             * always created here, so ht is never null after unparcelling.
             */
            public Configuration(Parcel source) {
                channelWidth = source.readInt();
                primaryChannel = source.readInt();
                secondaryChannel = source.readInt();
                dfsEnabled = source.readInt() == 1;
                band = (Band) source.readSerializable();
                ht = new Ht();
                ht.htEnabled = source.readInt() == 1;
                ht.acEnabled = source.readInt() == 1;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(channelWidth);
                dest.writeInt(primaryChannel);
                dest.writeInt(secondaryChannel);
                dest.writeInt(dfsEnabled ? 1 : 0);
                // Enums go through Java serialization, which stores the constant name, so renaming
                // a Band constant breaks reading while reordering the constants does not.
                dest.writeSerializable(band);
                dest.writeInt(ht.htEnabled ? 1 : 0);
                dest.writeInt(ht.acEnabled ? 1 : 0);
            }

            public static final Creator CREATOR = new Creator() {
                @Override
                public Configuration createFromParcel(Parcel source) {
                    return new Configuration(source);
                }

                @Override
                public Configuration[] newArray(int size) {
                    return new Configuration[size];
                }
            };
        }

        /**
         * Runtime state of the radio, with its own channel width and channel numbers held apart
         * from those in Configuration.
         */
        public static class Status implements Parcelable {
            public enum State {
                scanning,
                no_param,
                bad_param,
                disabled,
                disabled_planning,
                no_active_bss,
                starting,
                acs,
                ht_scan,
                dfs,
                active,
                failed
            }

            public State state;
            public int channelWidth;
            public int primaryChannel;
            public int secondaryChannel;

            /**
             * state is read first because writeToParcel writes it first; the three ints follow in
             * the same order.
             */
            public Status(Parcel source) {
                state = (State) source.readSerializable();
                channelWidth = source.readInt();
                primaryChannel = source.readInt();
                secondaryChannel = source.readInt();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeSerializable(state);
                dest.writeInt(channelWidth);
                dest.writeInt(primaryChannel);
                dest.writeInt(secondaryChannel);
            }

            public static final Creator CREATOR = new Creator() {
                @Override
                public Status createFromParcel(Parcel source) {
                    return new Status(source);
                }

                @Override
                public Status[] newArray(int size) {
                    return new Status[size];
                }
            };
        }

        public static class Capabilities implements Parcelable {
            /**
             * The channel widths one band supports; each flag is parcelled as an int, 1 or 0, in
             * declaration order.
             */
            public static class Capability implements Parcelable {
                public boolean ht_20;
                public boolean ht_40;
                public boolean vht_80;
                public boolean vht_80_80;
                public boolean vht_160;

                public Capability(Parcel source) {
                    ht_20 = source.readInt() == 1;
                    ht_40 = source.readInt() == 1;
                    vht_80 = source.readInt() == 1;
                    vht_80_80 = source.readInt() == 1;
                    vht_160 = source.readInt() == 1;
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {
                    dest.writeInt(ht_20 ? 1 : 0);
                    dest.writeInt(ht_40 ? 1 : 0);
                    dest.writeInt(vht_80 ? 1 : 0);
                    dest.writeInt(vht_80_80 ? 1 : 0);
                    dest.writeInt(vht_160 ? 1 : 0);
                }

                public static final Creator CREATOR = new Creator() {
                    @Override
                    public Capability createFromParcel(Parcel source) {
                        return new Capability(source);
                    }

                    @Override
                    public Capability[] newArray(int size) {
                        return new Capability[size];
                    }
                };
            }

            public static final String CAPABILITIES_2D4G = "2d4g";
            public static final String CAPABILITIES_5G = "5g";
            public static final String CAPABILITIES_60G = "60g";

            @SerializedName(CAPABILITIES_2D4G)
            public Capability capability2d4g;
            @SerializedName(CAPABILITIES_5G)
            public Capability capability5g;
            @SerializedName(CAPABILITIES_60G)
            public Capability capability60g;

            /**
             * A band missing from the JSON leaves its field null, and it is written and read back
             * as null, so getCapability can return null for that band.
             */
            public Capabilities(Parcel source) {
                capability2d4g = source.readParcelable(Capability.class.getClassLoader());
                capability5g = source.readParcelable(Capability.class.getClassLoader());
                capability60g = source.readParcelable(Capability.class.getClassLoader());
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeParcelable(capability2d4g, 0);
                dest.writeParcelable(capability5g, 0);
                dest.writeParcelable(capability60g, 0);
            }

            public static final Creator CREATOR = new Creator() {
                @Override
                public Capabilities createFromParcel(Parcel source) {
                    return new Capabilities(source);
                }

                @Override
                public Capabilities[] newArray(int size) {
                    return new Capabilities[size];
                }
            };

        }

        /**
         * Lets readParcelable and Bundles rebuild an AccessPoint through the Parcel constructor.
         */
        public static final Creator CREATOR = new Creator() {
            @Override
            public AccessPoint createFromParcel(Parcel source) {
                return new AccessPoint(source);
            }

            @Override
            public AccessPoint[] newArray(int size) {
                return new AccessPoint[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

    }

    /**
     * The global Wi-Fi switch and the MAC filtering mode.
     */
    public static class Global implements Parcelable {
        public enum MacFilterState {
            disabled,
            whitelist,
            blacklist
        }

        /**
         * Boxed, so it can hold null, but writeToParcel unboxes it and needs a value before the
         * object is parcelled.
         */
        public Boolean enabled;
        public MacFilterState macFilterState;

        public Global() {
        }

        public Global(Boolean enabled, MacFilterState macFilterState) {
            this.enabled = enabled;
            this.macFilterState = macFilterState;
        }

        /**
         * Reads the 1/0 int written for enabled, then the filter enum, matching writeToParcel.
         */
        public Global(Parcel source) {
            enabled = source.readInt() == 1;
            macFilterState = (MacFilterState) source.readSerializable();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(enabled ? 1 : 0);
            dest.writeSerializable(macFilterState);
        }

        public static final Creator CREATOR = new Creator() {
            @Override
            public Global createFromParcel(Parcel source) {
                return new Global(source);
            }

            @Override
            public Global[] newArray(int size) {
                return new Global[size];
            }
        };
    }

    /**
     * One BSS entry, with an id, a phyId, a status and two parameter sets; useSharedParams picks
     * which of the two sets is in force.
     */
    public static class Bss implements Parcelable {

        /**
         * Network parameters of a BSS: the enable flag, SSID, encryption mode, hidden-SSID flag,
         * key, EAPOL version and WPS switch.
         */
        public static class Configuration implements Parcelable {
            public boolean enabled;
            public String ssid;
            public enum Encryption {
                wep,
                wpa_psk_tkip,
                wpa_psk_auto,
                wpa_psk_ccmp,
                wpa12_psk_auto,
                wpa2_psk_tkip,
                wpa2_psk_auto,
                wpa2_psk_ccmp,
                wpa23_psk_ccmp
            }
            public Encryption encryption;

            public boolean hideSsid;
            public String key;
            public int eapolVersion;
            public boolean wpsEnabled;

            /**
             * Writes in the order enabled, ssid, encryption, hideSsid, key, eapolVersion,
             * wpsEnabled; the parcel constructor below reads in the same order.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(enabled ? 1 : 0);
                dest.writeString(ssid);
                dest.writeSerializable(encryption);
                dest.writeInt(hideSsid ? 1 : 0);
                dest.writeString(key);
                dest.writeInt(eapolVersion);
                dest.writeInt(wpsEnabled ? 1 : 0);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            public static final Creator CREATOR = new Creator() {
                @Override
                public Configuration createFromParcel(Parcel source) {
                    return new Configuration(source);
                }

                @Override
                public Configuration[] newArray(int size) {
                    return new Configuration[size];
                }
            };

            public Configuration() {
            }

            /**
             * Mirrors writeToParcel above field for field; booleans are restored from 1/0 ints.
             */
            public Configuration(Parcel source) {
                enabled = source.readInt() == 1;
                ssid = source.readString();
                encryption = (Encryption) source.readSerializable();
                hideSsid = source.readInt() == 1;
                key = source.readString();
                eapolVersion = source.readInt();
                wpsEnabled = source.readInt() == 1;
            }
        }

        public String id;

        /**
         * Runtime status of a BSS: its state, the station counts and whether it is the main BSS.
         */
        public static class Status implements Parcelable {
            public enum State {
                phy_stopped,
                no_param,
                bad_param,
                disabled,
                starting,
                active,
                failed
            }

            public State state;

            /**
             * Both counts are parcelled as plain ints, and no relation between them is enforced
             * here.
             */
            public int staCount;
            public int authorizedStaCount;
            public boolean isMainBss;

            public Status(Parcel source) {
                state = (State) source.readSerializable();
                staCount = source.readInt();
                authorizedStaCount = source.readInt();
                isMainBss = source.readInt() == 1;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeSerializable(state);
                dest.writeInt(staCount);
                dest.writeInt(authorizedStaCount);
                dest.writeInt(isMainBss ? 1 : 0);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            public static final Creator CREATOR = new Creator() {
                @Override
                public Status createFromParcel(Parcel source) {
                    return new Status(source);
                }

                @Override
                public Status[] newArray(int size) {
                    return new Status[size];
                }
            };
        }

        public int phyId;

        /**
         * Chooses which of the two Configuration objects getActiveBssParams returns.
         */
        public boolean useSharedParams;
        public Configuration sharedBssParams;
        public Configuration bssParams;

        public Configuration getActiveBssParams() {
            return useSharedParams ? sharedBssParams : bssParams;
        }

        /**
         * True only when the active parameter set and status are both present, that set is enabled
         * and the state is active. Example: with useSharedParams true, sharedBssParams.enabled
         * true, bssParams.enabled false and status.state active, the result is true, because
         * bssParams is ignored.
         */
        public boolean isWifiActive() {
            return getActiveBssParams() != null && status != null &&
                getActiveBssParams().enabled &&
                status.state == Status.State.active;
        }

        public Status status;

        public Bss() {
        }

        /**
         * useSharedParams is read as a single byte because writeToParcel writes it with writeByte;
         * reading it as an int would misalign every later field. bssParams comes before
         * sharedBssParams on both sides.
         */
        public Bss(Parcel source) {
            id = source.readString();
            phyId = source.readInt();
            status = source.readParcelable(Status.class.getClassLoader());
            useSharedParams = source.readByte() != 0;
            bssParams = source.readParcelable(Configuration.class.getClassLoader());
            sharedBssParams = source.readParcelable(Configuration.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeInt(phyId);
            dest.writeParcelable(status, flags);
            dest.writeByte((byte) (useSharedParams ? 1 : 0));
            dest.writeParcelable(bssParams, flags);
            dest.writeParcelable(sharedBssParams, flags);
        }

        public static final Creator<Bss> CREATOR = new Creator<Bss>() {
            @Override
            public Bss createFromParcel(Parcel source) {
                return new Bss(source);
            }

            @Override
            public Bss[] newArray(int size) {
                return new Bss[size];
            }
        };
    }

    /**
     * Returns true at the first BSS whose isWifiActive is true, and false for an empty list or
     * when none is active.
     */
    public static boolean isWifiActive(ArrayList<Bss> bssList) {
        for (Bss bss : bssList) {
            if (bss.isWifiActive())
                return true;
        }
        return false;
    }
}
