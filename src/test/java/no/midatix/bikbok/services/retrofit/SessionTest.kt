/*
 * Checks how a signed-in session recovers when the backend no longer accepts its access token.
 * restartWithExpiredToken signs in, stores a bad access token, empties the cached profile so the
 * profile must be fetched again, and restarts from SplashActivity. Either the refresh works, so
 * the profile returns with a new access token and the same refresh token, or a refused refresh
 * token leaves no access token and opens LoginActivity.
 */
package no.midatix.bikbok.services.retrofit

import no.midatix.bikbok.AppTest
import no.midatix.bikbok.common.extensions.getProfile
import no.midatix.bikbok.common.network.TokenStorage
import no.midatix.bikbok.login.model.Profile
import no.midatix.bikbok.login.view.LoginActivity
import no.midatix.bikbok.maincontainer.view.MainContainerActivity
import no.midatix.bikbok.splashscreen.view.SplashActivity
import no.midatix.memoryorm.Memory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Robolectric

class SessionTest : AppTest() {

    /**
     * Signs in, then starts the app again with the stored access token no longer valid (and the
     * refresh token replaced by [refreshToken] unless null); returns the refresh token signed in with.
     */
    private fun restartWithExpiredToken(refreshToken: String?): String {
        startSignedIn()
        waitUntil { app.getProfile() != null }
        val signedIn = TokenStorage(app).getRefreshToken()
        // Replaces the access token with "expired" (type Bearer, lifetime 3600); as the first test
        // shows, a null refresh token leaves the stored one in place.
        TokenStorage(app).saveToken("expired", "Bearer", 3600, refreshToken)
        // Emptying the Profile table forces a new profile request, and that request is the one
        // that meets the expired token.
        Memory(app).emptyTable(Profile::class.java.simpleName, null)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        open(MainContainerActivity::class.java)
        return signedIn
    }

    @Test
    fun expiredTokenIsRenewedAndTheRequestRetried() {
        val refreshToken = restartWithExpiredToken(null)
        waitUntil { app.getProfile() != null }
        assertNotEquals("expired", TokenStorage(app).getAccessToken())
        // Renewal replaces only the access token; the refresh token stays the one signed in with.
        assertEquals(refreshToken, TokenStorage(app).getRefreshToken())
    }

    @Test
    fun refusedRefreshClearsTheTokensAndOpensLogin() {
        restartWithExpiredToken("revoked")
        open(LoginActivity::class.java)
        assertFalse(TokenStorage(app).hasAccessToken())
    }
}
