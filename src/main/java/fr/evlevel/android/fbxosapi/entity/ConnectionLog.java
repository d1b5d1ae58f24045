/*
 * Records one connection-log event: its type, state, link kind, up and down bandwidth, connection
 * string and date. Instances are moved as Parcels, with writeToParcel and the Parcel constructor
 * sharing one field order.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ConnectionLog implements Parcelable {
    public enum Type {
        link, conn
    }

    public enum State {
        not_available, fault, up, down, training, l2_auth_failed, l3_auth_failed, l3_peer_detected
    }

    public enum Link {
        adsl, vdsl, ftth, ethernet
    }

    public State state;
    public Type type;
    public long bwDown;
    public long bwUp;
    public Link link;
    public String conn;
    public long date;

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ConnectionLog createFromParcel(Parcel parcel) {
            return new ConnectionLog(parcel);
        }

        @Override
        public ConnectionLog[] newArray(int size) {
            return new ConnectionLog[size];
        }
    };

    public ConnectionLog(Parcel parcel) {
        state = (State) parcel.readSerializable();
        type = (Type) parcel.readSerializable();
        bwDown = parcel.readLong();
        bwUp = parcel.readLong();
        // link travels as its ordinal, with -1 standing for null. For example, vdsl is written as
        // 1 and read back as Link.values()[1], so both sides must share the same constant order.
        int idx = parcel.readInt();
        link = idx >= 0 ? Link.values()[idx] : null;
        conn = parcel.readString();
        date = parcel.readLong();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeSerializable(state);
        parcel.writeSerializable(type);
        parcel.writeLong(bwDown);
        parcel.writeLong(bwUp);
        parcel.writeInt(link != null ? link.ordinal() : -1);
        parcel.writeString(conn);
        parcel.writeLong(date);
    }
}
