/*
 * Holds a single flag, tvEnabled, from the TV status.
 */
package fr.evlevel.android.fbxosapi.entity;

public class TVStatus {
    public boolean tvEnabled;
}
