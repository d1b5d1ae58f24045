package fr.evlevel.android.fbxosapi.entity;

/**
 * Default recording margins, in seconds.
 */
public class TVRecordConfiguration {
    public int marginBefore;
    public int marginAfter;
}
