/*
 * Checks that PaymentProviderManager, registered as a territory listener, rebuilds its providers
 * each time the parameters change. The external-page provider and the in-app provider exclude each
 * other, and an unrecognised name leaves the in-app slot empty.
 */
package io.ralbetia.padamvx.utils.payment.paymentprovider

import com.telvetec.ralbetia.utility.payment.providers.PayzonePaymentProvider
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.stubs.backend.BackendStub
import io.ralbetia.testing.TestBackend
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentProvidersTest {
    private lateinit var backend: BackendStub

    @Before
    fun setUp() {
        // Starts the backend with its default parameter loading.
        backend = TestBackend.start()
    }

    @After
    fun tearDown() = TestBackend.stop()

    /**
     * Copies the backend's parameters through a toString round trip, so the edit never touches the
     * backend's own object.
     */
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
        // The public key comes from the parameters, and the client id from the value set here.
        assertEquals("pk_standin" to "cus_7", stripe.publicKey to stripe.clientId)
        assertNull(manager.externalPaymentProvider)
        // Switching providers clears the previous choice each time.
        setProvider("PAYLINE")
        assertTrue(manager.inAppPaymentProvider is PaylinePaymentProvider)
        setProvider("UNKNOWN")
        assertNull(manager.inAppPaymentProvider)
        ParametersManager.removeTerritoryListener(manager)
    }
}
