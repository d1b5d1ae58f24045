/*
 * Records one WPS session with the station MAC, SSID, start and end date values, an active flag,
 * an id, the result and a BSS uuid, all parcelled field by field in one fixed order.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class WpsSession implements Parcelable {
    public enum Result {
        failed_unknown,
        failed_timeout,
        failed_overlap,
        success,
        user_canceled,
        self_canceled
    }

    public String mac;
    public long endDate;
    public String ssid;
    public boolean active;
    public long id;
    public long startDate;

    public Result result;
    public String bssUuid;

    /**
     * active is one byte, where nonzero means true, to match writeByte; result is restored through
     * Java serialization of the enum, which stores the constant name.
     */
    public WpsSession(Parcel source) {
        mac = source.readString();
        endDate = source.readLong();
        ssid = source.readString();
        active = (source.readByte() != 0);
        id = source.readLong();
        startDate = source.readLong();
        result = (Result) source.readSerializable();
        bssUuid = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeLong(endDate);
        dest.writeString(ssid);
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeLong(id);
        dest.writeLong(startDate);
        dest.writeSerializable(result);
        dest.writeString(bssUuid);
    }

    public static final Parcelable.Creator<WpsSession> CREATOR = new Parcelable.Creator<WpsSession>() {
        @Override
        public WpsSession createFromParcel(Parcel source) {
            return new WpsSession(source);
        }

        @Override
        public WpsSession[] newArray(int size) {
            return new WpsSession[size];
        }
    };
}
