package no.midatix.bikbok.splashscreen

import no.midatix.bikbok.AppTest
import no.midatix.bikbok.splashscreen.view.SplashActivity
import no.midatix.bikbok.walkthrough.WalkthroughActivity
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : AppTest() {

    @Test
    fun firstStartOpensTheWalkthrough() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        open(WalkthroughActivity::class.java)
    }

    @Test
    fun signedInStartOpensTheMainContainer() {
        startSignedIn()
    }
}
