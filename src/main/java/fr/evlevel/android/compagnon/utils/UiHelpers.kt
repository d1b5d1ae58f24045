package fr.evlevel.android.compagnon.utils

import android.app.Activity
import android.view.View
import android.widget.TextView

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

import fr.evlevel.android.compagnon.AbstractBaseActivity

import java.util.Calendar

/**
 * Show an error dialog on this activity, an AbstractBaseActivity, which shows its own; nothing
 * when there is no activity. With finishActivity, the activity finishes when the dialog goes away.
 */
fun Activity?.displayError(e: Exception?, finishActivity: Boolean = false) {
    (this as? AbstractBaseActivity)?.displayError(e, finishActivity)
}

/**
 * The same as [Activity.displayError], with the activity as first argument.
 */
@JvmName("displayErrorOn")
fun displayError(activity: Activity?, e: Exception?, finishActivity: Boolean = false) {
    activity.displayError(e, finishActivity)
}

/**
 * A phone number as it is usually written: national form for French numbers (and numbers without
 * a country code), international form otherwise; the number as is when it cannot be parsed.
 */
fun formatPhoneNumber(number: String): String {
    val numberUtil = PhoneNumberUtil.getInstance()
    return try {
        val phoneNumber = numberUtil.parse(number, "FR")
        if (phoneNumber.hasCountryCode() && phoneNumber.countryCode != 33) {
            numberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
        } else {
            numberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL)
        }
    } catch (e: NumberParseException) {
        number
    }
}

/**
 * @return local midnight of the day of timeMs, in milliseconds
 */
fun getDateInMSAtBeginningOfTheDay(timeMs: Long): Long {
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = timeMs
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.timeInMillis
}

/**
 * Show the text, or hide the view when there is none.
 */
fun TextView.setTextOrGone(text: CharSequence?) {
    this.text = text
    visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}
