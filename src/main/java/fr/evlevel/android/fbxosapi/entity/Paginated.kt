/*
 * Pairs a page of results of any type with its paging data. Only the nested Pagination and Cursor
 * classes are Parcelable; Paginated itself is not. Pagination writes its limit and then writes its
 * Cursor inline, and reading follows the same order.
 */
package fr.evlevel.android.fbxosapi.entity

import android.os.Parcel
import android.os.Parcelable

data class Paginated<T>(
        var elements: T,
        var pagination: Pagination) {

    data class Pagination(
            var limit: Int,
            var cursor: Cursor): Parcelable {

        /**
         * Marks whether more pages exist in each direction and holds the next and prev strings.
         * Both strings must be non-null, because reading fails on a null string.
         */
        data class Cursor(
                var hasNext: Boolean,
                var hasPrev: Boolean,
                var next: String,
                var prev: String): Parcelable {
            override fun describeContents(): Int = 0

            override fun writeToParcel(dest: Parcel, flags: Int) {
                // Booleans are stored as 1 or 0 ints, and the reader treats any non-zero value as
                // true.
                dest.writeInt(if (hasNext) 1 else 0)
                dest.writeInt(if (hasPrev) 1 else 0)
                dest.writeString(next)
                dest.writeString(prev)
            }

            companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<Cursor> = object : Parcelable.Creator<Cursor> {
                    // The Parcel parameter is nullable, but a null source throws at once.
                    override fun createFromParcel(source: Parcel?): Cursor = Cursor(
                            source!!.readInt() != 0,
                            source.readInt() != 0,
                            source.readString()!!,
                            source.readString()!!
                    )

                    override fun newArray(size: Int): Array<Cursor?> = arrayOfNulls(size)
                }
            }
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(limit)
            // The cursor fields go straight into the same parcel after the limit, with no marker
            // of their own, so reading must call Cursor.CREATOR right after readInt.
            cursor.writeToParcel(dest, flags)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Pagination> = object : Parcelable.Creator<Pagination> {
                override fun createFromParcel(source: Parcel?): Pagination = Pagination(
                        source!!.readInt(),
                        Cursor.CREATOR.createFromParcel(source)
                )

                override fun newArray(size: Int): Array<Pagination?> = arrayOfNulls(size)
            }
        }

    }
}
