package fr.evlevel.android.fbxosapi.entity;

/**
 * A TV channel, as listed in the map keyed by channel uuid.
 */
public class TVChannel {
    public String name;
    public String logoUrl;
}
