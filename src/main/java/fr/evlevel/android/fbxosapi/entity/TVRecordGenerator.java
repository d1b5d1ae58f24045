/*
 * Models a recording the box repeats on chosen weekdays, with the same editable fields as TVRecord
 * so the recording dialog can work on either through RecordDataInterface. It is built from a
 * TVRecord plus day flags, or rebuilt from a Parcel. repeatDays may hold any length or be null,
 * and getCheckedRepeatDays always returns a seven-entry copy.
 */
package fr.evlevel.android.fbxosapi.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A recording repeated on some weekdays. repeatDays has one flag per entry of the repeat-days
 * list (7). Times and margins are in seconds. The Parcel constructor and writeToParcel keep the
 * same field order.
 */
public class TVRecordGenerator implements RecordDataInterface, Parcelable {
    public Long id;
    public String name;
    public String subname;
    public String channelUuid;
    public long start;
    public long end;
    public TVRecord.Quality channelQuality;
    public TVBouquetChannel.Stream.Type channelType;
    public int marginBefore;
    public int marginAfter;
    public String media;
    /**
     * Stored as given, with no copy or length check; code that needs exactly seven entries calls
     * getCheckedRepeatDays.
     */
    public boolean[] repeatDays;

    /**
     * A new generator (no id yet) that repeats the given record on the checked days.
     */
    public TVRecordGenerator(TVRecord record, boolean[] repeatDays) {
        // The record's id, state, channelName and enabled flag are not carried over.
        name = record.name;
        subname = record.subname;
        channelUuid = record.channelUuid;
        start = record.start;
        end = record.end;
        channelQuality = record.channelQuality;
        channelType = record.channelType;
        marginBefore = record.marginBefore;
        marginAfter = record.marginAfter;
        media = record.media;
        // The setter keeps the caller's array itself, so later changes to that array show up here.
        setCheckedRepeatDays(repeatDays);
    }

    public TVRecordGenerator(Parcel in) {
        // repeatDays comes last and is read with createBooleanArray, which gives null when a null
        // array was written.
        id = (Long) in.readValue(Long.class.getClassLoader());
        name = in.readString();
        subname = in.readString();
        channelUuid = in.readString();
        start = in.readLong();
        end = in.readLong();
        channelQuality = (TVRecord.Quality) in.readSerializable();
        channelType = (TVBouquetChannel.Stream.Type) in.readSerializable();
        marginBefore = in.readInt();
        marginAfter = in.readInt();
        media = in.readString();
        repeatDays = in.createBooleanArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeString(subname);
        dest.writeString(channelUuid);
        dest.writeLong(start);
        dest.writeLong(end);
        dest.writeSerializable(channelQuality);
        dest.writeSerializable(channelType);
        dest.writeInt(marginBefore);
        dest.writeInt(marginAfter);
        dest.writeString(media);
        dest.writeBooleanArray(repeatDays);
    }

    /**
     * Returns a copy with 7 entries, all false when the box sent none.
     */
    public boolean[] getCheckedRepeatDays() {
        boolean[] days = new boolean[7];
        if (repeatDays != null) {
            // At most seven entries are copied: a five-entry array fills days 0 to 4 and leaves 5
            // and 6 false, and a nine-entry array loses its last two.
            System.arraycopy(repeatDays, 0, days, 0, Math.min(repeatDays.length, days.length));
        }
        // Editing the returned copy leaves repeatDays unchanged; pass it back through
        // setCheckedRepeatDays to keep the edits.
        return days;
    }

    public void setCheckedRepeatDays(boolean[] checkedRepeatDays) {
        repeatDays = checkedRepeatDays;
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
        // Uses the current start, so set the start first; start 72000 with duration 3600 gives end
        // 75600.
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
        // A null quality gives the ordinal of auto, 0, the first spinner entry; hd gives 1.
        return channelQuality != null ? channelQuality.ordinal() : TVRecord.Quality.auto.ordinal();
    }

    @Override
    public int getChannelTypeIndex() {
        return channelType != null ? channelType.ordinal() : TVBouquetChannel.Stream.Type.auto.ordinal();
    }

    @Override
    public void setChannelQuality(TVRecord.Quality quality) {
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

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks this field up by name, so it must stay public static.
     */
    public static final Creator CREATOR = new Creator() {
        public TVRecordGenerator createFromParcel(Parcel in) {
            return new TVRecordGenerator(in);
        }

        public TVRecordGenerator[] newArray(int size) {
            return new TVRecordGenerator[size];
        }
    };
}
