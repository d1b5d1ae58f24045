/*
 * Holds the default margins before and after a recording and carries them between components
 * through a Parcel.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Default recording margins, in seconds. The Parcel constructor and writeToParcel keep the same
 * field order.
 */
public class TVRecordConfiguration implements Parcelable {
    public int marginBefore;
    public int marginAfter;

    /**
     * Leaves both margins at 0.
     */
    public TVRecordConfiguration() {
    }

    /**
     * marginBefore is read first; swapping the order here or in writeToParcel would silently
     * exchange the two margins, since both are ints.
     */
    public TVRecordConfiguration(Parcel in) {
        marginBefore = in.readInt();
        marginAfter = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(marginBefore);
        dest.writeInt(marginAfter);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        public TVRecordConfiguration createFromParcel(Parcel in) {
            return new TVRecordConfiguration(in);
        }

        public TVRecordConfiguration[] newArray(int size) {
            return new TVRecordConfiguration[size];
        }
    };
}
