/*
 * Carries a VPN user's login between components through a Parcel; the Parcel constructor reads
 * back the one string that writeToParcel writes.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class VPNUser implements Parcelable {
    public String login;

    public VPNUser(Parcel in) {
        login = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(login);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by name, so it must stay public static.
     */
    public static final Creator CREATOR = new Creator() {
        public VPNUser createFromParcel(Parcel in) {
            return new VPNUser(in);
        }

        public VPNUser[] newArray(int size) {
            return new VPNUser[size];
        }
    };
}
