/*
 * Carries a VPN server's name between components through a Parcel; the Parcel constructor reads
 * back the one string that writeToParcel writes.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class VPNServer implements Parcelable {
    public String name;

    public VPNServer(Parcel in) {
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by name, so it must stay public static.
     */
    public static final Creator CREATOR = new Creator() {
        public VPNServer createFromParcel(Parcel in) {
            return new VPNServer(in);
        }

        public VPNServer[] newArray(int size) {
            return new VPNServer[size];
        }
    };
}
