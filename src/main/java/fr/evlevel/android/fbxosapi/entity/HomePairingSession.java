package fr.evlevel.android.fbxosapi.entity;

/**
 * A device pairing in progress: the step to show, or the paired node once it is done.
 */
public class HomePairingSession {
    public long id;
    /**
     * Null once the pairing is done.
     */
    public HomePairingStep step;
    /**
     * The new node, set when the pairing is done.
     */
    public HomeNode node;
}
