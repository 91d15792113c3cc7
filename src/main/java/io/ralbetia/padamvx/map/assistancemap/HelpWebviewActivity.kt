/*
 * Shows a web page or PDF in a WebView, with a caller-given title in the action bar. Callers build
 * the intent with newIntent, or with newIntentWithResult to get result mode, and both put their
 * arguments in a serializable HashMap under "extra-hashmap". onCreate unpacks that map into the
 * withResult and resultEndURL fields before the WebView is set up. A WebViewClient then follows
 * each finished page: it updates the subtitle and reloads a titleless page once. In result mode it
 * also reports through parse whether the final URL was reached.
 */
package io.ralbetia.padamvx.map.assistancemap

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.utils.Toolbox

class HelpWebviewActivity : ActivityNode() {

    override val name: String
        get() = "Activity_HELP_WEBVIEW"

    /**
     * The target URL is appended as-is after this prefix's url= parameter.
     */
    val PDF_CONTAINER_URL = "https://docs.google.com/viewer?embedded=true&url="


    companion object {

        private const val EXTRA_URL = "extra-url"
        private const val EXTRA_PAGE_TITLE = "extra-page-title"
        private const val WITH_RESULT = "with-result"
        private const val RESULT_END_URL = "result-end-url"
        /**
         * Sets no result keys, so the activity keeps withResult false and never sets a result.
         */
        fun newIntent(context: Context, url: String, pageTitle : String) : Intent{
            val intent = Intent(context, HelpWebviewActivity::class.java)
            val bundle = HashMap<String, Any>()
            bundle[EXTRA_URL] = url
            bundle[EXTRA_PAGE_TITLE] = pageTitle
            intent.putExtra("extra-hashmap", bundle)
            return intent
        }

        /**
         * Result mode: the activity finishes with RESULT_OK once a loaded page's URL ends with
         * resultEndURL.
         */
        fun newIntentWithResult(context: Context, url: String, pageTitle : String, resultEndURL : String) : Intent{
            val intent = Intent(context, HelpWebviewActivity::class.java)
            val bundle = HashMap<String, Any>()
            bundle[EXTRA_URL] = url
            bundle[EXTRA_PAGE_TITLE] = pageTitle
            bundle[WITH_RESULT] = true
            bundle[RESULT_END_URL] = resultEndURL
            intent.putExtra("extra-hashmap", bundle)
            return intent
        }
    }

    /**
     * These defaults stay when the keys are missing, because the safe casts below yield null.
     */
    var withResult = false
    var resultEndURL = ""

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_webview_info)

        val displayData : HashMap<String, Any> = (intent
                .getSerializableExtra("extra-hashmap")) as HashMap<String, Any>

        // The URL and title are mandatory, and the hard casts throw if either is absent.
        val url : String  = displayData[EXTRA_URL] as String
        val pageTitle : String = displayData[EXTRA_PAGE_TITLE] as String

        (displayData[WITH_RESULT] as? Boolean)?.let { withResult = it }

        (displayData[RESULT_END_URL] as? String)?.let { resultEndURL = it }

        initView(pageTitle, url)
    }

    private fun initView(title: String, url: String) {


        initTitle(title)

        initWebViewPage(url)
    }

    private fun initTitle(title: String) {
        // Assumes the theme provides an action bar, and the !! throws otherwise.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = title
    }



    internal fun initWebViewPage(url : String) {

        val loadingDialog = Toolbox.showLoadingDialog(this)
        // This flag is captured by the client for the whole activity, so at most one reload ever
        // happens, even across later navigations.
        var isReloaded = false

        findViewById<WebView>(R.id.webview_viewer).invalidate()

        findViewById<WebView>(R.id.webview_viewer).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview_viewer).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webview_viewer).settings.builtInZoomControls = true
        findViewById<WebView>(R.id.webview_viewer).settings.displayZoomControls = false

        findViewById<WebView>(R.id.webview_viewer).webViewClient = object : WebViewClient() {

            override fun onPageFinished (view: WebView, currentUrl: String) {
                // Runs for every finished page, redirects included, so the subtitle shows the
                // latest URL.
                supportActionBar!!.subtitle = currentUrl
                // Reload once if the page comes back without a title
                if(view.title == "" && !isReloaded) {
                    isReloaded = true
                    view.reload()
                } else {
                    // The loading dialog closes once a page finishes with a title, or after its one reload.
                    loadingDialog.dismiss()
                }

                // This is checked on every finished page, including a titleless one that is about
                // to be reloaded.
                if(withResult) {
                    parse(currentUrl)
                }

            }
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            }


        }

        loadUrl(url)
    }

    private fun loadUrl(url: String) {


        // PDF files are displayed through an embedded document viewer
        if(url.endsWith(".pdf")){
            // A URL ending in ".pdf" is loaded as PDF_CONTAINER_URL followed by that URL, so the
            // viewer page renders it.
            findViewById<WebView>(R.id.webview_viewer).loadUrl(PDF_CONTAINER_URL + url)
        } else {

            // The wide viewport is enabled only for non-PDF pages.
            findViewById<WebView>(R.id.webview_viewer).settings.useWideViewPort = true
            findViewById<WebView>(R.id.webview_viewer).loadUrl(url)

        }


    }

    /**
     * Matches by suffix. For example, with resultEndURL "/done", a page ".../payment/done" sets OK
     * and closes the screen. Every other page resets the result to CANCELED, so leaving with Back
     * before the end page reports a cancel.
     */
    private fun parse(url: String) {
        if (url.endsWith(resultEndURL)) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
    }
}
