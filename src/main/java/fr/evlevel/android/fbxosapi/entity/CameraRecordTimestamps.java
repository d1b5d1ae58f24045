package fr.evlevel.android.fbxosapi.entity;

import java.util.List;

/**
 * Request body naming the camera records to delete.
 */
public class CameraRecordTimestamps {
    public List<Long> timestamps;

    public CameraRecordTimestamps(List<Long> timestamps) {
        this.timestamps = timestamps;
    }
}
