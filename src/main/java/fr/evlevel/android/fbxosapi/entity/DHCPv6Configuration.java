/*
 * Holds the DHCPv6 server settings and passes them between Android components as a Parcel. The
 * Parcel constructor must read in the order writeToParcel writes: enabled and useCustomDns as
 * ints, then the dns list, and CREATOR is the entry the platform uses to rebuild it.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class DHCPv6Configuration implements Parcelable {
    public boolean enabled;
    public boolean useCustomDns;
    /**
     * Primary server first, then secondary.
     */
    public List<String> dns;

    public DHCPv6Configuration(Parcel in) {
        // Flags are written as 1 or 0, and any other int reads as false. A dns list written as
        // null reads back as null, not as an empty list.
        enabled = in.readInt() == 1;
        useCustomDns = in.readInt() == 1;
        dns = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(useCustomDns ? 1 : 0);
        dest.writeStringList(dns);
    }

    public static final Parcelable.Creator<DHCPv6Configuration> CREATOR = new Parcelable.Creator<DHCPv6Configuration>() {
        @Override
        public DHCPv6Configuration createFromParcel(Parcel in) {
            return new DHCPv6Configuration(in);
        }

        @Override
        public DHCPv6Configuration[] newArray(int size) {
            return new DHCPv6Configuration[size];
        }
    };
}
