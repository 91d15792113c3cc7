/*
 * Holds the payment providers selected from a territory's credit-card provider data; set leaves at
 * most one of the in-app and external providers non-null. The constructor applies the initial
 * data, and onTerritoryChange reapplies it, replacing both fields each time. setContext passes the
 * current activity or fragment to whichever provider is set. A provider created by a later
 * territory change has not received that context until setContext is called again.
 */
package io.ralbetia.padamvx.utils.payment.paymentprovider

import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import com.telvetec.ralbetia.utility.payment.providers.PayzonePaymentProvider
import io.ralbetia.interfaces.ExternalPaymentProvider
import io.ralbetia.interfaces.InAppPaymentProvider
import io.ralbetia.interfaces.TerritoryListenerDelegate
import io.ralbetia.models.backend.parameters.PTerritoryParameters

class PaymentProviderManager(paymentProviderData: PTerritoryParameters.CreditCard.ProviderData? = null): TerritoryListenerDelegate {

    /**
     * Both fields are public and mutable, and set overwrites both of them on every call.
     */
    var inAppPaymentProvider: InAppPaymentProvider? = null
    var externalPaymentProvider: ExternalPaymentProvider? = null

    init {
        set(paymentProviderData)
    }

    fun setContext(context: ComponentActivity) {
        inAppPaymentProvider?.setContext(context)
        externalPaymentProvider?.setContext(context)
    }

    fun setContext(context: Fragment) {
        // The in-app provider needs a ComponentActivity, so the fragment's activity is used
        // instead. requireActivity throws if the fragment is not attached, and the cast throws if
        // that activity is not a ComponentActivity.
        inAppPaymentProvider?.setContext(context.requireActivity() as ComponentActivity)
        externalPaymentProvider?.setContext(context)
    }

    private fun resetProviders() {
        inAppPaymentProvider = null
        externalPaymentProvider = null
    }

    /**
     * Provider names are matched exactly and case-sensitively; an unrecognised name or null data
     * clears both providers. For example, "STRIPE" with a null clientID builds a
     * StripePaymentProvider that has only publicKey set.
     */
    private fun set(paymentProviderData: PTerritoryParameters.CreditCard.ProviderData?) {
        paymentProviderData?.let {
            when (it.name) {
                "PAYZONE" -> {
                    externalPaymentProvider = PayzonePaymentProvider()
                    inAppPaymentProvider = null
                }
                "STRIPE" -> {
                    inAppPaymentProvider = StripePaymentProvider().apply {
                        publicKey = it.publicKey
                        // clientId is assigned only when clientID is non-null; otherwise the
                        // provider keeps its own initial value.
                        it.clientID?.let {
                            clientId = it
                        }
                    }
                    externalPaymentProvider = null
                }
                "PAYLINE" -> {
                    inAppPaymentProvider = PaylinePaymentProvider()
                    externalPaymentProvider = null
                }
                else -> resetProviders()
            }
        } ?: resetProviders()
    }

    /**
     * territoryName is ignored, and only the new parameters' provider data decides which providers
     * are set.
     */
    override fun onTerritoryChange(
        territoryName: String,
        currentTerritoryParameters: PTerritoryParameters
    ) {
        set(currentTerritoryParameters.paymentFeatures.creditCard.providerData)
    }

}
