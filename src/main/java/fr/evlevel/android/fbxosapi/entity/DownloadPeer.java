/*
 * Describes one peer of a download: its protocol and origin, progress, score, address, rates and
 * totals, client, country code, state and an int array of requests. Instances are moved as
 * Parcels, and writeToParcel fixes the field order that the constructor must follow.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadPeer implements Parcelable {
    public enum Protocol {
        tcp, tcp_obfuscated, udp
    }

    public enum Origin {
        tracker, incoming, dht, pex, user
    }

    public enum State {
        disconnected, connecting, handshaking, ready
    }

    public Protocol protocol;
    public Origin origin;
    public int progress;
    public int rxRate;
    public int txRate;
    public String host;
    public int port;
    public int score;
    public long rx;
    public long tx;
    public String client;
    public String countryCode;
    public State state;
    public int[] requests;

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DownloadPeer> CREATOR = new Parcelable.Creator<DownloadPeer>() {
        @Override
        public DownloadPeer createFromParcel(Parcel parcel) {
            return new DownloadPeer(parcel);
        }

        @Override
        public DownloadPeer[] newArray(int size) {
            return new DownloadPeer[size];
        }
    };

    /**
     * The Parcel order differs from the declaration order: score comes right after progress, and
     * each rate is followed by its total (rxRate then rx, txRate then tx). Reading in declaration
     * order instead would misalign every later field.
     */
    public DownloadPeer(Parcel parcel) {
        protocol = (Protocol) parcel.readSerializable();
        origin = (Origin) parcel.readSerializable();
        progress = parcel.readInt();
        score = parcel.readInt();
        host = parcel.readString();
        port = parcel.readInt();
        rxRate = parcel.readInt();
        rx = parcel.readLong();
        txRate = parcel.readInt();
        tx = parcel.readLong();
        client = parcel.readString();
        countryCode = parcel.readString();
        state = (State) parcel.readSerializable();
        // createIntArray reads the length-prefixed data that writeIntArray wrote, and a null array
        // comes back as null.
        requests = parcel.createIntArray();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeSerializable(protocol);
        parcel.writeSerializable(origin);
        parcel.writeInt(progress);
        parcel.writeInt(score);
        parcel.writeString(host);
        parcel.writeInt(port);
        parcel.writeInt(rxRate);
        parcel.writeLong(rx);
        parcel.writeInt(txRate);
        parcel.writeLong(tx);
        parcel.writeString(client);
        parcel.writeString(countryCode);
        parcel.writeSerializable(state);
        parcel.writeIntArray(requests);
    }
}
