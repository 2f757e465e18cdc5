/*
 * Maps the international dialling prefix at the start of a number to a lowercase country code, or
 * to null when no prefix matches.
 */
package no.midatix.bikbok.common

internal val countryCodeMap = mapOf(
        "+358" to "fi",
        "+43" to "at",
        "+47" to "no",
        "+46" to "se",
        "+49" to "de"
)

fun countryCodeFromPhoneNumber(phone: String?): String? = phone?.let {
    val countryCode = countryCodeMap.keys.find { phone.startsWith(it) }
    return countryCodeMap[countryCode]
}
