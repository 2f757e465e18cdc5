/*
 * Callbacks through which the presenter receives a loaded profile and supplies the activity
 * context.
 */
package no.midatix.bikbok.maincontainer.presenter

import android.content.Context

import no.midatix.bikbok.login.model.Profile

interface RequiredMaincontainerPresenterOps {
    fun onSuccessGetProfile(profile: Profile)
    fun getActivityContext(): Context?
}
