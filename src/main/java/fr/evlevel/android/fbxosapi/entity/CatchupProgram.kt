/*
 * CatchupProgram holds one catch-up program's metadata and passes it through Android Parcels.
 * writeToParcel writes every field in a fixed order, and createFromParcel reads them back in that
 * same order. Nullable ints and lists are written with a 0/1 presence flag first, and lists then
 * add an element count. Each nested type writes and reads its own elements through its CREATOR.
 * Enums travel as their constant names. Any reordering in writeToParcel must be mirrored in
 * createFromParcel, or every later field is read from the wrong position.
 */
package fr.evlevel.android.fbxosapi.entity

import android.os.Parcel
import android.os.Parcelable

data class CatchupProgram(
    val id: Long,
    val title: String,
    val synopsis: String?,
    val prodYear: Int?,
    val duration: Int,
    val isoCountry: Int,
    val available: Boolean,
    val firstAirDate: Long,
    val availableEndDate: Long,
    val availableStartDate: Long,
    val channelId: Long,
    val parentalRating: Int,
    val picture: String?,
    val groupPicture: String?,
    val cast: List<CastMember>?,
    val availableRanges: List<AvailableRange>?,
    val groups: List<Group>?,
    val files: List<File>
) : Parcelable {

    data class File(
        val id: Long,
        val mediaId: Long,
        val videoQuality: Quality
    ) : Parcelable {

        /**
         * Constant names are written to the parcel and restored with valueOf, so renaming a
         * constant makes valueOf throw IllegalArgumentException on a parcel written with the old
         * name.
         */
        enum class Quality {
            hd, sd
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeLong(id)
            out.writeLong(mediaId)
            out.writeString(videoQuality.name)
        }

        companion object CREATOR : Parcelable.Creator<File> {
            /**
             * Kotlin evaluates arguments left to right, so the first readLong yields id and the
             * second yields mediaId, matching the write order.
             */
            override fun createFromParcel(parcel: Parcel): File =
                File(parcel.readLong(), parcel.readLong(), Quality.valueOf(parcel.readString()!!))

            override fun newArray(size: Int): Array<File?> = arrayOfNulls(size)
        }
    }

    data class CastMember(
        val name: String,
        val castType: Type
    ) : Parcelable {

        enum class Type {
            producer, actor, director
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(name)
            out.writeString(castType.name)
        }

        companion object CREATOR : Parcelable.Creator<CastMember> {
            override fun createFromParcel(parcel: Parcel): CastMember =
                CastMember(parcel.readString()!!, Type.valueOf(parcel.readString()!!))

            override fun newArray(size: Int): Array<CastMember?> = arrayOfNulls(size)
        }
    }

    data class AvailableRange(
        val dateStart: Long,
        val dateEnd: Long
    ) : Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeLong(dateStart)
            out.writeLong(dateEnd)
        }

        companion object CREATOR : Parcelable.Creator<AvailableRange> {
            override fun createFromParcel(parcel: Parcel): AvailableRange =
                AvailableRange(parcel.readLong(), parcel.readLong())

            override fun newArray(size: Int): Array<AvailableRange?> = arrayOfNulls(size)
        }
    }

    data class Group(
        val id: Long,
        val name: String?
    ) : Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeLong(id)
            // name may be null; writeString accepts null and readString returns it, so no presence
            // flag is needed here.
            out.writeString(name)
        }

        companion object CREATOR : Parcelable.Creator<Group> {
            override fun createFromParcel(parcel: Parcel): Group =
                Group(parcel.readLong(), parcel.readString())

            override fun newArray(size: Int): Array<Group?> = arrayOfNulls(size)
        }
    }

    enum class Order {
        reverse_available_start_date,
        available_start_date,
        reverse_first_air_date,
        available_end_date
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(id)
        out.writeString(title)
        out.writeString(synopsis)
        // A null year writes only the 0 flag, while 1998 writes 1 then 1998; the reader must read
        // the second int only after a non-zero flag.
        if (prodYear == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(prodYear)
        }
        out.writeInt(duration)
        out.writeInt(isoCountry)
        // Stored as an int because the reader treats any non-zero value as true.
        out.writeInt(if (available) 1 else 0)
        out.writeLong(firstAirDate)
        out.writeLong(availableEndDate)
        out.writeLong(availableStartDate)
        out.writeLong(channelId)
        out.writeInt(parentalRating)
        out.writeString(picture)
        out.writeString(groupPicture)

        // Two cast members write 1, 2, then two name/type string pairs. An empty list writes 1, 0
        // and reads back as an empty list, not as null.
        if (cast == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(cast.size)
            cast.forEach { it.writeToParcel(out, flags) }
        }

        if (availableRanges == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(availableRanges.size)
            availableRanges.forEach { it.writeToParcel(out, flags) }
        }

        if (groups == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(groups.size)
            groups.forEach { it.writeToParcel(out, flags) }
        }

        // files is non-null, so it gets only a count and no presence flag; the reader must not
        // expect one.
        out.writeInt(files.size)
        files.forEach { it.writeToParcel(out, flags) }
    }

    companion object CREATOR : Parcelable.Creator<CatchupProgram> {
        /**
         * Each argument consumes the next value in write order, so the argument order here must
         * stay exactly as in writeToParcel.
         */
        override fun createFromParcel(parcel: Parcel): CatchupProgram =
            CatchupProgram(
                parcel.readLong(),
                parcel.readString()!!, // title
                parcel.readString(), // synopsis
                if (parcel.readInt() == 0) null else parcel.readInt(), // prodYear
                parcel.readInt(), // duration
                parcel.readInt(),
                parcel.readInt() != 0, // available
                parcel.readLong(),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readInt(),
                parcel.readString(), // picture
                parcel.readString(), // groupPicture
                if (parcel.readInt() == 0) {
                    null
                } else {
                    (0 until parcel.readInt())
                        .map { CastMember.CREATOR.createFromParcel(parcel) }
                },
                if (parcel.readInt() == 0) {
                    null
                } else {
                    (0 until parcel.readInt())
                        .map { AvailableRange.CREATOR.createFromParcel(parcel) }
                },
                if (parcel.readInt() == 0) {
                    null
                } else {
                    (0 until parcel.readInt())
                        .map { Group.CREATOR.createFromParcel(parcel) }
                },
                (0 until parcel.readInt())
                    .map { File.CREATOR.createFromParcel(parcel) }
            )

        override fun newArray(size: Int): Array<CatchupProgram?> =
            arrayOfNulls(size)
    }
}
