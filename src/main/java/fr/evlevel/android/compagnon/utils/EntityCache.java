package fr.evlevel.android.compagnon.utils;

import java.util.HashMap;

import fr.evlevel.android.fbxosapi.entity.TVChannel;

/**
 * Entities kept in memory for the whole process.
 */
public class EntityCache {
    /**
     * TV channels by uuid; null until they have been fetched.
     */
    public static HashMap<String, TVChannel> tvChannels;
}
