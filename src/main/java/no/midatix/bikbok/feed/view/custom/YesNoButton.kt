/*
 * Draws a two-sided choice. A white area on the left is labelled yes and a dark area on the right
 * is labelled no, with two triangles forming a slanted gap between them. A touch picks a side by
 * comparing its screen x position with half the view width, and on release the listener gets
 * onYesClick or onNoClick. setYesSelected and setNoSelected make the chosen side's background
 * opaque, fade the other side and then redraw.
 */
package no.midatix.bikbok.feed.view.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import no.midatix.bikbok.R

class YesNoButton : View {
	private var isNoSelected: Boolean = false
	private var isYesSelected: Boolean = false

	private var onYesNoClickListener: OnYesNoClickListener? = null

	/**
	 * These are the divider's corner points, computed on the first draw from the view size.
	 */
	private var topRightWhite: Point? = null
	private var topLeftDark: Point? = null
	private var bottomRightWhite: Point? = null
	private var bottomLeftDark: Point? = null
	private lateinit var whiteBackgroundPaint: Paint
	private lateinit var darkBackgroundPaint: Paint
	private lateinit var darkTextPaint: Paint
	private lateinit var whiteTextPaint: Paint
	/**
	 * This is the horizontal width of the slanted gap between the white and dark triangles.
	 */
	private var triangleSpace: Float = 0.toFloat()

	constructor(context: Context) : super(context) {
		init()
	}

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
		init()
	}

	constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
		init()
	}

	fun setOnYesNoClickListener(listener: OnYesNoClickListener) {
		this.onYesNoClickListener = listener
	}

	private fun init() {

		whiteBackgroundPaint = Paint()
		whiteBackgroundPaint.color = 0xffffffff.toInt()
		// Both backgrounds start at alpha 180 until a side is selected.
		whiteBackgroundPaint.alpha = 180

		darkBackgroundPaint = Paint()
		darkBackgroundPaint.color = 0xff000000.toInt()
		darkBackgroundPaint.alpha = 180

		// Set up texts
		whiteTextPaint = Paint()
		whiteTextPaint.color = 0xffffffff.toInt()
		whiteTextPaint.typeface = Typeface.createFromAsset(context.assets, "fonts/Raleway-Bold.ttf")
		whiteTextPaint.textSize = resources.getDimension(R.dimen.yes_no_text_size)
		// The no text is right-aligned so that it ends at its x position, while the yes text is
		// left-aligned so that it starts at its x position.
		whiteTextPaint.textAlign = Paint.Align.RIGHT

		darkTextPaint = Paint()
		darkTextPaint.color = 0xff000000.toInt()
		darkTextPaint.typeface = Typeface.createFromAsset(context.assets, "fonts/Raleway-Bold.ttf")
		// letterSpacing is only set on Lollipop and later; older devices draw with the default
		// spacing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			darkTextPaint.letterSpacing = 0.326f
			whiteTextPaint.letterSpacing = 0.326f
		}
		darkTextPaint.textSize = resources.getDimension(R.dimen.yes_no_text_size)
		darkTextPaint.textAlign = Paint.Align.LEFT

		triangleSpace = resources.getDimension(R.dimen.yes_no_triangle_space)

		// Handle touches
		setOnTouchListener(object : View.OnTouchListener {
			override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
				var isConsumed = false
				if (motionEvent.action == MotionEvent.ACTION_DOWN) {
					// rawX is a screen coordinate, so the margin is subtracted first. For a 600 px
					// wide view with a 16 px margin, rawX 300 gives 284 < 300, which falls on the
					// left side.
					if (motionEvent.rawX - resources.getDimension(R.dimen.yes_no_margin) < this@YesNoButton.width / 2) {
					} else {
					}
					this@YesNoButton.invalidate()
					isConsumed = true
				} else if (motionEvent.action == MotionEvent.ACTION_UP) {
					// Consuming ACTION_DOWN is what lets this listener receive the later
					// ACTION_UP.
					isConsumed = true
					this@YesNoButton.invalidate()

					// Trigger click
					if (onYesNoClickListener != null) {
						// A release on the left half calls onYesClick, and anywhere else calls
						// onNoClick. With no listener set, touches only redraw the view.
						if (motionEvent.rawX - resources.getDimension(R.dimen.yes_no_margin) < this@YesNoButton.width / 2) {
							onYesNoClickListener!!.onYesClick()
						} else {
							onYesNoClickListener!!.onNoClick()
						}
					}
				}
				return isConsumed
			}
		})
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)

		// For width 600, height 100 and triangleSpace 20, the white edge x is (600-100-20)/2 = 240
		// and the dark edge x is (600+100+20)/2 = 360. The rectangles then cover 0–240 and
		// 360–600.
		if (topRightWhite == null || topLeftDark == null || bottomRightWhite == null || bottomLeftDark == null) {
			topRightWhite = Point()
			topRightWhite!!.set(((this.width.toFloat() - this.height.toFloat() - triangleSpace) / 2).toInt(), 0)

			topLeftDark = Point()
			topLeftDark!!.set(((this.width.toFloat() + this.height.toFloat() + triangleSpace) / 2).toInt(), 0)

			bottomRightWhite = Point()
			bottomRightWhite!!.set(((this.width.toFloat() - this.height.toFloat() - triangleSpace) / 2).toInt(), this.height)

			bottomLeftDark = Point()
			bottomLeftDark!!.set(((this.width.toFloat() + this.height.toFloat() + triangleSpace) / 2).toInt(), this.height)
		}

		canvas.drawRect(0f, 0f, topRightWhite!!.x.toFloat(), bottomRightWhite!!.y.toFloat(), whiteBackgroundPaint)
		canvas.drawRect(topLeftDark!!.x.toFloat(), 0f, this@YesNoButton.width.toFloat(), bottomLeftDark!!.y.toFloat(), darkBackgroundPaint)

		// The labels sit at one sixth and five sixths of the canvas width, which is 100 and 500
		// for a width of 600.
		val xPosRight = canvas.width / 6
		val xPosLeft = canvas.width - xPosRight

		// Subtracting half of descent plus ascent from the mid-height places the baseline so that
		// the text is centred vertically.
		canvas.drawText(this.resources.getString(R.string.YES),
				xPosRight.toFloat(),
				(canvas.height / 2).toFloat() - (darkTextPaint.descent() + darkTextPaint.ascent()) / 2,
				darkTextPaint)

		canvas.drawText(this.resources.getString(R.string.NO),
				xPosLeft.toFloat(),
				(canvas.height / 2).toFloat() - (darkTextPaint.descent() + darkTextPaint.ascent()) / 2,
				whiteTextPaint)

		// With the numbers above, the dark triangle has its corners at x 360 top, 360 bottom and
		// 260 top.
		val darkPath = Path()
		darkPath.fillType = Path.FillType.EVEN_ODD
		darkPath.moveTo(topLeftDark!!.x.toFloat(), topLeftDark!!.y.toFloat())
		darkPath.lineTo(bottomLeftDark!!.x.toFloat(), bottomLeftDark!!.y.toFloat())
		darkPath.lineTo(topRightWhite!!.x + triangleSpace, topRightWhite!!.y.toFloat())
		darkPath.lineTo(topLeftDark!!.x.toFloat(), topLeftDark!!.y.toFloat())
		darkPath.close()

		canvas.drawPath(darkPath, darkBackgroundPaint)

		// The white triangle has its corners at x 240 top, 240 bottom and 340 bottom, which leaves
		// a slanted strip 20 px wide between the two triangles.
		val whitePath = Path()
		whitePath.fillType = Path.FillType.EVEN_ODD
		whitePath.moveTo(topRightWhite!!.x.toFloat(), topRightWhite!!.y.toFloat())
		whitePath.lineTo(bottomRightWhite!!.x.toFloat(), bottomRightWhite!!.y.toFloat())
		whitePath.lineTo(bottomLeftDark!!.x - triangleSpace, bottomLeftDark!!.y.toFloat())
		whitePath.lineTo(topRightWhite!!.x.toFloat(), topRightWhite!!.y.toFloat())
		whitePath.close()
		canvas.drawPath(whitePath, whiteBackgroundPaint)
	}

	/**
	 * The yes side goes fully opaque and the no side drops to alpha 90. setNoSelected does the
	 * reverse.
	 */
	fun setYesSelected() {
		isYesSelected = true
		isNoSelected = false

		darkBackgroundPaint.alpha = 90
		whiteBackgroundPaint.alpha = 255
		this@YesNoButton.invalidate()
	}

	fun setNoSelected() {
		isNoSelected = true
		isYesSelected = false

		darkBackgroundPaint.alpha = 255
		whiteBackgroundPaint.alpha = 90
		this@YesNoButton.invalidate()
	}

	interface OnYesNoClickListener {
		fun onYesClick()

		fun onNoClick()
	}
}
