/*
 * Formats German and Austrian numbers by removing spaces, hyphens and one leading zero. A
 * five-digit remainder becomes four digits, a space and the last digit, and the zero is restored.
 */
package no.midatix.bikbok.common.PhoneFormat

object GermanFormatter {
    fun format(number: String): String {
        var result = number
        var safeNumber = number
        safeNumber = safeNumber.replace(" ", "")
        safeNumber = safeNumber.replace("-", "")

        val startWithZero = safeNumber.isNotEmpty() && safeNumber.first().toString() == "0"

        if (startWithZero) {
            safeNumber = safeNumber.drop(1)
        }

        // Example: "030123" gives "03012 3"; any other length returns the input unchanged.
        if (safeNumber.length == DIGIT_LONG) {
            try {
                val first = safeNumber.substring(0, 4)
                val second = safeNumber.substring(4, 5)

                if (startWithZero) {
                    result = "0$first $second"
                } else {
                    result = "$first $second"
                }
            } catch (e: Exception) {

            }

        }

        return result
    }

    private const val DIGIT_LONG = 5
}
