/*
 * Converts date strings between formats and maps gender text to the codes 0, 1 and 2 and back.
 * genderCode and genderDisplayString use the same localized strings, so their results round-trip.
 */
package no.midatix.bikbok.common.extensions

import android.content.Context
import no.midatix.bikbok.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.TimeZone

/**
 * Parses with the first pattern and formats with the second. Empty or unparseable input yields an
 * empty string.
 */
fun String.yyyymmddSlash():String{
    if(this.isEmpty()) return ""
    val ddmmyyyy = SimpleDateFormat("dd/mm/yyyy")
    val iso      = SimpleDateFormat("yyyy-mm-dd")
    return try { iso.format(ddmmyyyy.parse(this)) } catch (e: ParseException) { "" }
}

/**
 * Parses a UTC timestamp and formats it in the device's default zone, so the day can differ from
 * the UTC day. Null, blank or failing input yields an empty string.
 */
fun String?.ddmmyyyyT():String{
    this ?: return ""
    if(this.isBlank()) return ""

    val ddmmyyyy = SimpleDateFormat("dd/MM/yyyy")
    val iso      = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    iso.timeZone = TimeZone.getTimeZone("UTC")
    return try { ddmmyyyy.format(iso.parse(this)) } catch (e: Exception) { "" }
}

const val GENDER_CODE_FEMALE = "0"
const val GENDER_CODE_MALE = "1"
const val GENDER_CODE_UNSPECIFIED = "2"

fun String?.genderCode(context:Context): String{
    this ?: return GENDER_CODE_UNSPECIFIED

    if(this.isBlank())
        return GENDER_CODE_UNSPECIFIED

    // Matching ignores case and compares against the strings of the current locale.
    if(this.compareTo(context.resources.getString(R.string.profile_gender_female),
                    true) == 0)
        return GENDER_CODE_FEMALE

    if(this.compareTo(context.resources.getString(R.string.profile_gender_male),
                    true) == 0)
        return GENDER_CODE_MALE

    return GENDER_CODE_UNSPECIFIED
}

fun String?.genderDisplayString(context: Context) = when{
    this == null        ||
    this.isBlank()      -> context.resources.getString(R.string.profile_gender_unspecified)
    this == "0"         -> context.resources.getString(R.string.profile_gender_female)
    this == "1"         -> context.resources.getString(R.string.profile_gender_male)
    else                -> context.resources.getString(R.string.profile_gender_unspecified)
}
