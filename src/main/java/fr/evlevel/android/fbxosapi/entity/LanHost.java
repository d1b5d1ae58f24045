/*
 * Describes one device on the LAN: its identifiers, names, host type, reachability and activity
 * timestamps, its layer-2 identity and its layer-3 addresses. The nested Name, L2ID and
 * L3Connectivity classes each parcel themselves through their own constructor and writeToParcel,
 * and LanHost nests them with writeParcelable and writeList. getMacAddress and getIpAddress derive
 * display values from those nested objects, falling back to the host id or to null. In every class
 * here the Parcel constructor must read in the same order that writeToParcel writes.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LanHost implements Parcelable {
    public String id;
    public String primaryName;
    public Type hostType;
    public boolean primaryNameManual;
    public L2ID l2ident;
    public String vendorName;
    public boolean persistent;
    public boolean reachable;
    public long lastTimeReachable;
    public boolean active;
    public long lastActivity;
    /**
     * Both lists start empty because the Parcel constructor appends into them with readList, which
     * needs an existing list.
     */
    public ArrayList<Name> names = new ArrayList<Name>();
    public ArrayList<L3Connectivity> l3connectivities = new ArrayList<L3Connectivity>();
    /**
     * interface is a Java keyword, so the JSON key is mapped onto a field with a different name.
     */
    @SerializedName ("interface") public String lanInterface;

    public LanHost() {
    }

    /**
     * Booleans are stored as ints and only 1 reads back as true. The nested objects are loaded
     * with their own class loaders so that Parcel can find their CREATORs.
     */
    public LanHost(Parcel in) {
        id = in.readString();
        primaryName = in.readString();
        hostType = (Type) in.readSerializable();
        primaryNameManual = in.readInt() == 1;
        l2ident = in.readParcelable(L2ID.class.getClassLoader());
        vendorName = in.readString();
        persistent = in.readInt() == 1;
        reachable = in.readInt() == 1;
        lastTimeReachable = in.readLong();
        active = in.readInt() == 1;
        lastActivity = in.readLong();
        in.readList(names, Name.class.getClassLoader());
        in.readList(l3connectivities, L3Connectivity.class.getClassLoader());
        lanInterface = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(primaryName);
        dest.writeSerializable(hostType);
        dest.writeInt(primaryNameManual ? 1 : 0);
        // writeParcelable records the class name before the data, so a null l2ident is written too
        // and reads back as null.
        dest.writeParcelable(l2ident, flags);
        dest.writeString(vendorName);
        dest.writeInt(persistent ? 1 : 0);
        dest.writeInt(reachable ? 1 : 0);
        dest.writeLong(lastTimeReachable);
        dest.writeInt(active ? 1 : 0);
        dest.writeLong(lastActivity);
        // writeList writes each element by its runtime type, so every entry must be a type Parcel
        // can write, such as the Parcelable nested classes.
        dest.writeList(names);
        dest.writeList(l3connectivities);
        dest.writeString(lanInterface);
    }

    /**
     * Prefers the layer-2 identifier when it is present and non-empty. Otherwise it removes every
     * "ether-" substring from the host id, so "ether-00:11:22:33:44:55" gives "00:11:22:33:44:55".
     */
    public String getMacAddress() {
        if (l2ident != null && !TextUtils.isEmpty(l2ident.id)) {
            return l2ident.id;
        } else {
            return id.replace("ether-", "");
        }
    }

    /**
     * Returns the address of the first reachable entry in list order, which may be IPv4 or IPv6.
     * Returns null when the list is null or empty, or when no entry is reachable.
     */
    public String getIpAddress() {
        if (l3connectivities != null) {
            for (LanHost.L3Connectivity connection : l3connectivities) {
                if (connection.reachable) {
                    return connection.addr;
                }
            }
        }

        return null;
    }

    /**
     * Returns the primary name, which may be null, so string conversion shows the host by that
     * name.
     */
    @Override
    public String toString() {
        return primaryName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public LanHost createFromParcel(Parcel in) {
            return new LanHost(in);
        }

        public LanHost[] newArray(int size) {
            return new LanHost[size];
        }
    };

    public enum Type {
        workstation, laptop, smartphone, tablet, printer, vg_console, television, nas, ip_camera, ip_phone, evlevel_player, evlevel_hd, evlevel_delta, networking_device, multimedia_device, evlevel_mini, other
    }

    /**
     * One name the host is known by and the source it came from, parcelled as the string and then
     * the serialized source.
     */
    public static class Name implements Parcelable {
        public String name;
        public Source source;

        public Name(Parcel in) {
            name = in.readString();
            source = (Source) in.readSerializable();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeSerializable(source);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public Name createFromParcel(Parcel in) {
                return new Name(in);
            }

            public Name[] newArray(int size) {
                return new Name[size];
            }
        };

        public enum Source {
            dhcp, netbios, mdns, upnp
        }
    }

    /**
     * Layer-2 identity of the host; id holds the value that getMacAddress prefers, and type is
     * kept as a free string.
     */
    public static class L2ID implements Parcelable {
        public String id;
        public String type;

        public L2ID(Parcel in) {
            id = in.readString();
            type = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(type);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public LanHost.L2ID createFromParcel(Parcel in) {
                return new LanHost.L2ID(in);
            }

            public LanHost.L2ID[] newArray(int size) {
                return new LanHost.L2ID[size];
            }
        };
    }

    /**
     * One layer-3 address of the host with its own reachability and activity state. The Parcel
     * order starts with addr, not with af as declared.
     */
    public static class L3Connectivity implements Parcelable {
        public AddressFormat af;
        public String addr;
        public boolean active;
        public long lastActivity;
        public boolean reachable;
        public long lastTimeReachable;

        public L3Connectivity(Parcel in) {
            addr = in.readString();
            af = (AddressFormat) in.readSerializable();
            reachable = in.readInt() == 1;
            lastTimeReachable = in.readLong();
            active = in.readInt() == 1;
            lastActivity = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(addr);
            dest.writeSerializable(af);
            dest.writeInt(reachable ? 1 : 0);
            dest.writeLong(lastTimeReachable);
            dest.writeInt(active ? 1 : 0);
            dest.writeLong(lastActivity);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public L3Connectivity createFromParcel(Parcel in) {
                return new L3Connectivity(in);
            }

            public L3Connectivity[] newArray(int size) {
                return new L3Connectivity[size];
            }
        };

        public enum AddressFormat {
            ipv4, ipv6
        }
    }
}
