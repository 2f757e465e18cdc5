/*
 * Plays an animation from a raw resource by decoding it once into a Movie. On each draw it picks a
 * frame from the wall-clock time elapsed since the first draw. Each onDraw invalidates the view
 * again, so frames keep coming for as long as it is drawn.
 */
package no.midatix.bikbok.feed.view.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Movie
import android.util.AttributeSet
import android.view.View

import java.io.InputStream

import no.midatix.bikbok.R

class GifView : View {
	private lateinit var inputStream: InputStream
	private lateinit var movie: Movie
	private var movieTime: Long = 0
	private var movieDuration: Int = 0

	constructor(context: Context) : super(context) {
		init(context)
	}

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
		init(context)
	}

	constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
		init(context)
	}

	private fun init(context: Context) {
		inputStream = context.resources.openRawResource(R.raw.feed_animtest_crop)
		movie = Movie.decodeStream(inputStream)
		// The stream is needed only for decoding, so it is closed straight after.
		inputStream.close()
		movieTime = 0
		// Playback runs at double speed: the position wraps at half the duration and is then
		// doubled. For a 3000 ms animation, 1600 ms after start gives (1600 % 1500) * 2 = 200.
		movieDuration = movie.duration() / 2
		setLayerType(View.LAYER_TYPE_SOFTWARE, null)
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		canvas.drawColor(0xFFFFFFFF.toInt())

		val now = System.currentTimeMillis()
		// The first draw records the start time, and later frames count from it.
		if (movieTime == 0L)
			movieTime = now
		val relTime = (now - movieTime) % movieDuration
		movie.setTime((2 * relTime).toInt())
		movie.draw(canvas, 0f, 0f)
		this@GifView.invalidate()
	}
}
