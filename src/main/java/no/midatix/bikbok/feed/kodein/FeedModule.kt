/*
 * Registers a Kodein binding that builds the favorite list presenter from a FavoriteListActivity
 * argument, so callers obtain presenters through injection rather than constructing them.
 */
package no.midatix.bikbok.feed.kodein

import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.factory

import java.lang.ref.WeakReference

import no.midatix.bikbok.feed.presenter.favorite.list.FavoriteListPresenter
import no.midatix.bikbok.feed.presenter.favorite.list.ProvidedFavoriteListPresenterOps
import no.midatix.bikbok.feed.view.favorite.list.FavoriteListActivity

/**
 * Contains Kodein module for generating favorite list presenter
 */
val feedModule = Kodein.Module {
    // A factory, not a singleton: each lookup with an activity yields a new presenter, which holds
    // that activity only through a WeakReference.
    bind<ProvidedFavoriteListPresenterOps>() with factory<FavoriteListActivity, FavoriteListPresenter>{ act -> FavoriteListPresenter(WeakReference(act))}
}
