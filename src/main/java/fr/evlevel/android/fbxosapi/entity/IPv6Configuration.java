package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * IPv6 settings as sent to the box. Result adds what the box reports.
 */
public class IPv6Configuration {
    public boolean ipv6Firewall;
    public Delegation[] delegations;

    /**
     * A delegated prefix and the address it is routed to.
     */
    public static class Delegation {
        public String prefix;
        public String nextHop;
    }

    public static class Result extends IPv6Configuration implements Parcelable {
        public String ipv6ll;

        public Result(Parcel in) {
            ipv6ll = in.readString();
            ipv6Firewall = in.readInt() == 1;
            // Delegations are written as a count, then prefix and next hop of each one.
            int count = in.readInt();
            if (count >= 0) {
                delegations = new Delegation[count];
                for (int i = 0; i < count; i++) {
                    Delegation delegation = new Delegation();
                    delegation.prefix = in.readString();
                    delegation.nextHop = in.readString();
                    delegations[i] = delegation;
                }
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order must match the Parcel constructor. A null array is written as -1.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(ipv6ll);
            dest.writeInt(ipv6Firewall ? 1 : 0);
            if (delegations == null) {
                dest.writeInt(-1);
            } else {
                dest.writeInt(delegations.length);
                for (Delegation delegation : delegations) {
                    dest.writeString(delegation.prefix);
                    dest.writeString(delegation.nextHop);
                }
            }
        }

        public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
            @Override
            public Result createFromParcel(Parcel in) {
                return new Result(in);
            }

            @Override
            public Result[] newArray(int size) {
                return new Result[size];
            }
        };
    }
}
