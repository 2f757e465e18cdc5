/*
 * Formats a Swedish number by removing spaces, hyphens and one leading zero. A nine-digit
 * remainder is grouped as two digits, a hyphen, then three, two and two digits separated by
 * spaces, and the zero is put back.
 */
package no.midatix.bikbok.common.PhoneFormat

object SwedishFormatter {
    fun format(number: String): String {
        var result = number
        var safeNumber = number
        safeNumber = safeNumber.replace(" ", "")
        safeNumber = safeNumber.replace("-", "")

        var startWithZero = safeNumber.isNotEmpty() && safeNumber.first().toString() == "0"

        if (startWithZero) {
            safeNumber = safeNumber.drop(1)
        }

        // Example: "0701234567" gives "070-123 45 67"; any other length returns the input
        // unchanged.
        if (safeNumber.length == DIGIT_LONG) {
            try {
                val first = safeNumber.substring(0, 2)
                val second = safeNumber.substring(2, 5)
                val third = safeNumber.substring(5, 7)
                val fourth = safeNumber.substring(7, 9)

                if (startWithZero) {
                    result = "0$first-$second $third $fourth"
                } else {
                    result = "$first-$second $third $fourth"
                }
            } catch (e: Exception) {

            }

        }

        return result
    }

    private const val DIGIT_LONG = 9
}
