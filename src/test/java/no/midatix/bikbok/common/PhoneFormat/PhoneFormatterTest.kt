/*
 * Checks PhoneFormatter.format for each supported country. It covers where separators go as digits
 * are typed, which lengths stay as typed, and how an optional leading zero is treated.
 * PhoneFormatter keeps state between calls: getRawNumber gives the digits of the last formatted
 * number, without separators or leading zero. So each raw check depends on the format call just
 * before it.
 */
package no.midatix.bikbok.common.PhoneFormat

import no.midatix.bikbok.common.PhoneFormat.PhoneFormatter.CountryCode
import org.junit.Assert.assertEquals
import org.junit.Test

class PhoneFormatterTest {

    /**
     * Formats each string in turn, so after the call getRawNumber reflects the last one.
     */
    private fun format(country: CountryCode, vararg typed: String) = typed.map { PhoneFormatter.format(country, it) }

    @Test
    fun norwegianNumbersOfEightDigitsAreSplit3_2_3() {
        // Only exactly eight digits are grouped, after separators in the input are dropped; seven
        // or nine digits come back unchanged.
        assertEquals(listOf("912 34 567", "912 34 567", "9123456", "912345678"),
                format(CountryCode.NO, "91234567", "912-34 567", "9123456", "912345678"))
        PhoneFormatter.format(CountryCode.NO, "912 34 567")
        assertEquals("91234567", PhoneFormatter.getRawNumber())
    }

    @Test
    fun swedishNumbersOfNineDigitsAfterTheZeroAreSplit2_3_2_2() {
        // The leading 0 is optional: both forms group the nine digits after it, while eight or
        // eleven digits stay as typed.
        assertEquals(listOf("070-123 45 67", "70-123 45 67", "07012345", "07012345678"),
                format(CountryCode.SE, "0701234567", "701234567", "07012345", "07012345678"))
        PhoneFormatter.format(CountryCode.SE, "070-123 45 67")
        assertEquals("701234567", PhoneFormatter.getRawNumber())
    }

    @Test
    fun finnishNumbersGetASpaceAfterTheAreaCode() {
        // The space follows the area code only once a digit comes after it, so "04" alone stays as
        // typed.
        assertEquals(listOf("040 1", "40 1", "04", "040 12", "040 1234567"),
                format(CountryCode.FI, "0401", "401", "04", "040 12", "040 1234567"))
        assertEquals("401234567", PhoneFormatter.getRawNumber())
    }

    @Test
    fun germanNumbersGetASpaceAfterTheAreaCode() {
        assertEquals(listOf("01512 3", "1512 3", "01512", "01512 3456789"),
                format(CountryCode.DE, "015123", "15123", "01512", "01512 3456789"))
        assertEquals("15123456789", PhoneFormatter.getRawNumber())
    }

    @Test
    fun austrianNumbersAreFormattedAsGermanOnes() {
        // Same rule as DE: the zero is optional and a space follows the four-digit area code.
        assertEquals(listOf("06641 2", "6641 2", "06641 234567"),
                format(CountryCode.AT, "066412", "66412", "06641 234567"))
        assertEquals("6641234567", PhoneFormatter.getRawNumber())
    }
}
