/*
 * Describes a MAC filter entry: the base class holds the MAC, the whitelist/blacklist type and a
 * comment. The Result subclass adds a hostname, an id and a LanHost, and makes the whole entry
 * Parcelable. Result writes the inherited fields first, then its own, and reads them back in that
 * order.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class WifiMacFilter {
    public String mac;
    public Type type;
    public String comment;

    public static class Result extends WifiMacFilter implements Parcelable {
        public String hostname;
        public String id;
        public LanHost host;

        public Result() {}

        /**
         * Private, so unparcelling goes only through CREATOR; the inherited fields are filled in
         * here because the base class has no parcel constructor.
         */
        private Result(Parcel source) {
            mac = source.readString();
            type = (Type) source.readSerializable();
            comment = source.readString();
            hostname = source.readString();
            id = source.readString();
            host = source.readParcelable(LanHost.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Returns hostname, which is null when the entry has none.
         */
        @Override
        public String toString() {
            return hostname;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mac);
            dest.writeSerializable(type);
            dest.writeString(comment);
            dest.writeString(hostname);
            dest.writeString(id);
            dest.writeParcelable(host, flags);
        }

        public static final Creator<Result> CREATOR = new Creator<Result>() {
            @Override
            public Result createFromParcel(Parcel source) {
                return new Result(source);
            }

            @Override
            public Result[] newArray(int size) {
                return new Result[size];
            }
        };
    }

    public enum Type {
        whitelist,
        blacklist
    }
}
