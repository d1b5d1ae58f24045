/*
 * Holds a Wi-Fi schedule: a planning switch, a resolution and an array of on/off slots. The array
 * is written as one Java-serialized object, so it round-trips whole, including a null array.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class WifiPlanning implements Parcelable {
    public enum MappingItem {
        on,
        off
    }

    public boolean usePlanning;
    public Integer resolution;
    public MappingItem[] mapping;

    /**
     * resolution is boxed; readInt's value is autoboxed, so it is never null after unparcelling.
     * writeToParcel unboxes it, so it must be set before the object is written.
     */
    public WifiPlanning(Parcel source) {
        usePlanning = source.readInt() == 1;
        resolution = source.readInt();
        mapping = (MappingItem[]) source.readSerializable();
    }

    public WifiPlanning() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(usePlanning ? 1 : 0);
        dest.writeInt(resolution);
        dest.writeSerializable(mapping);
    }

    public static final Parcelable.Creator<WifiPlanning> CREATOR = new Parcelable.Creator<WifiPlanning>() {
        @Override
        public WifiPlanning createFromParcel(Parcel source) {
            return new WifiPlanning(source);
        }

        @Override
        public WifiPlanning[] newArray(int size) {
            return new WifiPlanning[size];
        }
    };
}
