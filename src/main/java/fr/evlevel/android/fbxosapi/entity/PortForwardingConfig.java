/*
 * Describes a port forwarding rule: which WAN port range and protocol go to which LAN address and
 * port, optionally limited to a source address. The base class holds the rule in nullable wrapper
 * types. Result adds the id, the matching LanHost and its hostname, and parcels everything.
 * Missing ports become -1 on write and turn back into null on read.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class PortForwardingConfig {
    public String srcIp;
    public Integer wanPortStart;
    public Integer lanPort;
    public Integer wanPortEnd;
    public Boolean enabled;
    public String comment;
    public String lanIp;
    public Protocol ipProto;

    public static class Result extends PortForwardingConfig implements Parcelable {
        public long id;
        public LanHost host;
        public String hostname;

        public Result() {
        }

        public Result(Parcel in) {
            id = in.readLong();
            hostname = in.readString();
            host = in.readParcelable(LanHost.class.getClassLoader());
            // enabled was written as 1 only when it was non-null and true, so a null value comes
            // back as false.
            enabled = in.readInt() == 1;
            ipProto = (Protocol) in.readSerializable();
            // A negative value marks a port that was null when written, so the field stays null.
            // For example, 8080 comes back as 8080, while -1 leaves the field null.
            int port = in.readInt();
            if (port > -1) {
                wanPortStart = port;
            }
            port = in.readInt();
            if (port > -1) {
                wanPortEnd = port;
            }
            lanIp = in.readString();
            port = in.readInt();
            if (port > -1) {
                lanPort = port;
            }
            srcIp = in.readString();
            comment = in.readString();
        }

        public String toString() {
            return comment;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeString(hostname);
            // The nested host is written with flags 0 whatever flags this method received.
            dest.writeParcelable(host, 0);
            dest.writeInt((enabled != null && enabled) ? 1 : 0);
            dest.writeSerializable(ipProto);
            dest.writeInt(wanPortStart != null ? wanPortStart : -1);
            dest.writeInt(wanPortEnd != null ? wanPortEnd : -1);
            dest.writeString(lanIp);
            dest.writeInt(lanPort != null ? lanPort : -1);
            dest.writeString(srcIp);
            dest.writeString(comment);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public PortForwardingConfig.Result createFromParcel(Parcel in) {
                return new Result(in);
            }

            public PortForwardingConfig.Result[] newArray(int size) {
                return new PortForwardingConfig.Result[size];
            }
        };

    }
    public static enum Protocol {
        tcp, udp
    }
}
