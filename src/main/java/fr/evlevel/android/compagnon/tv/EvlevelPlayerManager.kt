package fr.evlevel.android.compagnon.tv

import fr.evlevel.android.fbxosapi.entity.AirMediaReceiver

/**
 * Keeps the player the user picked to watch TV on. It is reset when the current box changes.
 */
object EvlevelPlayerManager {
    var selectedPlayer: AirMediaReceiver? = null
}
