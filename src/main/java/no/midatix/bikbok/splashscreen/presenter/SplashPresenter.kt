/*
 * Picks the screen shown after the splash and rebuilds the local database. The view is held
 * weakly, so a collected activity turns both calls into no-ops. The screen choice reads a
 * walkthrough flag from preferences and, for returning users, whether an access token is stored.
 */
package no.midatix.bikbok.splashscreen.presenter

import android.content.Context
import java.lang.ref.WeakReference
import no.midatix.bikbok.common.extensions.editPreferences
import no.midatix.bikbok.common.extensions.readPreference
import no.midatix.bikbok.common.network.TokenStorage
import no.midatix.bikbok.login.view.LoginActivity
import no.midatix.bikbok.maincontainer.view.MainContainerActivity
import no.midatix.bikbok.splashscreen.view.RequiredSplashViewOps
import no.midatix.bikbok.walkthrough.WalkthroughActivity
import no.midatix.memoryorm.Memory

class SplashPresenter(private val view: WeakReference<RequiredSplashViewOps>) : ProvidedSplashPresenterOps {

    /**
     * The key is WalkthroughActivity's own constant, so any code using that constant reads the
     * same flag.
     */
    private val HAS_SEEN_WALK_THROUGH = WalkthroughActivity.VISITED

    override fun displayNextScreen() {
            view.get()?.run {
                val context = activityContext

                val hasSeenWalkthrough = context.readPreference { it.getBoolean(HAS_SEEN_WALK_THROUGH, false) }

                when {

                    // if has seen walkthrough, go to main screen when logged in
                    // else go to login screen
                    hasSeenWalkthrough -> {
                        if (TokenStorage(context).hasAccessToken()) goToActivity(MainContainerActivity::class.java)
                        else goToActivity(LoginActivity::class.java)
                    }

                    // else if haven't seen walkthrough
                    else -> {
                        // go to walkthrough screen
                        context.editPreferences { it.putBoolean(HAS_SEEN_WALK_THROUGH, true) }
                        // The flag is written before navigating, so the walkthrough is shown only
                        // once, even if the user leaves it early.
                        goToActivity(WalkthroughActivity::class.java)
                    }
                }
            }
    }

    override fun initDb(currentVersion: Int, newVersion: Int) {
        // The version arguments are not used: every call drops and recreates the whole database.
        val context: Context = view.get()?.activityContext ?: return
        try {
            val memory = Memory(context)
            memory.deleteDatabase()
            memory.createDatabase()

        } catch (e: Exception) {
            // Failures from either step are printed and swallowed, so the caller gets no signal.
            e.printStackTrace()
        }
    }
}
