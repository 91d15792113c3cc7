package io.ralbetia.padamvx.utils.payment.paymentprovider

import android.app.Activity
import android.webkit.WebView
import androidx.activity.ComponentActivity
import com.telvetec.ralbetia.utility.payment.providers.PayzonePaymentProvider
import io.ralbetia.core.Ralbetia
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.backend.parameters.PTerritoryParameters
import io.ralbetia.models.frontend.payment.PaymentParams
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.map.assistancemap.HelpWebviewActivity
import io.ralbetia.stubs.backend.BackendStub
import io.ralbetia.testing.TestBackend
import io.ralbetia.testing.TestBackend.await
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PaymentProvidersTest {
    private lateinit var backend: BackendStub

    @Before
    fun setUp() {
        backend = TestBackend.start()
        Ralbetia.user!!.isPhoneValidated = true
    }

    @After
    fun tearDown() = TestBackend.stop()

    private fun setProvider(name: String) = ParametersManager.setParameters(JSONObject(backend.state.parameters().toString()).apply {
        getJSONObject("payment_features").getJSONObject("credit_card").getJSONObject("provider_data").put("name", name).put("client_id", "cus_7")
    })

    @Test
    fun theManagerPicksEachProviderFromTheTerritoryParameters() {
        val manager = PaymentProviderManager()
        ParametersManager.addTerritoryListener(manager)
        setProvider("PAYZONE")
        assertTrue(manager.externalPaymentProvider is PayzonePaymentProvider)
        assertNull(manager.inAppPaymentProvider)
        setProvider("STRIPE")
        val stripe = manager.inAppPaymentProvider as StripePaymentProvider
        assertEquals("pk_standin" to "cus_7", stripe.publicKey to stripe.clientId)
        assertNull(manager.externalPaymentProvider)
        setProvider("PAYLINE")
        assertTrue(manager.inAppPaymentProvider is PaylinePaymentProvider)
        setProvider("UNKNOWN")
        assertNull(manager.inAppPaymentProvider)
        ParametersManager.removeTerritoryListener(manager)
        // Built with provider data, it keeps what its init set.
        val data = PTerritoryParameters.CreditCard.ProviderData(JSONObject().put("name", "PAYLINE"))
        assertTrue(PaymentProviderManager(data).inAppPaymentProvider is PaylinePaymentProvider)
    }

    /** Pays with Payzone; browse(page, webView, url) plays what the browser reaches, then the page closes. */
    private fun payWithPayzone(browse: (HelpWebviewActivity, WebView, String) -> Unit): Pair<PaymentParams?, String?> {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val host = controller.get()
        val provider = PayzonePaymentProvider().apply { setContext(host) }
        controller.start().resume()
        var result: Pair<PaymentParams?, String?>? = null
        provider.pay(500, { result = it to null }, { _, message -> result = null to message })
        await { shadowOf(host).peekNextStartedActivityForResult() != null }
        val started = shadowOf(host).nextStartedActivityForResult
        val page = Robolectric.buildActivity(HelpWebviewActivity::class.java, started.intent).setup().get()
        val webView = page.findViewById<WebView>(R.id.webview_viewer)
        browse(page, webView, shadowOf(webView).lastLoadedUrl)
        page.finish()
        shadowOf(host).receiveResult(started.intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        await { result != null }
        return result!!
    }

    @Test
    fun payzoneReachingTheResultPagePaysAndAnyOtherPageCancels() {
        backend.gateway.payAccepted = true
        val (params, _) = payWithPayzone { page, webView, pageUrl ->
            val link = Regex("href=\"([^\"]+)\"").find(URL(pageUrl).readText())!!.groupValues[1]
            val resultUrl = URL(URL(pageUrl), link).also { it.readText() }.toString()
            shadowOf(webView).webViewClient.onPageFinished(webView, resultUrl)
            assertTrue(page.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        }
        var balance: Double? = null
        Ralbetia.api.purchaseCredits(10f, 10f, params!!, { wallet, _ -> balance = wallet.creditBalance }, { e, _ -> throw AssertionError(e) })
        await { balance != null }
        assertEquals(13.0, balance!!, 0.001)

        val cancelled = payWithPayzone { _, webView, pageUrl -> shadowOf(webView).webViewClient.onPageFinished(webView, pageUrl) }
        assertEquals(null to "The payment was cancelled.", cancelled)
    }
}
