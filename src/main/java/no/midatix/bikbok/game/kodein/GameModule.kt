package no.midatix.bikbok.game.kodein

import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.factory

import java.lang.ref.WeakReference

import no.midatix.bikbok.game.model.BaseGameModel
import no.midatix.bikbok.game.presenter.BaseGamePresenter
import no.midatix.bikbok.game.presenter.ProvidedBaseGamePresenterOps
import no.midatix.bikbok.game.view.BaseGameActivity

/**
 * This module lists all the types we need to inject for the Game Module.
 */
val gameModule = Kodein.Module {
    /**
     * Bind the presenter factory for BaseGameActivity.
     */
    bind<ProvidedBaseGamePresenterOps>() with factory { view: BaseGameActivity ->
        val presenter = BaseGamePresenter(WeakReference(view))
        // The model gets the presenter as its callback before the presenter is returned. The view
        // is only weakly held, so the presenter does not keep the activity alive.
        presenter.model = BaseGameModel(presenter)
        presenter
    }
}
