package fr.evlevel.android.fbxosapi.entity;

/**
 * DSL line status. No member is read by the app yet.
 */
public class XDSLStatus {
}
