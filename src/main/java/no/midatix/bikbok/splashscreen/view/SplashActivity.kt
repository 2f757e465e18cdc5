package no.midatix.bikbok.splashscreen.view

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import com.github.salomonbrys.kodein.instance
import com.github.salomonbrys.kodein.android.KodeinAppCompatActivity
import com.github.salomonbrys.kodein.with

import no.midatix.bikbok.common.extensions.editPreferences
import no.midatix.bikbok.common.extensions.readPreference
import no.midatix.bikbok.splashscreen.presenter.SplashPresenter

/**
 * Splash screen. Initialises the database if needed and, after a short delay,
 * lets the presenter show the next screen.
 *
 * Implements {@link RequiredSplashViewOps RequiredSplashViewOps} for
 * {@link SplashPresenter SplashPresenter}.
 */

class SplashActivity : KodeinAppCompatActivity(), RequiredSplashViewOps {
    private val DB_VERSION = "SplashPresenter.DB_VERSION"
    private val DB_CODE_VERSION = 25

    private val presenter: SplashPresenter by with(this@SplashActivity).instance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initDb()

        // initDb has already run on the main thread. The next screen is shown 1400 ms later.
        Handler().postDelayed({
            presenter.displayNextScreen()
        }, 1400)

    }

    override val activityContext: SplashActivity
        get() = this


    override fun goToActivity(activityClass: Class<*>) {
        val intent = Intent(this, activityClass)
        // CLEAR_TASK only takes effect with NEW_TASK. It removes the splash screen and everything
        // below it, so Back cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    /*
  * Reads the database code version stored at the last startup and, when it is older than
  * DB_CODE_VERSION, stores the new version and lets the presenter initialise the database.
  */
    private fun initDb() {
        val currentDbCodeVersion =
            readPreference { it.getInt(DB_VERSION, 0) }

        // A missing preference reads as 0, so the first start always initialises. Afterwards this
        // runs once each time DB_CODE_VERSION is raised.
        if (currentDbCodeVersion < DB_CODE_VERSION) {

            editPreferences {
                it.putInt(DB_VERSION, DB_CODE_VERSION)
            }

            presenter.initDb(currentDbCodeVersion, DB_CODE_VERSION)
        }
    }
}
