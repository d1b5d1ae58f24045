package fr.evlevel.android.fbxosapi.entity;

/**
 * A camera known to the box, linked to its home automation node.
 */
public class Camera {
    public long id;
    public String name;
    public Long nodeId;
}
