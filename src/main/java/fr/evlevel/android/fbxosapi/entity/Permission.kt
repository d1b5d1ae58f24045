/*
 * Stores whether a permission is granted, with its description, and moves both through an Android
 * Parcel: first the flag as an int, then the text.
 */
package fr.evlevel.android.fbxosapi.entity

import android.os.Parcel
import android.os.Parcelable

data class Permission(val granted: Boolean, val desc: String) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // A null destination throws here. The description must not be null, because
        // createFromParcel rejects a null string.
        dest!!.writeInt(if (granted) 1 else 0)
        dest.writeString(desc)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Permission> = object : Parcelable.Creator<Permission> {
            override fun createFromParcel(source: Parcel?): Permission = Permission(
                    source!!.readInt() != 0,
                    source.readString()!!
            )

            override fun newArray(size: Int): Array<Permission?> {
                return arrayOfNulls(size)
            }
        }
    }
}
