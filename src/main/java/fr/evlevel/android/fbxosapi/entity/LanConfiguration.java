/*
 * Holds the LAN settings (address, the names used over DNS, mDNS and NetBIOS, and router or bridge
 * mode) and parcels them as five strings followed by the serialized mode, read back in the same
 * order.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class LanConfiguration implements Parcelable {
    public String ip;
    public String name;
    public String nameDns;
    public String nameMdns;
    public String nameNetbios;
    public Mode mode;

    /**
     * Static and transient, so one list is shared by every instance, Gson skips it, and it is
     * never written to the Parcel.
     */
    public transient static ArrayList<LanHost> hostCache;

    public LanConfiguration(Parcel in) {
        ip = in.readString();
        name = in.readString();
        nameDns = in.readString();
        nameMdns = in.readString();
        nameNetbios = in.readString();
        mode = (Mode) in.readSerializable();
    }

    /**
     * Leaves every field null, to be filled in afterwards.
     */
    public LanConfiguration() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ip);
        dest.writeString(name);
        dest.writeString(nameDns);
        dest.writeString(nameMdns);
        dest.writeString(nameNetbios);
        dest.writeSerializable(mode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public LanConfiguration createFromParcel(Parcel in) {
            return new LanConfiguration(in);
        }

        public LanConfiguration[] newArray(int size) {
            return new LanConfiguration[size];
        }
    };

    public enum Mode {
        router, bridge
    }
}
