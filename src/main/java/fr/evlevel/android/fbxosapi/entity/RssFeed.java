/*
 * Holds one RSS feed with its fetch status, read and unread counts, auto-download flag, fetch and
 * publication timestamps and last error. It is parcelled field by field in declaration order.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class RssFeed implements Parcelable {
    public long id;
    public Status status;
    public String url;
    public String title;
    public String desc;
    public String imageUrl;
    public int nbRead;
    public int nbUnread;
    public boolean autoDownload;
    public long fetchTs;
    public long pubTs;
    public DownloadTask.Error error;

    public RssFeed(Parcel in) {
        id = in.readLong();
        status = (Status) in.readSerializable();
        url = in.readString();
        title = in.readString();
        desc = in.readString();
        imageUrl = in.readString();
        nbRead = in.readInt();
        nbUnread = in.readInt();
        // Stored as an int; only 1 reads back as true.
        autoDownload = in.readInt() == 1;
        fetchTs = in.readLong();
        pubTs = in.readLong();
        error = (DownloadTask.Error) in.readSerializable();
    }

    /**
     * Returns the title, which may be null.
     */
    public String toString() {
        return title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeSerializable(status);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(desc);
        dest.writeString(imageUrl);
        dest.writeInt(nbRead);
        dest.writeInt(nbUnread);
        dest.writeInt(autoDownload ? 1 : 0);
        dest.writeLong(fetchTs);
        dest.writeLong(pubTs);
        // A null error is replaced by DownloadTask.Error.none on this object itself before
        // writing. After parcelling, the field is no longer null here, and the copy read back
        // holds none instead of null.
        if (error == null) error = DownloadTask.Error.none;
        dest.writeSerializable(error);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public enum Status {
        ready, fetching, error
    }

    public static final Creator CREATOR = new Creator() {
        public RssFeed createFromParcel(Parcel in) {
            return new RssFeed(in);
        }

        public RssFeed[] newArray(int size) {
            return new RssFeed[size];
        }
    };
}
