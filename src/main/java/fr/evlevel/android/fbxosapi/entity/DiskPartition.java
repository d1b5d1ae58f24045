/*
 * Describes one partition of a disk: its state, filesystem type, label, path, byte counts and fsck
 * result. Instances are moved as Parcels in a fixed field order. The two transient flags are left
 * out of Gson's field mapping but are still written to and read from the Parcel, so a parcelled
 * copy keeps them.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DiskPartition implements Parcelable {
    public enum State {
        error, checking, formatting, mounting, maintenance, mounted, umounting, umounted, ejecting
    }

    public enum FsType {
        empty, unknown, xfs, ext4, vfat, ntf, hf, hfsplus, swap, exfat
    }

    public enum FsckResult {
        no_run_yet, running, fs_clean, fs_corrected, fs_needs_correction, failed
    }

    public long id;
    public long diskId;
    public State state;
    public FsType fstype;
    public String label;
    public String path;
    public long totalBytes;
    public long usedBytes;
    public long freeBytes;
    public FsckResult fsckResult;

    /**
     * transient keeps these out of Gson parsing, so after parsing they hold false until code sets
     * them.
     */
    public transient boolean ejectable;
    public transient boolean isDiskBusy;

    public DiskPartition(Parcel in) {
        ejectable = false;
        isDiskBusy = false;

        id = in.readLong();
        diskId = in.readLong();
        state = (State) in.readSerializable();
        fstype = (FsType) in.readSerializable();
        label = in.readString();
        path = in.readString();
        totalBytes = in.readLong();
        usedBytes = in.readLong();
        freeBytes = in.readLong();
        fsckResult = (FsckResult) in.readSerializable();
        // These are read last, as 1 or 0, matching their position at the end of writeToParcel.
        ejectable = in.readInt() == 1;
        isDiskBusy = in.readInt() == 1;
    }

    @Override
    public String toString() {
        // Returns label, which may be null.
        return label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(id);
        parcel.writeLong(diskId);
        parcel.writeSerializable(state);
        parcel.writeSerializable(fstype);
        parcel.writeString(label);
        parcel.writeString(path);
        parcel.writeLong(totalBytes);
        parcel.writeLong(usedBytes);
        parcel.writeLong(freeBytes);
        parcel.writeSerializable(fsckResult);
        parcel.writeInt(ejectable ? 1 : 0);
        parcel.writeInt(isDiskBusy ? 1 : 0);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public DiskPartition createFromParcel(Parcel in) {
            return new DiskPartition(in);
        }

        @Override
        public DiskPartition[] newArray(int size) {
            return new DiskPartition[size];
        }
    };
}
