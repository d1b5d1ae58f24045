/*
 * Describes a parental-control filter: the devices it covers by MAC and host, whether it is forced
 * and in which mode, and any temporary mode with its expiry. The base class carries the editable
 * settings and is not Parcelable. Result adds the id, address, scheduling mode, next change and
 * current filter state, and parcels both its own and the inherited fields in one fixed order.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ParentalFilter {
    public String desc;
    public ArrayList<String> macs;
    public ArrayList<String> hosts;
    public Boolean forced;
    public ParentalControlConfiguration.Mode forcedMode;
    public Long tmpModeExpire;
    public ParentalControlConfiguration.Mode tmpMode;

    public static class Result extends ParentalFilter implements Parcelable {
        public long id;
        public String ip;
        public SchedulingMode schedulingMode;
        public long nextChange;
        public ParentalControlConfiguration.Mode filterState;

        public Result() {

        }

        /**
         * Nullable wrappers do not survive the round trip: a null forced reads back as false and a
         * null tmpModeExpire reads back as 0. Both string lists are created here because
         * readStringList fills an existing list.
         */
        public Result(Parcel in) {
            id = in.readLong();
            ip = in.readString();
            schedulingMode = (SchedulingMode) in.readSerializable();
            nextChange = in.readLong();
            macs = new ArrayList<String>();
            in.readStringList(macs);
            hosts = new ArrayList<String>();
            in.readStringList(hosts);
            desc = in.readString();
            forced = in.readInt() == 1;
            forcedMode = (ParentalControlConfiguration.Mode) in.readSerializable();
            tmpModeExpire = in.readLong();
            tmpMode = (ParentalControlConfiguration.Mode) in.readSerializable();
            filterState = (ParentalControlConfiguration.Mode) in.readSerializable();
        }

        public String toString() {
            return desc;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeString(ip);
            dest.writeSerializable(schedulingMode);
            dest.writeLong(nextChange);
            dest.writeStringList(macs);
            dest.writeStringList(hosts);
            dest.writeString(desc);
            // Null and false both become 0, and true becomes 1.
            dest.writeInt((forced != null && forced) ? 1 : 0);
            dest.writeSerializable(forcedMode);
            // A null expiry is written as 0, the same value an explicit 0 would give.
            dest.writeLong(tmpModeExpire != null ? tmpModeExpire : 0);
            dest.writeSerializable(tmpMode);
            dest.writeSerializable(filterState);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public Result createFromParcel(Parcel in) {
                return new Result(in);
            }

            public Result[] newArray(int size) {
                return new Result[size];
            }
        };

        public enum SchedulingMode {
            planning, forced, temporary
        }
    }
}
