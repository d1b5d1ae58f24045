/*
 * Holds a custom Wi-Fi key record: its id, a remaining value, the users of the key with their LAN
 * hosts, and the Params the key was created with. Params itself is not Parcelable, so the outer
 * class writes its five fields inline after the user list and reads them back in the same order.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class WifiCustomKey implements Parcelable {
    public long id;
    public long remaining;
    public List<User> users;

    /**
     * One user of the key, pairing a hostname with a LanHost that is parcelled through that
     * class's own loader.
     */
    public static class User implements Parcelable {
        public String hostname;
        public LanHost host;

        public User(Parcel source) {
            hostname = source.readString();
            host = source.readParcelable(LanHost.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(hostname);
            dest.writeParcelable(host, flags);
        }

        public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
            @Override
            public User createFromParcel(Parcel source) {
                return new User(source);
            }

            @Override
            public User[] newArray(int size) {
                return new User[size];
            }
        };
    }

    public static class Params {
        public enum AccessType {
             full,
             net_only
        }

        public String description;
        public String key;
        public int maxUseCount;
        public long duration;
        public AccessType accessType;
    }

    public Params params;

    /**
     * Params is always allocated here, so params is never null after unparcelling. users is
     * rebuilt with User.CREATOR to match writeTypedList in writeToParcel.
     */
    public WifiCustomKey(Parcel source) {
        id = source.readLong();
        remaining = source.readLong();
        users = source.createTypedArrayList(User.CREATOR);
        params = new Params();
        params.description = source.readString();
        params.key = source.readString();
        params.maxUseCount = source.readInt();
        params.duration = source.readLong();
        params.accessType = (Params.AccessType) source.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Dereferences params, so an instance built another way must have params set before it is
     * parcelled.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(remaining);
        dest.writeTypedList(users);
        dest.writeString(params.description);
        dest.writeString(params.key);
        dest.writeInt(params.maxUseCount);
        dest.writeLong(params.duration);
        dest.writeSerializable(params.accessType);
    }

    public static final Parcelable.Creator<WifiCustomKey> CREATOR = new Parcelable.Creator<WifiCustomKey>() {
        @Override
        public WifiCustomKey createFromParcel(Parcel source) {
            return new WifiCustomKey(source);
        }

        @Override
        public WifiCustomKey[] newArray(int size) {
            return new WifiCustomKey[size];
        }
    };
}
