/*
 * Registers factories that build the login and confirmation presenters from the activity supplied
 * at retrieval; with silent overrides disallowed, binding either interface twice fails instead of
 * replacing the earlier binding.
 */
package no.midatix.bikbok.login.kodein

import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.factory
import java.lang.ref.WeakReference
import no.midatix.bikbok.login.presenter.ConfirmationPresenter
import no.midatix.bikbok.login.presenter.LoginPresenter
import no.midatix.bikbok.login.presenter.ProvidedConfirmationPresenterOps
import no.midatix.bikbok.login.presenter.ProvidedLoginPresenterOps
import no.midatix.bikbok.login.view.ConfirmationActivity
import no.midatix.bikbok.login.view.LoginActivity

/**
 * Dependency-injection module for the login presenters
 */
val loginModule = Kodein.Module(allowSilentOverride = false) {
    // Each retrieval creates a new presenter, which holds its activity only weakly so the activity
    // can still be garbage-collected.
    bind<ProvidedLoginPresenterOps>() with factory { activity: LoginActivity -> LoginPresenter(WeakReference(activity)) }

    bind<ProvidedConfirmationPresenterOps>() with factory { act: ConfirmationActivity -> ConfirmationPresenter(WeakReference(act)) }
}
