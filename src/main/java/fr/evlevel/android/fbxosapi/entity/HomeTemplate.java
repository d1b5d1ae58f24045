/*
 * Parcelable with no state: writeToParcel writes nothing and the Parcel constructor reads nothing,
 * so a parcel round trip yields a new empty instance. Any field given to it must be written and
 * read in both methods in the same order.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A home automation scenario template. No member is read by the app yet.
 */
public class HomeTemplate implements Parcelable {

    public HomeTemplate(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<HomeTemplate> CREATOR = new Parcelable.Creator<HomeTemplate>() {
        @Override
        public HomeTemplate createFromParcel(Parcel in) {
            return new HomeTemplate(in);
        }

        @Override
        public HomeTemplate[] newArray(int size) {
            return new HomeTemplate[size];
        }
    };
}
