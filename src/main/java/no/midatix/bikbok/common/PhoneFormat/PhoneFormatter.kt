/*
 * Picks a per-country formatter for a number and keeps the last result in shared state, from which
 * getRawNumber later builds a digit string. format must be called first, or getRawNumber returns
 * an empty string.
 */
package no.midatix.bikbok.common.PhoneFormat

object PhoneFormatter {

    enum class CountryCode {
        NO,
        SE,
        FI,
        DE,
        AT
    }

    var formattedNumber: String = ""
        private set

    /**
     * Drops one leading zero, then removes every character except digits and dots, so "070-123 45
     * 67" gives "701234567".
     */
    fun getRawNumber(): String {
        var raw = ""

        if (formattedNumber.isNotEmpty() && formattedNumber.first().toString() == "0") {
            raw = formattedNumber.drop(1)

        } else if (formattedNumber.isNotEmpty()) {
            raw = formattedNumber
        }

        raw = raw.replace("[^\\d.]".toRegex(), "")

        return raw
    }

    fun format(countryCode: CountryCode, number: String): String {
        var result = number

        when(countryCode) {
            CountryCode.NO -> {
                result = NorwegianFormatter.format(number)
            }
            CountryCode.SE -> {
                result = SwedishFormatter.format(number)
            }
            CountryCode.FI -> {
                result = FinnishFormatter.format(number)
            }
            CountryCode.DE -> {
                result = GermanFormatter.format(number)
            }
            // Austrian numbers go through the German formatter.
            CountryCode.AT -> {
                result = GermanFormatter.format(number)
            }
            else -> {
                result = number
            }
        }

        formattedNumber = result
        return formattedNumber
    }
}
