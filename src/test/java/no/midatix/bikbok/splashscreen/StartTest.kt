/*
 * Checks where SplashActivity sends the user. The first start opens the walkthrough and clears
 * stored data, a start after the walkthrough without a token opens login, and a signed-in start
 * opens the main container. It also covers the stored database version: a stored value of 24
 * clears the database and is raised to 25, and the next start then leaves saved data alone.
 */
package no.midatix.bikbok.splashscreen

import no.midatix.bikbok.AppTest
import no.midatix.bikbok.common.extensions.editPreferences
import no.midatix.bikbok.common.extensions.readPreference
import no.midatix.bikbok.login.model.Profile
import no.midatix.bikbok.login.view.LoginActivity
import no.midatix.bikbok.splashscreen.view.SplashActivity
import no.midatix.bikbok.walkthrough.WalkthroughActivity
import no.midatix.memoryorm.Memory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : AppTest() {

    private fun start() = Robolectric.buildActivity(SplashActivity::class.java).setup()

    private fun storedProfile() = Memory(app).fetchFirst(Profile::class.java)

    @Test
    fun firstStartOpensTheWalkthrough() {
        // A Profile saved beforehand shows whether the start cleared the database.
        Memory(app).save(Profile())
        start()
        assertNull(storedProfile())
        open(WalkthroughActivity::class.java)
    }

    @Test
    fun startAfterTheWalkthroughWithoutTokenOpensLogin() {
        app.editPreferences { it.putBoolean(WalkthroughActivity.VISITED, true) }
        start()
        open(LoginActivity::class.java)
    }

    @Test
    fun signedInStartOpensTheMainContainer() {
        startSignedIn()
    }

    @Test
    fun raisedDbCodeVersionResetsTheDatabaseOnce() {
        // With 24 stored, the first start resets and writes 25; the second start sees 25 and keeps
        // the newly saved Profile.
        app.editPreferences { it.putInt("SplashPresenter.DB_VERSION", 24) }
        Memory(app).save(Profile())
        start()
        assertNull(storedProfile())
        assertEquals(25, app.readPreference { it.getInt("SplashPresenter.DB_VERSION", 0) })
        Memory(app).save(Profile())
        start()
        assertNotNull(storedProfile())
    }
}
