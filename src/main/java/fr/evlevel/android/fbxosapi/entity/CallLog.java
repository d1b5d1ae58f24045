/*
 * Describes one call-log entry, filled from JSON by field mapping and passed between Android
 * components as a Parcel. writeToParcel and the Parcel constructor must keep the same field order.
 * COMPARATOR sorts new entries before the others and, within each group, puts later datetimes
 * first.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

public class CallLog implements Parcelable {
    public static final Comparator<? super CallLog> COMPARATOR = new Comparator<CallLog>() {
        @Override
        public int compare(CallLog v1, CallLog v2) {
            // When two entries differ in isNew, the flag alone decides the order and dates are
            // ignored.
            if (v1.isNew != v2.isNew)
                return v1.isNew ? -1 : 1;

            // Sorts by descending datetime: with v1 at 100 and v2 at 200 the result is 100, a
            // positive value, so v2 sorts ahead of v1.
            return (int) (v2.datetime - v1.datetime);
        }
    };

    public enum Type {
        missed, accepted, outgoing
    }

    /**
     * The JSON key is "new", which is a Java keyword and so cannot be a field name.
     */
    @SerializedName("new")
    public boolean isNew;
    public int duration;
    public String number;
    public String name;
    public Type type;
    public long datetime;
    public long id;
    public long contactId;
    public long lineId;

    public CallLog(Parcel parcel) {
        number = parcel.readString();
        name = parcel.readString();
        type = (Type) parcel.readSerializable();
        duration = parcel.readInt();
        datetime = parcel.readLong();
        id = parcel.readLong();
        contactId = parcel.readLong();
        lineId = parcel.readLong();
        // The flag travels as an int, 1 for true and 0 for false, matching writeToParcel.
        isNew = parcel.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(number);
        parcel.writeString(name);
        parcel.writeSerializable(type);
        parcel.writeInt(duration);
        parcel.writeLong(datetime);
        parcel.writeLong(id);
        parcel.writeLong(contactId);
        parcel.writeLong(lineId);
        parcel.writeInt(isNew ? 1 : 0);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public CallLog createFromParcel(Parcel parcel) {
            return new CallLog(parcel);
        }

        @Override
        public CallLog[] newArray(int size) {
            return new CallLog[size];
        }
    };
}
