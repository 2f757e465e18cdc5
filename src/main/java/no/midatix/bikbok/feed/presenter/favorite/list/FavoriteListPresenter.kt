/*
 * Loads the user's liked products and drives a grid of them. fetchItems requests them from the
 * backend, parses each JSON:API entry into a ProductBlockVariant and then asks the view to set its
 * adapter, which calls back into itemCount, getViewHolder and onBindViewHolder. Tapping an image
 * selects it: the selected item spans a full row and shows its shop button, and an item in the
 * right column is first swapped one slot left. isCurrentSwap remembers that swap so it can be
 * undone later. Like taps send create or delete requests and record unliked ids, which binding
 * reads to keep the hearts in sync.
 */
package no.midatix.bikbok.feed.presenter.favorite.list

import android.content.Intent
import android.net.Uri
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.gson.Gson

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Collections

import no.midatix.bikbok.R
import no.midatix.bikbok.common.extensions.getScreenSize
import no.midatix.bikbok.common.extensions.toDp
import no.midatix.bikbok.common.mixpanel.MixPanelManager
import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.feed.model.block.ProductBlock
import no.midatix.bikbok.feed.model.block.ProductBlockVariant
import no.midatix.bikbok.feed.util.ImageUtil
import no.midatix.bikbok.feed.view.favorite.list.RequiredFavoriteListViewOps
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer

class FavoriteListPresenter(private val view: WeakReference<RequiredFavoriteListViewOps>) : ProvidedFavoriteListPresenterOps {
  /**
   * Holds the latest request; each fetch or like tap replaces it.
   */
  private var call: CallExecution<JsonApiContainer>? = null
  /**
   * True while the selected item sits one slot left of where it was before it was selected,
   * because it was swapped out of the right column.
   */
  private var isCurrentSwap = false
  private var items: MutableList<ProductBlockVariant> = ArrayList()
  private var unLikedItems: MutableList<String> = ArrayList()
  /**
   * Adapter position of the expanded item, or -1 when none is expanded; read by the span lookup
   * and by binding.
   */
  private var selectedItemPosition = -1

  /**
   * The layoutManager argument is unused. The selected position takes two spans, which fills a row
   * in the two-column grid that the swap logic relies on.
   */
  override fun getSpanSizeLookup(layoutManager: GridLayoutManager): GridLayoutManager.SpanSizeLookup {
    return object : GridLayoutManager.SpanSizeLookup() {
      override fun getSpanSize(position: Int): Int {
        return if (selectedItemPosition == position)
          2
        else
          1
      }
    }
  }

  /**
   * Does nothing if the view or its context is gone. Success and failure both hide the progress
   * bar that is shown here.
   */
  override fun fetchItems() {
    view.get()?.getActivityContext()?.let { context ->
      call = CallExecution<JsonApiContainer>(context)
          .call(Backend(context).api.getLikedProducts())
          .onSuccess { data, _ -> onSuccessFetchItems(data) }
          .onFailure { errorMessage, _ -> onFailFetchItems(errorMessage) }
          .execute()
      view.get()?.updateProgressBar(View.VISIBLE)
    }
  }

  override val itemCount: Int
    get() = items.size

  override fun getViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.view_feed_favorite_item, null)
    return FavoriteItemViewHolder(itemView)
  }

  override fun onBindViewHolder(holder: FavoriteItemViewHolder,
                                position: Int) {
    val item = items[position]
    view.get()?.getActivityContext()?.let { context ->
      holder.name.text = item.name
      holder.price.text = item.getProperPrice()
      // Hidden by default; shown again below only for the selected position.
      holder.button.visibility = View.GONE

      item.images?.main?.let { img ->
        ImageUtil.getDisplayableImageUrl(img, context.getScreenSize().x)?.let { url ->
          ImageUtil.displayImageSafely(context, url, ImageUtil.IMAGE_WIDTH, ProductBlock.IMAGE_RATIO, holder.itemView) { bitmap, _ ->
            with(holder) {
              image.setImageBitmap(bitmap)
              // The top-left pixel colours the cell, so the area around the resized image matches
              // its edge.
              root.setBackgroundColor(bitmap.getPixel(0, 0))
              // If the screen is 1080 wide and 2.toDp(context) yields 6, the width is 540 - 24 =
              // 516.
              val width = context.getScreenSize().x / 2 - 2.toDp(context) * 4
              ImageUtil.resize(image, width, ProductBlock.IMAGE_RATIO)
            }
          }
        }
      }

      //set like button
      var width = context.resources.getDimension(R.dimen.favorite_icon_width)
      var height = context.resources.getDimension(R.dimen.favorite_icon_height)
      // Unselected items get the like icon at 60% of the dimension, e.g. 40 becomes 24.
      if (holder.adapterPosition == selectedItemPosition) {
        holder.button.visibility = View.VISIBLE
      } else {
        holder.button.visibility = View.GONE
        width *= 0.6f
        height *= 0.6f
      }

      val params = holder.like.layoutParams
      params.height = width.toInt()
      params.width = height.toInt()
      holder.like.layoutParams = params
      // Every item is fetched liked; only the ones unliked here show unliked.
      holder.like.isSelected = item.id !in unLikedItems
      // Derived from unLikedItems on every bind, so any earlier value of item.liked is
      // overwritten.
      item.liked = holder.like.isSelected

      holder.like.setOnClickListener(object : View.OnClickListener {
        override fun onClick(p0: View?) {
          // A null liked counts as not liked, so the first tap sets it to true.
          item.liked = if (item.liked != true) true else false
          holder.like.isSelected = item.liked == true
          item.id?.let { id ->
            when (item.liked == true) {
              true -> {
                // Both result handlers are empty, so the toggled state stays whatever the server
                // answers.
                unLikedItems.remove(id)
                call = CallExecution<JsonApiContainer>(context)
                        .call(Backend(context).api.createLike(id))
                        .onSuccess { _, _ ->  }
                        .onFailure { _, _ ->  }
                        .execute()
              }

              false -> {
                unLikedItems.add(id) // Track unliked ids, exposed through unlikedItems
                call = CallExecution<JsonApiContainer>(context)
                        .call(Backend(context).api.deleteLike(id))
                        .onSuccess { _, _ ->  }
                        .onFailure { _, _ ->  }
                        .execute()
              }
            }
          }
        }
      })

      holder.button.setOnClickListener(object : View.OnClickListener {
        override fun onClick(p0: View?) {
          // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an
          // activity.
          MixPanelManager(context).sendTapShopNowEvent()
          val uri = Uri.parse(item.url)
          val intent = Intent(Intent.ACTION_VIEW, uri)
          intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
          context.startActivity(intent)
        }
      })

      holder.image.setOnClickListener(object : View.OnClickListener {
        override fun onClick(p0: View?) {

          // The tapped holder's position at click time, passed to updateLayout before any swap is
          // reflected.
          val previouslySelectedPosition = holder.adapterPosition
          var clickedItemPosition = -1
          // Finds the item by id because swaps may have moved it since binding; the return ends
          // onClick after the first match.
          items.forEachIndexed { index, m ->
            if (m.id == item.id) {
              clickedItemPosition = index

              if (selectedItemPosition != clickedItemPosition) {
                // Example with A B C D: tapping B (index 1) swaps it to give B A C D, selects 0
                // and sets isCurrentSwap. Tapping D next swaps it to give B A D C and clears the
                // flag. Because the old item was swapped, A and B are swapped back, giving A B D
                // C, the flag is set again and 2 is selected.
                val isOldSwapped = isCurrentSwap
                //Old no longer selected
                view.get()?.notifyItemChanged(selectedItemPosition)

                //An item in the right column is swapped to the left so it can span the full row
                if (clickedItemPosition % 2 == 1) {
                  Collections.swap(items, clickedItemPosition, (clickedItemPosition - 1))
                  view.get()?.notifyItemMoved(clickedItemPosition - 1, clickedItemPosition)
                  isCurrentSwap = !isCurrentSwap
                  //Toggles swap state
                  clickedItemPosition -= 1 //Since the selected item's position changes after swaping
                }

                //After current Click item is selected swap the old one into new place; this
                //toggles the flag back when the new item was swapped too
                if (isOldSwapped && selectedItemPosition != clickedItemPosition && selectedItemPosition >= 0
                    && selectedItemPosition + 1 < items.size) {
                  isCurrentSwap = !isCurrentSwap
                  Collections.swap(items, selectedItemPosition, selectedItemPosition + 1)
                  view.get()?.notifyItemMoved(selectedItemPosition, selectedItemPosition + 1)
                }
                view.get()?.let {
                  it.updateLayout(previouslySelectedPosition)

                  selectedItemPosition = clickedItemPosition
                  //Updated the current selected
                  it.notifyItemChanged(selectedItemPosition)
                  //Scroll to the newly selected item
                  it.scrollTo(selectedItemPosition)
                }
              } else {
                // Tapping the selected item deselects it. A swapped item moves back one slot, and
                // clickedItemPosition follows it so the change notice reaches its new slot.
                if (isCurrentSwap) {
                  isCurrentSwap = false
                  Collections.swap(items, selectedItemPosition, selectedItemPosition + 1)
                  view.get()?.notifyItemMoved(selectedItemPosition, selectedItemPosition + 1)
                  clickedItemPosition += 1
                }
                view.get()?.let {
                  // Cleared before updateLayout so the span lookup already returns 1 for this
                  // item.
                  selectedItemPosition = -1
                  it.updateLayout(previouslySelectedPosition)
                  it.notifyItemChanged(clickedItemPosition)
                }
              }
              return
            }
          }
        }
      })
    }
  }

  /**
   * Returns the backing list itself, so later toggles show through to callers.
   */
  override val unlikedItems: List<String>
    get() = unLikedItems

  /**
   * Replaces the list. Each entry's attributes become a ProductBlockVariant, with the entry's id
   * copied in when present. Null data gives an empty grid. The selection and unliked ids are not
   * reset.
   */
  private fun onSuccessFetchItems(data: JsonApiContainer?) {
    items.clear()
    view.get()?.updateProgressBar(View.GONE)
    val gson = Gson()
    data?.arrayOfData?.forEach {
      val product = gson.fromJson(it.attributes, ProductBlockVariant::class.java)
      it.id?.let { id -> product.id = id }
      items.add(product)
    }

    view.get()?.setRecyclerAdapter()
  }

  /**
   * Hides the progress bar and hands the message to the view.
   */
  private fun onFailFetchItems(errorMessage: String) {
    view.get()?.updateProgressBar(View.GONE)
    view.get()?.showErrorMassage(errorMessage)
  }

}
