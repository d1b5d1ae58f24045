package fr.evlevel.android.fbxosapi.entity;

import com.google.gson.JsonObject;

/**
 * A disk that can hold recordings. recordTime gives the seconds left, keyed by stream type name
 * and then by quality name.
 */
public class TVRecordMedia {
    public String media;
    public JsonObject recordTime;

    /**
     * Returns media; the disk spinner shows it as the label.
     */
    @Override
    public String toString() {
        return media;
    }
}
