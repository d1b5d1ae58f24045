/*
 * Describes one blacklisted host entry: its expire value, a global flag and the reason. It is
 * parcelled in the order host, expire, global, reason. The Creator is typed, so createFromParcel
 * returns a DownloadBlacklist without a cast.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadBlacklist implements Parcelable {
    public enum Reason {
        not_blacklisted, crypto_not_supported, connect_fail, hs_timeout, hs_failed, hs_crypt_failed, hs_crypto_disabled,
        torrent_not_found, read_failed, write_failed, crap_received, conn_closed, timeout, blocklist, user
    }

    public String host;
    public int expire;
    public boolean global;
    public Reason reason;

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DownloadBlacklist> CREATOR = new Parcelable.Creator<DownloadBlacklist>() {
        @Override
        public DownloadBlacklist createFromParcel(Parcel parcel) {
            return new DownloadBlacklist(parcel);
        }

        @Override
        public DownloadBlacklist[] newArray(int size) {
            return new DownloadBlacklist[size];
        }
    };

    /**
     * Leaves every field at its default: host and reason null, expire 0 and global false.
     */
    public DownloadBlacklist() {
    }

    public DownloadBlacklist(Parcel parcel) {
        host = parcel.readString();
        expire = parcel.readInt();
        // global travels as an int, 1 for true and 0 for false.
        global = parcel.readInt() == 1;
        reason = (Reason) parcel.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(host);
        parcel.writeInt(expire);
        parcel.writeInt(global ? 1 : 0);
        parcel.writeSerializable(reason);
    }
}
