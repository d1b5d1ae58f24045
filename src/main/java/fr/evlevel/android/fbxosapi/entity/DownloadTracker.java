/*
 * Describes one tracker of a download task: leecher and seeder counts, reannounce and interval
 * values, the announce string, enabled and backup flags, and a status. Instances are moved as
 * Parcels, with writeToParcel and the constructor sharing one field order.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadTracker implements Parcelable {
    public enum Status {
        unannounced, announcing, announce_failed, announced
    }

    public int nleechers;
    public int nseeders;
    public int reannounceIn;
    public long taskId;
    public int interval;
    public int minInterval;
    public String announce;
    public boolean isEnabled;
    public boolean isBackup;
    public Status status;

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DownloadTracker> CREATOR = new Parcelable.Creator<DownloadTracker>() {
        @Override
        public DownloadTracker createFromParcel(Parcel parcel) {
            return new DownloadTracker(parcel);
        }

        @Override
        public DownloadTracker[] newArray(int size) {
            return new DownloadTracker[size];
        }
    };

    /**
     * Reads the fields in the same order writeToParcel writes them. The mixed int and long reads
     * must line up exactly, or every later field is misread.
     */
    public DownloadTracker(Parcel parcel) {
        nleechers = parcel.readInt();
        nseeders = parcel.readInt();
        reannounceIn = parcel.readInt();
        taskId = parcel.readLong();
        interval = parcel.readInt();
        minInterval = parcel.readInt();
        announce = parcel.readString();
        // Both flags travel as ints, 1 or 0, isEnabled first and then isBackup; swapping these two
        // reads would silently exchange their values.
        isEnabled = parcel.readInt() == 1;
        isBackup = parcel.readInt() == 1;
        status = (Status) parcel.readSerializable();
    }

    @Override
    public String toString() {
        // Returns the announce string, which may be null.
        return announce;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(nleechers);
        parcel.writeInt(nseeders);
        parcel.writeInt(reannounceIn);
        parcel.writeLong(taskId);
        parcel.writeInt(interval);
        parcel.writeInt(minInterval);
        parcel.writeString(announce);
        parcel.writeInt(isEnabled ? 1 : 0);
        parcel.writeInt(isBackup ? 1 : 0);
        parcel.writeSerializable(status);
    }
}
