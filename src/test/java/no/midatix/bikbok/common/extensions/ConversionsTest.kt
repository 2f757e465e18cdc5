/*
 * Checks the extensions that convert birth dates and gender between the profile form fields and
 * the server's values. Dates go both ways between dd/MM/yyyy and the server's forms. Gender codes
 * "0", "1" and "2" map to the app's label strings and back.
 */
package no.midatix.bikbok.common.extensions

import no.midatix.bikbok.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ConversionsTest {

    @Test
    fun datesConvertBetweenTheFieldsAndTheServer() {
        // Only dd/MM/yyyy input converts; empty text, or text already in server form, gives "".
        assertEquals(listOf("1990-03-15", "2001-12-31", "", ""),
                listOf("15/03/1990", "31/12/2001", "", "1990-03-15").map { it.yyyymmddSlash() })
        // Padded to two digits.
        assertEquals(listOf("07", "12"), listOf(7, 12).map { it.toDateString() })
        val zone = TimeZone.getDefault()
        // The reading depends on the default zone, so it is pinned to UTC, where the midnight time
        // stays on the 17th; finally restores the zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            assertEquals(listOf("17/05/1996", "", "", ""),
                    listOf("1996-05-17T00:00:00.000Z", "1996-05-17", " ", null).map { it.ddmmyyyyT() })
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun genderCodesAndLabelsMapBothWays() {
        val context = RuntimeEnvironment.getApplication()
        val labels = listOf(R.string.profile_gender_female, R.string.profile_gender_male, R.string.profile_gender_unspecified).map { context.getString(it) }
        assertEquals(labels, listOf("0", "1", "2").map { it.genderDisplayString(context) })
        // Null or a code outside 0 to 2 reads as unspecified.
        assertEquals(listOf(labels[2], labels[2]), listOf(null, "7").map { it.genderDisplayString(context) })
        // The label match ignores case, and empty or null text maps to "2".
        assertEquals(listOf("0", "1", "2", "2", "2"),
                listOf(labels[0].uppercase(), labels[1], labels[2], "", null).map { it.genderCode(context) })
    }
}
