/*
 * Callbacks through which fetch results reach the presenter, plus access to the activity context.
 */
package no.midatix.bikbok.feed.presenter.feed.list

import android.content.Context

interface RequiredFeedPresenterOps {
    fun getActivityContext(): Context?
    fun onSuccessFetchContent()
    fun onSuccessFetchMore(from: Int, count: Int)
    fun onFailFetchContent(message: String)
}
