/*
 * Holds one phone number entry with its SMS and voicemail flags and validation state, and passes
 * it through Android Parcels, where writeToParcel's field order must match the private
 * constructor's read order.
 */
package fr.evlevel.android.fbxosapi.entity

import android.os.Parcel
import android.os.Parcelable

data class SmsNumber(
  val id: Long,
  val phoneNumber: String,
  val description: String?,
  val smsEnabled: Boolean,
  val voicemailEnabled: Boolean,
  val validationState: ValidationState
): Parcelable {
  /**
   * Constants are written by name, so renaming one makes valueOf throw on parcels holding the old
   * name.
   */
  enum class ValidationState {
    not_validated,
    validated,
    failed,
    pending
  }

  /**
   * Booleans return true for any nonzero int.
   */
  private constructor(parcel: Parcel) : this(
    parcel.readLong(),
    parcel.readString()!!,
    parcel.readString(),
    parcel.readInt() != 0,
    parcel.readInt() != 0,
    ValidationState.valueOf(parcel.readString()!!)
  )

  override fun describeContents(): Int {
    return 0
  }
  override fun writeToParcel(dest: Parcel, flags: Int) {
    with(dest) {
      writeLong(id)
      writeString(phoneNumber)
      writeString(description)
      writeInt(if (smsEnabled) 1 else 0)
      writeInt(if (voicemailEnabled) 1 else 0)
      writeString(validationState.name)
    }
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<SmsNumber> = object : Parcelable.Creator<SmsNumber> {
      override fun createFromParcel(source: Parcel): SmsNumber = SmsNumber(source)
      override fun newArray(size: Int): Array<out SmsNumber?> = arrayOfNulls<SmsNumber>(size)
    }
  }
}
