/*
 * Describes one download job: its type, name, size, transfer counters and rates, percentages,
 * error, timestamps, target directory and status. It defines the Error constants that DownloadFile
 * also uses. writeToParcel and the Parcel constructor move a subset of the fields in one shared
 * order.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadTask implements Parcelable {
    public enum Type {
        bt, nzb, http, ftp
    }

    public enum IoPriority {
        low, normal, high
    }

    public enum Status {
        stopped, queued, starting, downloading, stopping, error, done, checking, repairing, extracting, seeding, retry
    }

    /**
     * DownloadFile reuses this enum, so adding, removing or renaming a constant affects both
     * classes.
     */
    public enum Error {
        none, internal, disk_full, unknown, parse_error,
        http_301, http_400, http_401, http_402, http_403, http_404, http_405, http_406, http_407, http_408, http_409, http_410,
        http_411, http_412, http_413, http_414, http_415, http_416, http_417, http_422, http_423, http_424, http_425, http_426,
        http_427, http_428, http_429, http_430, http_431, http_4xx, http_500, http_501, http_502, http_503, http_504, http_505,
        http_506, http_507, http_508, http_509, http_510, http_511, http_5xx, http_redirections_exceeded,
        nzb_no_group, nzb_not_found, nzb_invalid_crc, nzb_invalid_size, nzb_invalid_filename, nzb_open_failed, nzb_write_failed,
        nzb_missing_size, nzb_decode_error, nzb_missing_segments, nzb_error,
        unknown_host, timeout, bad_authentication, connection_refused, nzb_authentication_required,
        bt_tracker_error, bt_missing_files, bt_file_error, missing_ctx_file
    }

    public long id;
    public Type type;
    public String name;
    public long size;
    public long txBytes;
    public long rxBytes;
    public long txRate;
    public long rxRate;
    public int queuePos;
    public int txPct;
    public int rxPct;
    public Error error;
    public long createdTs;
    public long eta;
    public String downloadDir;
    public Status status;

    /**
     * archivePassword, ioPriority and queuePos are not part of the Parcel layout, so a copy
     * rebuilt from a Parcel holds null, null and 0 for them.
     */
    public String archivePassword;
    public IoPriority ioPriority;
    public int stopRatio;

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public DownloadTask createFromParcel(Parcel parcel) {
            return new DownloadTask(parcel);
        }

        @Override
        public DownloadTask[] newArray(int size) {
            return new DownloadTask[size];
        }
    };

    /**
     * Follows writeToParcel's order exactly, including stopRatio being read just before status at
     * the end.
     */
    public DownloadTask(Parcel parcel) {
        id = parcel.readLong();
        type = (Type) parcel.readSerializable();
        name = parcel.readString();
        size = parcel.readLong();
        txBytes = parcel.readLong();
        rxBytes = parcel.readLong();
        txRate = parcel.readLong();
        rxRate = parcel.readLong();
        txPct = parcel.readInt();
        rxPct = parcel.readInt();
        error = (Error) parcel.readSerializable();
        createdTs = parcel.readLong();
        eta = parcel.readLong();
        downloadDir = parcel.readString();
        stopRatio = parcel.readInt();
        status = (Status) parcel.readSerializable();
    }

    @Override
    public String toString() {
        // Returns name, which may be null.
        return name;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A null error is replaced with none on this object itself, not only in the Parcel. After
        // writing, this task and the copy rebuilt from it both report none instead of null.
        if (error == null) {
            error = Error.none;
        }

        parcel.writeLong(id);
        parcel.writeSerializable(type);
        parcel.writeString(name);
        parcel.writeLong(size);
        parcel.writeLong(txBytes);
        parcel.writeLong(rxBytes);
        parcel.writeLong(txRate);
        parcel.writeLong(rxRate);
        parcel.writeInt(txPct);
        parcel.writeInt(rxPct);
        parcel.writeSerializable(error);
        parcel.writeLong(createdTs);
        parcel.writeLong(eta);
        parcel.writeString(downloadDir);
        parcel.writeInt(stopRatio);
        parcel.writeSerializable(status);
    }
}
