package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

/**
 * A channel of a bouquet. The Parcel constructor and writeToParcel keep the same field order.
 */
public class TVBouquetChannel implements Parcelable {
    /**
     * Orders channels by number, lowest first.
     */
    public static final Comparator<TVBouquetChannel> COMPARATOR = new Comparator<TVBouquetChannel>() {
        @Override
        public int compare(TVBouquetChannel c1, TVBouquetChannel c2) {
            return Integer.compare(c1.number, c2.number);
        }
    };

    public String uuid;
    public int number;

    public TVBouquetChannel(Parcel in) {
        uuid = in.readString();
        number = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeInt(number);
    }

    @Override
    public String toString() {
        return number + " " + uuid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        public TVBouquetChannel createFromParcel(Parcel in) {
            return new TVBouquetChannel(in);
        }

        public TVBouquetChannel[] newArray(int size) {
            return new TVBouquetChannel[size];
        }
    };

    public static class Stream {
        /**
         * The declaration order is the order of the source spinner entries; auto stays first.
         */
        public enum Type {
            auto, iptv
        }

        public enum Quality {
            auto
        }
    }
}
