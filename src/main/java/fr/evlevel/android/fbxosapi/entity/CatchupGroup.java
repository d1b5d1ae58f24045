package fr.evlevel.android.fbxosapi.entity;

/**
 * Payload of a catch-up heading row of type group. No member is read yet.
 */
public class CatchupGroup {
}
