package fr.evlevel.android.compagnon.tv;

import android.view.MenuItem;

import java.util.ArrayList;

import fr.evlevel.android.fbxosapi.entity.TVRecord;

/**
 * Receives the taps and the actions of a recordings list.
 */
public interface TVRecordsListener {
    void onRecordSelected(TVRecord record);

    /**
     * An action of the row menu, or of the selection when one record is selected.
     */
    boolean onRecordActionSelected(TVRecord record, MenuItem item);

    /**
     * An action of the selection when several records are selected.
     */
    boolean onRecordsActionSelected(ArrayList<TVRecord> records, MenuItem item);
}
