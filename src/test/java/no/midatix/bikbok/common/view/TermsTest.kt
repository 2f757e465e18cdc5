/*
 * Signs in as the Finnish member, taps the drawer's info button and checks that the terms page
 * loaded into the web view is in Finnish.
 */
package no.midatix.bikbok.common.view

import android.view.View
import android.webkit.WebView
import no.midatix.bikbok.AppTest
import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.getProfile
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TermsTest : AppTest() {

    @Test
    fun drawerInfoOpensTheTermsOfTheMembersCountry() {
        val main = startSignedIn(AINO)
        // Waits for the stored profile, since the page's language follows its country.
        waitUntil { app.getProfile() != null }
        main.findViewById<View>(R.id.menu_button_info).performClick()
        val terms = open(TermsWebViewActivity::class.java)
        val page = shadowOf(terms.findViewById<WebView>(R.id.web_view)).lastLoadData.data
        assertTrue(page, page.startsWith("<html lang=\"fi\">"))
    }
}
