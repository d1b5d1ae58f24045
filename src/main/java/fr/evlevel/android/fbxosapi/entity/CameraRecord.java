package fr.evlevel.android.fbxosapi.entity;

/**
 * One recording of a camera.
 */
public class CameraRecord {
    public long id;
    /**
     * Relative to the API base URL.
     */
    public String streamUrl;
    /**
     * Start of the recording, in seconds since the epoch.
     */
    public long timeStart;
}
