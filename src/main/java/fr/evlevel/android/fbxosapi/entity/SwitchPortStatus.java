/*
 * Reports the state of one switch port: link, duplex, speed, mode and the list of hosts with their
 * MAC address and hostname. The port and each Host are parcelled by matching constructor and
 * writeToParcel pairs. The host list travels inside the port's Parcel through writeList and
 * readList.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SwitchPortStatus implements Parcelable {
    public int id;
    public String name;
    public Link link;
    public Duplex duplex;
    public int speed;
    public String mode;
    public List<Host> mac_list;

    public SwitchPortStatus(Parcel in) {
        id = in.readInt();
        name = in.readString();
        link = (Link) in.readSerializable();
        duplex = (Duplex) in.readSerializable();
        speed = in.readInt();
        mode = in.readString();
        // A new list is created because readList appends into an existing list. Host's class
        // loader lets Parcel find its CREATOR.
        mac_list = new ArrayList<>();
        in.readList(mac_list, Host.class.getClassLoader());
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeSerializable(link);
        dest.writeSerializable(duplex);
        dest.writeInt(speed);
        dest.writeString(mode);
        // Each element is written by its runtime type, so the list must hold Host objects for
        // readList to rebuild it.
        dest.writeList(mac_list);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SwitchPortStatus> CREATOR = new Creator<SwitchPortStatus>() {
        @Override
        public SwitchPortStatus createFromParcel(Parcel in) {
            return new SwitchPortStatus(in);
        }

        @Override
        public SwitchPortStatus[] newArray(int size) {
            return new SwitchPortStatus[size];
        }
    };

    public static enum Link {
        up, down
    }

    /**
     * A separate type from SwitchPortConfiguration.Duplex, so values cannot be assigned across the
     * two.
     */
    public static enum Duplex {
        half, full
    }

    /**
     * One host listed on the port, parcelled as its MAC and then its hostname.
     */
    public static class Host implements Parcelable {
        public String mac;
        public String hostname;

        public Host(Parcel in) {
            mac = in.readString();
            hostname = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mac);
            dest.writeString(hostname);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Host> CREATOR = new Creator<Host>() {
            @Override
            public Host createFromParcel(Parcel in) {
                return new Host(in);
            }

            @Override
            public Host[] newArray(int size) {
                return new Host[size];
            }
        };

    }

}
