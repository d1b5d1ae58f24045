/*
 * Holds the duplex and speed settings of a switch port. Result adds the port id and parcels the
 * id, then duplex, then speed, and reads them back in that order.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class SwitchPortConfiguration {
    public Duplex duplex;
    /**
     * Speed is a string here, unlike the int speed in SwitchPortStatus.
     */
    public String speed;
    
    public static class Result extends SwitchPortConfiguration implements Parcelable {
        public int id;

        public Result(Parcel in) {
            id = in.readInt();
            duplex = (Duplex) in.readSerializable();
            speed = in.readString();
        }


        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeSerializable(duplex);
            dest.writeString(speed);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Result> CREATOR = new Creator<Result>() {
            @Override
            public Result createFromParcel(Parcel in) {
                return new Result(in);
            }

            @Override
            public Result[] newArray(int size) {
                return new Result[size];
            }
        };

    }

    /**
     * Unlike SwitchPortStatus.Duplex, this set includes auto.
     */
    public enum Duplex {
        auto, full, half
    }


}
