package fr.evlevel.android.fbxosapi.entity;

/**
 * Fibre line status. No member is read by the app yet.
 */
public class FTTHStatus {
}
