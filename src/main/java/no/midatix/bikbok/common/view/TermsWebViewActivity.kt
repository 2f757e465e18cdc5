/*
 * Shows the terms text in a web view, read from a bundled HTML asset chosen by the country code in
 * the intent. A loading indicator stays visible until the page finishes or fails to load. The
 * toolbar's up button closes the screen.
 */
package no.midatix.bikbok.common.view

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.BufferedReader
import java.io.InputStreamReader

import kotlinx.android.synthetic.main.view_activity_terms_web.*

import no.midatix.bikbok.R

class TermsWebViewActivity : CustomFontActivity() {

    private val DEFAULT_COUNTRY_CODE = "en"
    private val SUPPORTED_COUNTRIES : List<String> = listOf("at", "en", "fi", "no", "se")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_activity_terms_web)
        setToolbar()

        val countryCode = intent.getStringExtra("countryCode") ?: DEFAULT_COUNTRY_CODE
        // A missing or unsupported code falls back to "en". For example, "de" loads terms-en.html
        // while "no" loads terms-no.html.
        val realCountryCode = if (SUPPORTED_COUNTRIES.contains(countryCode)) countryCode else DEFAULT_COUNTRY_CODE

        terms_loading.visibility = View.VISIBLE
        web_view.settings.javaScriptEnabled = true
        // The HTML is passed as a string rather than a URL, so the page is rendered directly from
        // the asset's content.
        web_view.loadData(getRawText(realCountryCode), "text/html; charset=UTF-8", null)
        web_view.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                terms_loading.visibility = View.GONE
            }

            // The indicator is also hidden on error, so it does not stay visible after a failed
            // load.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                terms_loading.visibility = View.GONE
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up finishes the activity. The item is still passed to the superclass, and its result
            // is returned.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setToolbar() {
        val myChildToolbar = findViewById(hyper.no.bikbok.R.id.toolbar) as Toolbar
        setSupportActionBar(myChildToolbar)
        val ab = supportActionBar

        ab?.setDisplayHomeAsUpEnabled(true)
    }

    private fun getRawText(countryCode: String): String {
        val fileName = "terms-$countryCode.html"

        val builder = StringBuilder()
        // use closes the asset stream even if reading throws. A missing asset makes open throw an
        // IOException.
        resources.assets.open("html/$fileName").use {
            val streamReader = InputStreamReader(it)
            val buffReader = BufferedReader(streamReader)
            do {
                val line = buffReader.readLine()
                if (line != null) {
                    // readLine strips line breaks, so the lines are joined with no separator
                    // between them.
                    builder.append(line)
                }
            } while (line != null)
        }
        return builder.toString()
    }
}
