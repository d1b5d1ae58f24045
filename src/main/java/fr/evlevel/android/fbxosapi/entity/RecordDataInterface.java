package fr.evlevel.android.fbxosapi.entity;

/**
 * What the recording dialog edits, for a single recording or a repeating one. Times and margins
 * are in seconds.
 */
public interface RecordDataInterface {
    /**
     * Null until the box has created the record.
     */
    Long getId();

    long getStartTime();

    void setStartTime(long startTime);

    long getEndTime();

    void setEndTime(long endTime);

    /**
     * Sets the end to the current start plus duration.
     */
    void setDuration(int duration);

    String getName();

    void setName(String name);

    String getSubname();

    void setSubname(String subname);

    String getChannelUuid();

    void setChannelUuid(String channelUuid);

    /**
     * Ordinal of the TVRecord.Quality, auto when unset.
     */
    int getQualityIndex();

    /**
     * Ordinal of the TVBouquetChannel.Stream.Type, auto when unset.
     */
    int getChannelTypeIndex();

    void setChannelQuality(TVRecord.Quality quality);

    /**
     * Null means auto and is left out of the request.
     */
    void setChannelType(TVBouquetChannel.Stream.Type type);

    int getMarginBefore();

    int getMarginAfter();

    void setMargins(int marginBefore, int marginAfter);

    String getMedia();

    void setMedia(String media);
}
