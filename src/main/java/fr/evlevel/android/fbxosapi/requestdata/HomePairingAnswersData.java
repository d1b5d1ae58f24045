package fr.evlevel.android.fbxosapi.requestdata;

import java.util.List;

/**
 * The answers to a pairing step, one per field in field order.
 */
public class HomePairingAnswersData {
    public List<Object> answers;

    public HomePairingAnswersData(List<Object> answers) {
        this.answers = answers;
    }
}
