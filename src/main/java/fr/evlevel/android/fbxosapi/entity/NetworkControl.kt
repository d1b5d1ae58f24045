package fr.evlevel.android.fbxosapi.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * Parental control state of a profile.
 *
 * @property profileId Id of the profile, as in the network_control calls.
 * @property profileName Name of the profile.
 * @property profileIcon URL of the profile icon.
 * @property macs MAC addresses of the profile's devices.
 * @property hosts The profile's devices, in the order of [macs].
 * @property override True while a temporary mode is forced.
 * @property overrideMode The forced mode, if any.
 * @property nextChange Time of the next mode change, in seconds since the epoch; 0 when none.
 * @property currentMode The mode in effect now.
 * @property cdayranges Custom day ranges of the planning.
 */
public data class NetworkControl(
    val profileId: Long,
    val profileName: String?,
    val profileIcon: String?,
    val macs: List<String>?,
    val hosts: List<LanHost>,
    val override: Boolean,
    val overrideMode: ParentalControlConfiguration.Mode?,
    val nextChange: Long,
    val currentMode: ParentalControlConfiguration.Mode?,
    val cdayranges: List<String>
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Field order here is the parcel layout; createFromParcel reads in the same order. Modes travel
     * by name, null as a null string.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(profileId)
        dest.writeString(profileName)
        dest.writeString(profileIcon)
        dest.writeStringList(macs)
        dest.writeList(hosts)
        dest.writeInt(if (override) 1 else 0)
        dest.writeString(overrideMode?.name)
        dest.writeLong(nextChange)
        dest.writeString(currentMode?.name)
        dest.writeStringList(cdayranges)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NetworkControl> = object : Parcelable.Creator<NetworkControl> {
            override fun createFromParcel(source: Parcel): NetworkControl {
                return NetworkControl(
                    profileId = source.readLong(),
                    profileName = source.readString(),
                    profileIcon = source.readString(),
                    macs = source.createStringArrayList(),
                    hosts = ArrayList<LanHost>().also { source.readList(it, LanHost::class.java.classLoader) },
                    override = source.readInt() != 0,
                    overrideMode = source.readString()?.let { ParentalControlConfiguration.Mode.valueOf(it) },
                    nextChange = source.readLong(),
                    currentMode = source.readString()?.let { ParentalControlConfiguration.Mode.valueOf(it) },
                    cdayranges = source.createStringArrayList()!!
                )
            }

            override fun newArray(size: Int): Array<NetworkControl?> {
                return arrayOfNulls(size)
            }
        }
    }
}
