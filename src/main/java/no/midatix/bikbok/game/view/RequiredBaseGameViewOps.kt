/*
 * What the presenter needs from a game screen: Contexts and point results.
 */
package no.midatix.bikbok.game.view

import android.content.Context

interface RequiredBaseGameViewOps {
    fun getActivityContext(): Context?
    fun getApplicationContext(): Context?
    fun onGameActivityRegistered(pointsAwarded: Int)

}
