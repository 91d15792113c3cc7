package io.ralbetia.padamvx.map.assistancemap

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import io.ralbetia.padamvx.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HelpWebviewActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val faq = "https://help.example.org/faq"

    private fun open(intent: Intent) = Robolectric.buildActivity(HelpWebviewActivity::class.java, intent).setup().get()

    private val HelpWebviewActivity.web: WebView get() = findViewById(R.id.webview_viewer)

    private fun HelpWebviewActivity.finishPage(url: String) = shadowOf(web).webViewClient.onPageFinished(web, url)

    @Test
    fun aPageShowsItsTitleAndLoadsAndAPdfGoesThroughTheViewer() {
        val page = open(HelpWebviewActivity.newIntent(app, faq, "FAQ"))
        assertEquals("FAQ", page.supportActionBar!!.title)
        assertEquals(faq, shadowOf(page.web).lastLoadedUrl)
        page.finishPage(faq)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        val pdf = open(HelpWebviewActivity.newIntent(app, "https://help.example.org/terms.pdf", "Terms"))
        assertEquals("https://docs.google.com/viewer?embedded=true&url=https://help.example.org/terms.pdf", shadowOf(pdf.web).lastLoadedUrl)
    }

    @Test
    fun theUpArrowGoesBack() {
        val page = open(HelpWebviewActivity.newIntent(app, faq, "FAQ"))
        assertTrue(shadowOf(page).clickMenuItem(android.R.id.home))
        assertTrue(page.isFinishing)
    }

    @Test
    fun inResultModeTheEndUrlGivesOkAndBackFromAnotherPageCancels() {
        val intent = HelpWebviewActivity.newIntentWithResult(app, "https://pay.example.org/start", "Pay", "/done")
        val done = open(intent)
        done.finishPage("https://pay.example.org/done")
        assertTrue(done.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(done).resultCode)

        val other = open(intent)
        other.finishPage("https://pay.example.org/other")
        other.onBackPressed()
        assertTrue(other.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).resultCode)
    }
}
