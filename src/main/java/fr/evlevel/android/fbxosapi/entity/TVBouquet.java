/*
 * Holds a bouquet's numeric id and its display name.
 */
package fr.evlevel.android.fbxosapi.entity;

public class TVBouquet {
    public long id;
    public String name;
}
