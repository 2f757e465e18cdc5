/*
 * Shows a web page in a WebView under a toolbar whose title comes from the launching intent, with
 * a loading indicator that is hidden once the page finishes or fails. If the intent also carries
 * an article id, onCreate reports that article as read to the backend through CallExecution.
 * Callers must put their values on the intent under the companion's keys before starting the
 * activity.
 */
package no.midatix.bikbok.feed.view.activity

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.view_activity_article_web.*

import no.midatix.bikbok.R
import no.midatix.bikbok.common.network.CallExecution
import no.midatix.bikbok.common.view.CustomFontActivity
import no.midatix.bikbok.services.retrofit.Backend
import no.midatix.bikbok.services.retrofit.model.JsonApiContainer

class ArticleWebViewActivity : CustomFontActivity() {

	private var call: CallExecution<JsonApiContainer>? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.view_activity_article_web)
		// The extras!! means launching with no extras at all throws here; a missing title falls
		// back to the empty string.
		val title = intent.extras!!.getString(TITLE_EXTRA, "")
		setToolbar(title)

		val url = intent.extras!!.getString(URL_EXTRA, "")
		// With an empty or missing url nothing is loaded and the loading indicator is left as the
		// layout defines it.
		if (url.length > 0) {
			loading.visibility = View.VISIBLE
			article_view.settings.javaScriptEnabled = true

			// Load article to webview
			article_view.loadUrl(url)
			// Both callbacks hide the indicator, so it goes away whether the load succeeds or hits
			// an error.
			article_view.webViewClient = object : WebViewClient() {
				override fun onPageFinished(view: WebView, url: String) {
					super.onPageFinished(view, url)
					loading.visibility = View.GONE
				}

				override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
					loading.visibility = View.GONE
				}
			}
		}

		// If news article id, save as read
		if (intent.hasExtra(ARTICLE_ID_EXTRA)) {
			// The request body holds a single property, for example {"articleId":"42"}.
			val content = JsonObject()
			content.addProperty("articleId", intent.getStringExtra(ARTICLE_ID_EXTRA))

			// Do call
			val backend = Backend(getApplicationContext())
			// The call is started and kept in a field, and onCreate does not wait for its result.
			call = CallExecution<JsonApiContainer>(getApplicationContext())
					.call(backend.api.readArticle(content))
					.execute()
		}
	}

	/**
	 * The slide animation runs on every finish, including the one triggered by the toolbar's up
	 * button.
	 */
	override fun finish() {
		super.finish()
		overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			android.R.id.home -> finish()
		}
		return super.onOptionsItemSelected(item)
	}

	private fun setToolbar(title: String) {
		val toolbar = findViewById<Toolbar>(hyper.no.bikbok.R.id.toolbar)
		// The title is shown upper-cased, so "news" becomes "NEWS".
		toolbar.title = title.toUpperCase()
		setSupportActionBar(toolbar)
		val actionBar = supportActionBar
		actionBar?.setDisplayHomeAsUpEnabled(true)
	}

	companion object {
		val URL_EXTRA = "url_extra"
		val TITLE_EXTRA = "title_extra"
		val ARTICLE_ID_EXTRA = "article_id_extra"
	}
}
