/*
 * Declares the splash presenter's calls: pick the next screen, rebuild the database.
 */
package no.midatix.bikbok.splashscreen.presenter

interface ProvidedSplashPresenterOps {

    fun displayNextScreen()

    fun initDb(currentVersion: Int, newVersion: Int)
}
