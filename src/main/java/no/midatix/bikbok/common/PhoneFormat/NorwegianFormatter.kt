/*
 * Formats a Norwegian number by removing spaces and hyphens. When exactly eight digits remain,
 * they are grouped three, two and three.
 */
package no.midatix.bikbok.common.PhoneFormat

object NorwegianFormatter {
    fun format(number: String): String {
        var result = number
        var safeNumber = number
        safeNumber = safeNumber.replace(" ", "")
        safeNumber = safeNumber.replace("-", "")

        // Leading zeros are kept and counted, so "12345678" gives "123 45 678"; any other length
        // returns the input.
        if (safeNumber.length == DIGIT_LONG) {
            try {
                val first = safeNumber.substring(0, 3)
                val second = safeNumber.substring(3, 5)
                val third = safeNumber.substring(5, 8)

                result = "$first $second $third"
            } catch (e: Exception) {

            }

        }

        return result
    }

    private const val DIGIT_LONG = 8
}
