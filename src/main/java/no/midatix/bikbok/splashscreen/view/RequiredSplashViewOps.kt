/*
 * Splash view contract: supplies a Context and opens another activity by class.
 */
package no.midatix.bikbok.splashscreen.view

import android.content.Context

interface RequiredSplashViewOps {

    val activityContext: Context

    fun goToActivity(activityClass: Class<*>)
}
