package fr.evlevel.android.fbxosapi.entity;

/**
 * A link between two home automation endpoints, as returned on deletion.
 */
public class HomeLink {
}
