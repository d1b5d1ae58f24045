package fr.evlevel.android.fbxosapi;

/**
 * Options of a meta image request; no option is used yet.
 */
public class MetaImageParams {
}
