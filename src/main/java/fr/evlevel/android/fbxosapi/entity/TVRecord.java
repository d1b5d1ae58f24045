/*
 * Models one recording for the record lists and the recording dialog: public fields hold the data,
 * and the RecordDataInterface methods let the dialog edit those same fields as it would a
 * repeating recording. Records cross components as Parcels, and Finished appends its own fields
 * after the base ones. COMPARATOR groups records by local day through startOfDay, and
 * Finished.COMPARATOR groups them by archived.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A single recording. start and end are in seconds, margins too. The Parcel constructor and
 * writeToParcel keep the same field order.
 */
public class TVRecord implements RecordDataInterface, Parcelable {
    /**
     * Orders records by the day they start, so that the list's own sort decides within a day.
     */
    public static final Comparator<TVRecord> COMPARATOR = new Comparator<TVRecord>() {
        @Override
        public int compare(TVRecord r1, TVRecord r2) {
            // Both sides go through startOfDay, so records at 23:59 and 00:01 the next day compare
            // apart, while two on one day compare equal whatever their hours.
            return Long.compare(startOfDay(r1.start), startOfDay(r2.start));
        }
    };

    /**
     * Written with writeSerializable, so a null state comes back as null after a Parcel round
     * trip.
     */
    public enum State {
        waiting_start_time, starting, running, running_error, start_error, finished, failed, disabled
    }

    /**
     * The declaration order is the order of the quality spinner entries; auto stays first.
     */
    public enum Quality {
        auto, hd
    }

    public Long id;
    public State state;
    public String name;
    public String subname;
    public String channelUuid;
    public String channelName;
    public long start;
    public long end;
    /**
     * True for records built with the no-argument constructor; the Parcel constructor overwrites
     * it.
     */
    public boolean enabled = true;
    public boolean hasRecordGen;
    public long recordGenId;
    public Quality channelQuality;
    public TVBouquetChannel.Stream.Type channelType;
    public int marginBefore;
    public int marginAfter;
    public String media;

    public TVRecord() {
    }

    public TVRecord(Parcel in) {
        // readValue returns null when writeValue was given null, so a record without an id keeps
        // none after the round trip.
        id = (Long) in.readValue(Long.class.getClassLoader());
        state = (State) in.readSerializable();
        name = in.readString();
        subname = in.readString();
        channelUuid = in.readString();
        channelName = in.readString();
        start = in.readLong();
        end = in.readLong();
        // Booleans travel as ints: 1 reads as true and any other value as false.
        enabled = in.readInt() == 1;
        hasRecordGen = in.readInt() == 1;
        recordGenId = in.readLong();
        channelQuality = (Quality) in.readSerializable();
        channelType = (TVBouquetChannel.Stream.Type) in.readSerializable();
        marginBefore = in.readInt();
        marginAfter = in.readInt();
        media = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write must sit at the same position as its read in the Parcel constructor; Finished
        // writes its fields after this call, so new base fields belong in this method.
        dest.writeValue(id);
        dest.writeSerializable(state);
        dest.writeString(name);
        dest.writeString(subname);
        dest.writeString(channelUuid);
        dest.writeString(channelName);
        dest.writeLong(start);
        dest.writeLong(end);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(hasRecordGen ? 1 : 0);
        dest.writeLong(recordGenId);
        dest.writeSerializable(channelQuality);
        dest.writeSerializable(channelType);
        dest.writeInt(marginBefore);
        dest.writeInt(marginAfter);
        dest.writeString(media);
    }

    /**
     * Truncates a time in seconds to local midnight in the default time zone and returns
     * milliseconds; only the comparator uses it, so the unit differing from start is harmless. In
     * a UTC zone, 90000 s gives 86400000 ms.
     */
    private static long startOfDay(long seconds) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(seconds * 1000L);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * start is in seconds and Date takes milliseconds.
     */
    public Date getStartDate() {
        return new Date(start * 1000L);
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public long getStartTime() {
        return start;
    }

    @Override
    public void setStartTime(long startTime) {
        start = startTime;
    }

    @Override
    public long getEndTime() {
        return end;
    }

    @Override
    public void setEndTime(long endTime) {
        end = endTime;
    }

    @Override
    public void setDuration(int duration) {
        // After a later setStartTime, end is not moved, so set the start first. Start 3600 with
        // duration 1800 gives end 5400.
        end = start + duration;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getSubname() {
        return subname;
    }

    @Override
    public void setSubname(String subname) {
        this.subname = subname;
    }

    @Override
    public String getChannelUuid() {
        return channelUuid;
    }

    @Override
    public void setChannelUuid(String channelUuid) {
        this.channelUuid = channelUuid;
    }

    @Override
    public int getQualityIndex() {
        // auto is declared first, so a null quality gives 0 and hd gives 1.
        return channelQuality != null ? channelQuality.ordinal() : Quality.auto.ordinal();
    }

    @Override
    public int getChannelTypeIndex() {
        return channelType != null ? channelType.ordinal() : TVBouquetChannel.Stream.Type.auto.ordinal();
    }

    @Override
    public void setChannelQuality(Quality quality) {
        channelQuality = quality;
    }

    @Override
    public void setChannelType(TVBouquetChannel.Stream.Type type) {
        channelType = type;
    }

    @Override
    public int getMarginBefore() {
        return marginBefore;
    }

    @Override
    public int getMarginAfter() {
        return marginAfter;
    }

    @Override
    public void setMargins(int marginBefore, int marginAfter) {
        this.marginBefore = marginBefore;
        this.marginAfter = marginAfter;
    }

    @Override
    public String getMedia() {
        return media;
    }

    @Override
    public void setMedia(String media) {
        this.media = media;
    }

    /**
     * Returns name; the record list shows it as the row title.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks this field up by name, so it must stay public static final.
     */
    public static final Creator CREATOR = new Creator() {
        public TVRecord createFromParcel(Parcel in) {
            return new TVRecord(in);
        }

        public TVRecord[] newArray(int size) {
            return new TVRecord[size];
        }
    };

    /**
     * A finished recording. archived is set by the app, not by the box, so it is not sent.
     */
    public static class Finished extends TVRecord {
        /**
         * Puts new recordings before archived ones; the list's own sort decides within each group.
         */
        public static final Comparator<Finished> COMPARATOR = new Comparator<Finished>() {
            @Override
            public int compare(Finished r1, Finished r2) {
                return Boolean.compare(r1.archived, r2.archived);
            }
        };

        /**
         * Still written to the Parcel below, so archived survives passing between components.
         */
        public transient boolean archived;
        public String path;

        public Finished() {
            // The Parcel constructor replaces this state with the one that was written.
            state = State.finished;
        }

        public Finished(Parcel in) {
            // Base fields come first, in the base order, because writeToParcel writes them first
            // through super.
            super(in);
            archived = in.readInt() == 1;
            path = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(archived ? 1 : 0);
            dest.writeString(path);
        }

        /**
         * Hides TVRecord.CREATOR; reading a Finished with the base creator would stop after the
         * base fields and lose archived and path.
         */
        public static final Creator CREATOR = new Creator() {
            public Finished createFromParcel(Parcel in) {
                return new Finished(in);
            }

            public Finished[] newArray(int size) {
                return new Finished[size];
            }
        };
    }
}
