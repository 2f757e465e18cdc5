/*
 * Declares a Kodein module that builds the main container presenter and the tab fragments, each
 * fragment wired to its presenter and model. Every fragment binding is a provider, so each
 * retrieval constructs a fresh fragment and a fresh presenter-model pair instead of sharing one.
 * Presenters hold their view only through a WeakReference, which does not stop the activity or
 * fragment from being garbage collected. The model takes the presenter in its constructor, so the
 * presenter is created first and its model property is set afterwards.
 */
package no.midatix.bikbok.maincontainer.kodein

import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.factory
import com.github.salomonbrys.kodein.provider
import java.lang.ref.WeakReference
import no.midatix.bikbok.feed.model.FeedModel
import no.midatix.bikbok.feed.presenter.feed.list.FeedPresenter
import no.midatix.bikbok.feed.view.feed.list.FeedFragment
import no.midatix.bikbok.maincontainer.model.MainContainerModel
import no.midatix.bikbok.maincontainer.presenter.MainContainerPresenter
import no.midatix.bikbok.maincontainer.presenter.ProvidedMainContainerPresenterOps
import no.midatix.bikbok.maincontainer.view.MainContainerActivity
import no.midatix.bikbok.membership.model.MembershipModel
import no.midatix.bikbok.membership.presenter.MembershipPresenter
import no.midatix.bikbok.membership.view.MembershipFragment
import no.midatix.bikbok.profile.ProfileFragment
import no.midatix.bikbok.rewards.model.RewardsModel
import no.midatix.bikbok.rewards.presenter.RewardsPresenter
import no.midatix.bikbok.rewards.view.RewardsFragment
import no.midatix.bikbok.storefinder.ui.fragment.StoreFinderFragment

val mainModule = Kodein.Module {
    // A factory takes the caller's MainContainerActivity as its argument, so each lookup builds a
    // new presenter bound to that activity.
    bind<ProvidedMainContainerPresenterOps>() with factory { activity: MainContainerActivity ->
        val presenter = MainContainerPresenter(WeakReference(activity))
        val model = MainContainerModel(presenter)
        presenter.model = model
        presenter
    }

    bind<MembershipFragment>() with provider {
        val fragment = MembershipFragment()
        val presenter = MembershipPresenter(WeakReference(fragment))
        val model = MembershipModel(presenter)
        presenter.model = model
        // Fragment, presenter and model now reference one another, and the fragment is returned
        // fully wired.
        fragment.presenter = presenter
        fragment
    }

    bind<FeedFragment>() with provider {
        val fragment = FeedFragment()
        val presenter = FeedPresenter(WeakReference(fragment))
        val model = FeedModel(presenter)
        presenter.model = model
        fragment.presenter = presenter
        fragment
    }

    bind<RewardsFragment>() with provider {
        val fragment = RewardsFragment()
        val presenter = RewardsPresenter(WeakReference(fragment))
        val model = RewardsModel(presenter)
        presenter.model = model
        fragment.presenter = presenter
        fragment
    }

    // The profile and store finder fragments are created bare, with no presenter or model attached
    // here.
    bind<ProfileFragment>() with provider {
        ProfileFragment()
    }

    bind<StoreFinderFragment>() with provider {
        StoreFinderFragment()
    }
}
