package fr.evlevel.android.compagnon.automation

import android.content.Context
import fr.evlevel.android.compagnon.R
import fr.evlevel.android.fbxosapi.entity.HomeTile

/**
 * The alarm status when some sensors are not in their normal state: how many, and which.
 */
fun getStatusText(sensors: List<HomeTile>, context: Context?): CharSequence {
    val context = context ?: return ""
    val names = sensors.filter { it.data.firstOrNull()?.boolValue == false }.map { it.mainLabel ?: "" }
    return context.resources.getQuantityString(R.plurals.home_alarm_status_nok, names.size, names.size, names.joinToString(", "))
}
