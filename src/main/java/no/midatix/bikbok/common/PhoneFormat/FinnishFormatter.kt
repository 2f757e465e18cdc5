/*
 * Formats a Finnish number by removing spaces, hyphens and one leading zero. Only a three-digit
 * remainder is split into two digits, a space and one digit, and the zero is put back.
 */
package no.midatix.bikbok.common.PhoneFormat

object FinnishFormatter {
    fun format(number: String): String {
        var result = number
        var safeNumber = number
        safeNumber = safeNumber.replace(" ", "")
        safeNumber = safeNumber.replace("-", "")

        var startWithZero = false

        if (safeNumber.isNotEmpty()) {
            startWithZero = safeNumber.first().toString() == "0"

            if (startWithZero) {
                safeNumber = safeNumber.drop(1)
            }

            // Example: "04-01" strips to "401" and gives "040 1"; any other length returns the
            // input as given.
            if (safeNumber.length == DIGIT_LONG) {
                try {
                    val first = safeNumber.substring(0, 2)
                    val second = safeNumber.substring(2, 3)

                    if (startWithZero) {
                        result = "0$first $second"
                    } else {
                        result = "$first $second"
                    }
                } catch (e: Exception) {

                }

            }
        }

        return result
    }

    private const val DIGIT_LONG = 3
}
