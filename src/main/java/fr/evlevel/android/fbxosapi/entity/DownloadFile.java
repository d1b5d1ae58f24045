/*
 * Describes one file inside a download task: its paths, mime type, received bytes, status,
 * priority, error, size and preview URL. error reuses DownloadTask.Error, so a file and its task
 * share one set of error constants. writeToParcel and the Parcel constructor move every field in
 * the same order.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadFile implements Parcelable {
    public enum Status {
        queued, error, done, downloading
    }

    public enum Priority {
        no_dl, low, normal, high
    }

    public String path;
    public String id;
    public long taskId;
    public String filepath;
    public String mimetype;
    public String name;
    public long rx;
    public Status status;
    public Priority priority;
    public DownloadTask.Error error;
    public long size;
    public String previewUrl;

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DownloadFile> CREATOR = new Creator<DownloadFile>() {
        @Override
        public DownloadFile createFromParcel(Parcel parcel) {
            return new DownloadFile(parcel);
        }

        @Override
        public DownloadFile[] newArray(int size) {
            return new DownloadFile[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. The three enums travel as
     * Serializable, so a null status, priority or error comes back null.
     */
    public DownloadFile(Parcel parcel) {
        path = parcel.readString();
        id = parcel.readString();
        taskId = parcel.readLong();
        filepath = parcel.readString();
        mimetype = parcel.readString();
        name = parcel.readString();
        rx = parcel.readLong();
        status = (Status) parcel.readSerializable();
        priority = (Priority) parcel.readSerializable();
        // Any change to the DownloadTask.Error constants also changes what this field can hold.
        error = (DownloadTask.Error) parcel.readSerializable();
        size = parcel.readLong();
        previewUrl = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(path);
        parcel.writeString(id);
        parcel.writeLong(taskId);
        parcel.writeString(filepath);
        parcel.writeString(mimetype);
        parcel.writeString(name);
        parcel.writeLong(rx);
        parcel.writeSerializable(status);
        parcel.writeSerializable(priority);
        parcel.writeSerializable(error);
        parcel.writeLong(size);
        parcel.writeString(previewUrl);
    }
}
