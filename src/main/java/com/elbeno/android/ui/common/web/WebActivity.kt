/*
 * Shows a single URL in a WebView, with a title in the toolbar, both taken from the EXTRA_TITLE
 * and EXTRA_URL intent extras. onCreate reads the extras, sets up the toolbar and configures the
 * WebView, then loads the page. A WebViewClient hides the page and shows a progress bar while a
 * page loads, and swaps them back when it finishes. Both the system back action and the toolbar's
 * up arrow leave through onBackPressed, so they share the right_exit animation.
 */
package com.elbeno.android.ui.common.web

import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.elbeno.android.R
import com.elbeno.android.domain.util.EXTRA_TITLE
import com.elbeno.android.domain.util.EXTRA_URL

class WebActivity : AppCompatActivity() {

    private lateinit var mExtraTitle: String
    private lateinit var mExtraUrl: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        // The order matters: the toolbar and loadUrl read the lateinit fields that getIntentData
        // fills, and initViews installs the client before the first load, so the first page start
        // already shows the progress bar.
        getIntentData()
        initToolbar()
        initViews()

        // Load url
        findViewById<WebView>(R.id.webView).loadUrl(mExtraUrl)
    }

    // ------------------------- Setup views --------------------------------------------------------------------- \\

    private fun getIntentData() = intent.extras?.run {
        mExtraTitle = getString(EXTRA_TITLE).toString()
        mExtraUrl = getString(EXTRA_URL).toString()
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarView))
        supportActionBar?.run {
            title = mExtraTitle
            setDisplayShowTitleEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
    }

    private fun initViews() {
        // JavaScript is enabled before any page loads, so the first page can already run its
        // scripts.
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {

            // These callbacks can fire once for each navigation, redirects included, and each
            // start is paired with a finish that makes the page visible again.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                findViewById<WebView>(R.id.webView).visibility = View.INVISIBLE
                findViewById<ProgressBar>(R.id.progressView).visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.progressView).visibility = View.INVISIBLE
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super so that this activity's exit slides out to the right while the screen
        // below does not animate.
        overridePendingTransition(R.anim.nothing, R.anim.right_exit)
    }

    // ----------------------- Options menu ----------------------------- //

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home item is the up arrow enabled in initToolbar; sending it to onBackPressed gives
        // it the same exit animation.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else
            super.onOptionsItemSelected(item)
    }
}
