package fr.evlevel.android.compagnon.automation

import fr.evlevel.android.fbxosapi.entity.CameraRecord

/**
 * A camera record as a row of the record history, with its selection state.
 */
class HistoryCameraRecord(val cameraRecord: CameraRecord) {
    var isSelected = false
    var deleteModeEnabled = false
}
