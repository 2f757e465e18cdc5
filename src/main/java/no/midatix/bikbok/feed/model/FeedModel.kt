package no.midatix.bikbok.feed.model

import android.content.Context
import android.os.Handler

import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.feed.model.block.AdvertBlock
import no.midatix.bikbok.feed.model.block.BlockFactory
import no.midatix.bikbok.feed.model.block.FeedBlock
import no.midatix.bikbok.feed.presenter.feed.list.RequiredFeedPresenterOps
import no.midatix.bikbok.login.model.Profile
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer
import no.midatix.memoryorm.Memory

import okhttp3.Headers

/**
 * Model for Feed module. Provides blocks of content
 * for feed.
 */
class FeedModel(private val presenter: RequiredFeedPresenterOps) : ProvidedFeedModelOps {


    private var call: CallExecution<JsonApiContainer>? = null

    private val LIMIT = "20"
    private var page = 1

    // Blocks of content
    private var blocks: MutableList<FeedBlock> = mutableListOf()


    override fun fetchContent() {

        // A full fetch restarts at page 1, while fetchMore increments before requesting.
        page = 1

        // Without a context no request is made.
        presenter.getActivityContext()?.let {
            executeFetchRequest(it) { jsonApiContainer, headers ->
                setBlocks(jsonApiContainer, headers, false)
                presenter.onSuccessFetchContent()
            }
        }

    }

    override fun fetchCachedContent() {

    }

    override fun fetchMore() {

        page += 1
        // Captured before the request so the reported range covers only this page's blocks.
        val startLine = blocks.size

        presenter.getActivityContext()?.let {
            executeFetchRequest(it) { jsonApiContainer, headers ->
                setBlocks(jsonApiContainer, headers, true)
                val endLine = blocks.size
                // Nothing is reported when the page added no blocks.
                if(endLine > startLine) {
                    // Posted through a Handler on the calling thread's looper. The range is
                    // start and count: 20 blocks plus 20 new gives startLine 20, endLine 40,
                    // notifying 20 blocks from 20.
                    Handler().post { presenter.onSuccessFetchMore(startLine, endLine - startLine) }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return blocks.size
    }

    // Returns a FeedBlock at a given position
    override fun getBlockAtPosition(position: Int): FeedBlock {
        return blocks[position]
    }

    // Returns the FeedBlocks between the given positions
    override fun getBlocks(firstPosition: Int, lastPosition: Int): List<FeedBlock> {
        // The end is exclusive and clamped to the size, so with 30 blocks getBlocks(20, 40)
        // returns 20..29.
        return if (lastPosition <= blocks.size) {
            blocks.subList(firstPosition, lastPosition)
        } else {
            blocks.subList(firstPosition, blocks.size)
        }
    }

    // Returns the complete list of feedBlocks
    override fun getBlocks(): List<FeedBlock> {
        return blocks
    }

    // Returns index of a given feedBlock
    override fun getBlockPosition(block: FeedBlock): Int {
        return blocks.indexOf(block)
    }


    override fun cancelRequest() {
        call?.cancel()
    }

    override fun getProfile(): Profile? {
        return presenter.getActivityContext()?.let {
            val session = Memory(it)
            return session.fetchFirst(Profile::class.java)
        }
    }


    // Executes backend transaction to fetch blocks of content
    // If success, it passes the response to onSuccess.
    private fun executeFetchRequest(context: Context, onSuccess: (JsonApiContainer?, Headers) -> Unit) {

        val backend = Backend(context)

        // Kept so cancelRequest cancels the latest request.
        call = CallExecution<JsonApiContainer>(context)
                .call(backend.api.getFeed(page.toString(), LIMIT))
                .onSuccessWithHeader { t: JsonApiContainer, headers: Headers, _: Int ->
                    onSuccess(t, headers)
                }
                .onFailure { message: String, code: Int ->
                    onFailFetchContent(message, code)
                }
                .executeWithHeader()
    }

    // Sets FeedBlocks received from backend
    // It calls the BlockFactory class
    // to create an instance of subtypes of FeedBlock
    private fun setBlocks(response: JsonApiContainer?, headers: Headers, withAppend: Boolean) {

        // This page's header color goes on every block built from it, and is null if the header is
        // missing.
        val color = headers.get("X-Primary-Color")
        val temp = mutableListOf<FeedBlock>()
        response?.let {
            it.arrayOfData?.forEach { (type, id, attributes) ->
                BlockFactory.getBlock(type, attributes)?.let { feedBlock ->
                    if (id != null) feedBlock.id = id
                    feedBlock.globalColor = color
                    feedBlock.type = type

                    temp.add(feedBlock)
                }
            }

        }

        if (withAppend) {
            blocks.addAll(temp)
        } else {
            blocks = temp
        }
        // Recomputed over the whole list because appending gives the previous last block a
        // successor.
        setSeparatorValue()
    }


    // Sets feedBlock.hasSeparator value
    private fun setSeparatorValue() {
        blocks.forEachIndexed { index, feedBlock ->
            feedBlock.hasSeparator = when {
                // A separator appears only when neither this block nor the next is an advert.
                index + 1 < blocks.size -> {
                    (feedBlock !is AdvertBlock && blocks[index + 1] !is AdvertBlock)
                }
                // The last block gets a separator unless it is an advert.
                index == blocks.size - 1 -> {
                    (feedBlock !is AdvertBlock)
                }
                else -> {
                    true
                }
            }
        }
    }


    private fun onFailFetchContent(message: String, code: Int) {
        // A failed fetchMore gives its page back, so the next one asks for it again.
        if (page > 1) page -= 1
        presenter.onFailFetchContent(message)
    }

}
