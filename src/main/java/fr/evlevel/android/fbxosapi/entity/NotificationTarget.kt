/*
 * Describes a device that receives notifications: its id, optional OS type, last-use time,
 * optional name and subscribed topics. It is written to and read from an Android Parcel. Nullable
 * strings are written directly, while the nullable enum gets a 0/1 presence marker before its
 * name.
 */
package fr.evlevel.android.fbxosapi.entity

import android.os.Parcel
import android.os.Parcelable

data class NotificationTarget(
        var id: String?,
        val type: OsType?,
        val lastUse: Long,
        val name: String?,
        val subscriptions: List<Subscription>) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The id may be null; Parcel.writeString accepts null and readString returns it.
        dest.writeString(id)
        type.also {
            if (it == null) {
                // A 0 marker alone stands for a missing type, and no name string follows it.
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeString(it.name)
            }
        }
        dest.writeLong(lastUse)
        dest.writeString(name)
        dest.writeInt(subscriptions.size)
        // Each subscription is stored by constant name after a count, so two entries give 2, then
        // two names.
        subscriptions.forEach { dest.writeString(it.name) }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NotificationTarget> = object : Parcelable.Creator<NotificationTarget> {
            override fun createFromParcel(source: Parcel): NotificationTarget {
                val id = source.readString()
                val type = when (source.readInt()) {
                    // Any non-zero marker means a name follows; only 0 maps to null.
                    0 -> null
                    else -> NotificationTarget.OsType.valueOf(source.readString()!!)
                }
                val lastUse = source.readLong()
                val name = source.readString()
                val subscriptions = IntArray(source.readInt()).map { Subscription.valueOf(source.readString()!!) }

                return NotificationTarget(
                        id = id,
                        type = type,
                        lastUse = lastUse,
                        name = name,
                        subscriptions = subscriptions
                )
            }

            override fun newArray(size: Int): Array<NotificationTarget?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The lowercase constant names are the exact strings written to the parcel by writeToParcel.
     */
    enum class OsType {
        android,
        ios
    }

    enum class Subscription {
        security,
        wan,
        downloader,
        phone
    }
}
