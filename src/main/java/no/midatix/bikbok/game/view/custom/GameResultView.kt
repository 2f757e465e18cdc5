/*
 * A RelativeLayout that inflates the game result layout into itself and shows a points value, a
 * title and a description. The title and description can come from XML attributes when the view is
 * built, and either bindView overload overwrites the texts later at runtime.
 */
package no.midatix.bikbok.game.view.custom

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import kotlinx.android.synthetic.main.view_game_result.view.*
import no.midatix.bikbok.R

class GameResultView : RelativeLayout {

     constructor(context: Context) : super(context) {
         // Without attrs, initializeAttributes does nothing, so this -1 is never read.
         initView(context, null, -1)
     }

     constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
         initView(context, attrs, -1)
     }

     constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
         initView(context, attrs, defStyle)
     }

    private fun initView(context: Context, attrs: AttributeSet?, defStyle: Int) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing true attaches the inflated children to this view, and the synthetic ids resolve
        // against them. That is why inflation must come before initializeAttributes.
        inflater.inflate(R.layout.view_game_result, this, true)

        initializeAttributes(context, attrs, defStyle)
    }

     /**
      * This overload leaves the title as it was, whether it came from XML or an earlier bind.
      */
     fun bindView(points: String, description: String) {
         points_value.text = points
         result_description.text = description

     }

    fun bindView(points: String, description: String, title:String) {
        points_value.text = points
        result_title.text = title
        result_description.text = description

    }

    /**
     * Initialize attributes
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyleAttr Int
     */
    private fun initializeAttributes(context: Context, attrs: AttributeSet?,
                                     defStyleAttr: Int) = attrs?.let {

        // This is reached only when attrs is non-null, because the let returns null otherwise.
        val attributesArray: TypedArray = context.obtainStyledAttributes(attrs,
                R.styleable.GameResultView, defStyleAttr, 0)

        // getString returns null for an attribute left out of the XML, which leaves the text
        // empty.
        result_title.text = attributesArray.getString(R.styleable.GameResultView_gameResultTitle)
        result_description.text = attributesArray.getString(R.styleable.GameResultView_gameResultDescription)

        // The TypedArray is recycled only after both reads, since it must not be used afterwards.
        attributesArray.recycle()
    }
}
