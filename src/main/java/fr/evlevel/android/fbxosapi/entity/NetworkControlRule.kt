/*
 * Holds one network-control rule (id, name, on/off flag, start and end times, mode and per-day
 * flags) and converts it to and from an Android Parcel. writeToParcel and CREATOR.createFromParcel
 * must handle fields in the same order, because a Parcel has no field tags.
 */
package fr.evlevel.android.fbxosapi.entity

import android.os.Parcel
import android.os.Parcelable

data class NetworkControlRule(
        val id: Long,
        val name: String,
        val enabled: Boolean,
        val startTime: Int,
        val endTime: Int,
        val mode: ParentalControlConfiguration.Mode,
        val weekdays: List<Boolean>) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(name)
        // Parcel has no boolean writer here, so true becomes 1 and false becomes 0; reading treats
        // any non-zero int as true.
        dest.writeInt(if (enabled) 1 else 0)
        dest.writeInt(startTime)
        dest.writeInt(endTime)
        // Only the enum constant's name is written, and valueOf reads it back, so renaming a Mode
        // constant breaks reading an older parcel.
        dest.writeString(mode.name)
        // The count goes first so the reader knows how many day flags follow; an empty list writes
        // just 0.
        dest.writeInt(weekdays.size)
        weekdays.forEach { dest.writeInt(if (it) 1 else 0) }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NetworkControlRule> = object : Parcelable.Creator<NetworkControlRule> {
            override fun createFromParcel(source: Parcel): NetworkControlRule {
                return NetworkControlRule(
                        id = source.readLong(),
                        name = source.readString()!!,
                        enabled = source.readInt() != 0,
                        startTime = source.readInt(),
                        endTime = source.readInt(),
                        mode = ParentalControlConfiguration.Mode.valueOf(source.readString()!!),
                        weekdays = IntArray(source.readInt()).map { source.readInt() != 0 }
                )
            }

            override fun newArray(size: Int): Array<NetworkControlRule?> {
                return arrayOfNulls(size)
            }
        }
    }
}
