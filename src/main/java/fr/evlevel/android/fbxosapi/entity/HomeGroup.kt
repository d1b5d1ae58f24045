/*
 * Wraps an optional group label in a data class and parcels it as a single nullable string. The
 * companion CREATOR reads that one string back, so a null label comes back as null and equality
 * compares the label only.
 */
package fr.evlevel.android.fbxosapi.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * @property label Name of the group (the room of a node), if any.
 */
public data class HomeGroup(
    val label: String?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(label)
    }

    public companion object CREATOR : Parcelable.Creator<HomeGroup> {
        override fun createFromParcel(source: Parcel): HomeGroup {
            return HomeGroup(label = source.readString())
        }

        override fun newArray(size: Int): Array<HomeGroup?> {
            return arrayOfNulls(size)
        }
    }
}
