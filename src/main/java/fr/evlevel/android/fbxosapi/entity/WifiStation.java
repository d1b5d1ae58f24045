/*
 * Holds one Wi-Fi client station: MAC, rates, byte counters, ids, inactivity, connection duration,
 * hostname, state, signal, LanHost, and the last receive and transmit rate details. The parcel
 * constructor reads all fifteen fields in the exact order writeToParcel writes them. Nested
 * objects, LanHost and the two RateStats, are written through their own Parcelable code.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class WifiStation implements Parcelable {
    public enum State {
        associated,
        authenticated
    }

    public String mac;

    public long txRate;

    public long rxRate;

    public long txBytes;
    public long rxBytes;

    public String id;

    public String bssid;

    public int inactive;

    public long connDuration;
    public String hostname;

    public State state;
    public int signal;
    public LanHost host;

    /**
     * Returns hostname, which is null when the station has none.
     */
    @Override
    public String toString() {
        return hostname;
    }

    /**
     * Details of one rate sample: bitrate, mcs, shortgi, vht_mcs and width.
     */
    public static class RateStats implements Parcelable {
        public long bitrate;

        public int mcs;

        public boolean shortgi;
        public int vht_mcs;

        public int width;

        /**
         * shortgi is read as one byte, where any nonzero value means true, to match the writeByte
         * in writeToParcel.
         */
        public RateStats(Parcel source) {
            bitrate = source.readLong();
            mcs = source.readInt();
            shortgi = source.readByte() != 0;
            vht_mcs = source.readInt();
            width = source.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(bitrate);
            dest.writeInt(mcs);
            dest.writeByte((byte) (shortgi ? 1 : 0));
            dest.writeInt(vht_mcs);
            dest.writeInt(width);
        }

        public static final Parcelable.Creator<RateStats> CREATOR = new Parcelable.Creator<RateStats>() {
            @Override
            public RateStats createFromParcel(Parcel source) {
                return new RateStats(source);
            }

            @Override
            public RateStats[] newArray(int size) {
                return new RateStats[size];
            }
        };
    }

    /**
     * Either may be null; writeParcelable stores a null marker and readParcelable returns null for
     * it.
     */
    public RateStats lastRx;
    public RateStats lastTx;

    /**
     * Each read here must keep the same position as its write in writeToParcel, or every later
     * field is misread.
     */
    public WifiStation(Parcel source) {
        mac = source.readString();
        txRate = source.readLong();
        rxRate = source.readLong();
        txBytes = source.readLong();
        rxBytes = source.readLong();
        id = source.readString();
        bssid = source.readString();
        inactive = source.readInt();
        connDuration = source.readLong();
        hostname = source.readString();
        state = (State) source.readSerializable();
        signal = source.readInt();
        host = source.readParcelable(LanHost.class.getClassLoader());
        lastRx = source.readParcelable(RateStats.class.getClassLoader());
        lastTx = source.readParcelable(RateStats.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeLong(txRate);
        dest.writeLong(rxRate);
        dest.writeLong(txBytes);
        dest.writeLong(rxBytes);
        dest.writeString(id);
        dest.writeString(bssid);
        dest.writeInt(inactive);
        dest.writeLong(connDuration);
        dest.writeString(hostname);
        dest.writeSerializable(state);
        dest.writeInt(signal);
        dest.writeParcelable(host, 0);
        dest.writeParcelable(lastRx, 0);
        dest.writeParcelable(lastTx, 0);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public WifiStation createFromParcel(Parcel source) {
            return new WifiStation(source);
        }

        @Override
        public WifiStation[] newArray(int size) {
            return new WifiStation[size];
        }
    };
}
