/*
 * Holds one incoming-port rule (protocol, port range, inbound port and flags) and moves it between
 * Android components as a Parcel. The constructor and writeToParcel must read and write the fields
 * in exactly the same order, which is not the declaration order. A new field must be added at the
 * same position in both. Booleans travel as one byte, 1 for true and 0 for false, and the enums
 * travel as serialized values.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class IncomingPortConfig implements Parcelable {

    public boolean active;
    public boolean readonly;
    public String netns;
    public Id id;
    public boolean enabled;
    public Type type;
    public int minPort;
    public int maxPort;
    public int inPort;

    /**
     * Reads fields in the order writeToParcel wrote them; any non-zero byte reads back as true.
     */
    public IncomingPortConfig(Parcel in) {
        id = (Id) in.readSerializable();
        active = in.readByte() != 0;
        type = (Type) in.readSerializable();
        netns = in.readString();
        minPort = in.readInt();
        maxPort = in.readInt();
        readonly = in.readByte() != 0;
        enabled = in.readByte() != 0;
        inPort = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(id);
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeSerializable(type);
        dest.writeString(netns);
        dest.writeInt(minPort);
        dest.writeInt(maxPort);
        dest.writeByte((byte) (readonly ? 1 : 0));
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeInt(inPort);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IncomingPortConfig> CREATOR = new Creator<IncomingPortConfig>() {
        @Override
        public IncomingPortConfig createFromParcel(Parcel in) {
            return new IncomingPortConfig(in);
        }

        @Override
        public IncomingPortConfig[] newArray(int size) {
            return new IncomingPortConfig[size];
        }
    };

    public enum Type {
        udp, tcp, tcp_udp
    }

    public enum Id {
        /**
         * The two bittorrent constants take hyphenated JSON names through Gson's SerializedName,
         * since a hyphen cannot appear in a Java identifier.
         */
        http, https, @SerializedName("bittorrent-main") bittorent_main, @SerializedName ("bittorrent-dht") bittorent_dht, openvpn_routed, openvpn_bridge, ipsec_ike, ipsec_nat, pptp, wireguard, ftp, ftp_pasv;

        /**
         * Returns the hyphenated names for the two bittorrent constants and the constant name for
         * all others, so the string matches the JSON form.
         */
        @Override
        public String toString() {
            switch (this) {
                case bittorent_main:
                    return "bittorrent-main";
                case bittorent_dht:
                    return "bittorrent-dht";
                default:
                    return name();

            }
        }
    }
}
