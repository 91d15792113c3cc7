/*
 * Contract for a payment taken on a separate page. The caller supplies a Fragment or an activity
 * and forwards activity results, and pay reports payment params or a failure.
 */
package io.ralbetia.interfaces

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import io.ralbetia.models.frontend.payment.PaymentParams

/**
 * A card payment service that takes the payment on its own page, outside the app's screens.
 */
interface ExternalPaymentProvider {

    fun setContext(context: Fragment)

    fun setContext(context: ComponentActivity)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    /**
     * amount is in cents. onPaymentFailure gets an optional title and a message.
     */
    fun pay(amount: Int, onPaymentSuccess: (PaymentParams) -> Unit, onPaymentFailure: (String?, String) -> Unit)
}
