/*
 * Lists, saves, deletes and defaults cards, and takes payments, through a StripeClient built for
 * each request from publicKey, with clientId as the Stripe customer. Every call goes through
 * withCustomer, which sends any StripeException, including a missing clientId, to the caller's
 * failure callback and then skips success. Callbacks fire before each method returns. Only
 * publicKey and clientId go into the parcel, so setContext must be called again on an unparcelled
 * copy; until then, message gives empty success texts.
 */
package io.ralbetia.padamvx.utils.payment.paymentprovider

import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import androidx.activity.ComponentActivity
import io.ralbetia.interfaces.InAppPaymentProvider
import io.ralbetia.models.backend.PCreditCard
import io.ralbetia.models.frontend.payment.PaymentCard
import io.ralbetia.models.frontend.payment.PaymentParams
import io.ralbetia.padamvx.R
import io.ralbetia.stubs.stripe.StripeClient
import org.json.JSONObject

/**
 * Card payments through Stripe: cards are kept by Stripe for the customer clientId, and the
 * payment is confirmed with Stripe before the booking or purchase is sent with its id.
 */
class StripePaymentProvider() : InAppPaymentProvider {

    var publicKey: String? = null
    var clientId: String? = null

    /**
     * Not written to the parcel, so an unparcelled copy always goes back to the Stripe info text.
     */
    override var paymentInformationStringId: Int = R.string.TEXT_STRIPE_PAYMENT_INFO

    private var context: Context? = null

    /**
     * Reads the two strings in the same order writeToParcel writes them. Changing one order
     * without the other would swap the key and the customer.
     */
    private constructor(parcel: Parcel) : this() {
        publicKey = parcel.readString()
        clientId = parcel.readString()
    }

    companion object CREATOR : Parcelable.Creator<StripePaymentProvider> {
        override fun createFromParcel(parcel: Parcel): StripePaymentProvider = StripePaymentProvider(parcel)

        override fun newArray(size: Int): Array<StripePaymentProvider?> = arrayOfNulls(size)
    }

    /**
     * Handed to success after a confirmed payment: a JSON object of type STRIPE that carries the
     * payment intent id.
     */
    class StripePaymentParams(private val paymentIntentId: String) : PaymentParams {
        override fun toJSON(): JSONObject = JSONObject().put("type", "STRIPE").put("payment_intent_id", paymentIntentId)
    }

    override fun setContext(activity: ComponentActivity) {
        context = activity.applicationContext
    }

    private fun message(resId: Int): String = context?.getString(resId) ?: ""

    /** Runs request for this provider's customer; a Stripe error goes to failure as (message, code). */
    private fun <T> withCustomer(failure: (message: String, code: String) -> Unit, request: (StripeClient, String) -> T): T? {
        return try {
            // A missing clientId is raised as a StripeException with code no_customer, so it
            // reaches failure like any Stripe error.
            val customerId = clientId ?: throw StripeClient.StripeException("No Stripe customer for this account.", "no_customer")
            request(StripeClient(publicKey ?: ""), customerId)
        } catch (e: StripeClient.StripeException) {
            // When the exception has no message, its code is used as the message.
            failure(e.message ?: e.code, e.code)
            null
        }
    }

    override fun getCards(success: (response: List<PCreditCard>) -> Unit, failure: (errorLabel: String, errorCode: Int) -> Unit) {
        // Stripe codes are strings, so the int-coded failure always gets -1. Each returned card is
        // mapped to a PCreditCard.
        withCustomer({ message, _ -> failure(message, -1) }) { client, customerId -> client.listCards(customerId) }
            ?.let { cards -> success(cards.map { it.toCreditCard() }) }
    }

    override fun deleteCard(id: Int, success: (successMessage: String) -> Unit, failure: (errorTitle: String, errorMessage: String) -> Unit) {
        // On failure, withCustomer has already called failure and returns null, so the let block
        // and its success message are skipped.
        withCustomer(failure) { client, customerId -> client.detachCard(customerId, id) }
            ?.let { success(message(R.string.FLOW_HELPER_CARD_DELETED)) }
    }

    override fun setDefaultCard(
        cardId: Int,
        onCardAsDefaultAdded: (successMessage: String) -> Unit,
        onCardAsDefaultAddedFailed: (errorTitle: String, errorCode: String) -> Unit
    ) {
        withCustomer(onCardAsDefaultAddedFailed) { client, customerId -> client.setDefaultCard(customerId, cardId) }
            ?.let { onCardAsDefaultAdded(message(R.string.FLOW_HELPER_CARD_DEFAULT)) }
    }

    override fun add(
        card: PaymentCard,
        onCardAdded: (successMessage: String) -> Unit,
        onCardAddFailed: (errorLabel: String, errorCode: Int) -> Unit
    ) {
        // The card details go to Stripe to be attached to the customer. Only the failure callback
        // is adapted, with -1 as its code.
        withCustomer({ message, _ -> onCardAddFailed(message, -1) }) { client, customerId ->
            client.attachCard(customerId, card.number, card.expiration, card.securityCode, card.name)
        }?.let { onCardAdded(message(R.string.FLOW_HELPER_CARD_SAVED)) }
    }

    /** Stripe answers each request at once: no other screen's result is awaited. */
    override fun onActivityResult(requestCode: Int, data: Intent?) {
    }

    /**
     * When isToSave is true, the card is attached first and the charge uses the saved card's id.
     * Otherwise the raw card details are charged directly.
     */
    override fun pay(
        amount: Int,
        card: PaymentCard,
        isToSave: Boolean,
        success: (result: PaymentParams) -> Unit,
        failure: (errorMessage: String, errorCode: String) -> Unit
    ) {
        withCustomer(failure) { client, customerId ->
            if (isToSave) {
                // If attaching throws, the charge is never attempted, so no payment is made for a
                // card that could not be saved.
                val saved = client.attachCard(customerId, card.number, card.expiration, card.securityCode, card.name)
                client.confirmPayment(customerId, amount, saved.id)
            } else {
                client.confirmPayment(amount, card.number, card.expiration, card.securityCode)
            }
        }?.let { success(StripePaymentParams(it.id)) }
    }

    override fun pay(
        amount: Int,
        cardId: Int,
        success: (result: PaymentParams) -> Unit,
        failure: (errorMessage: String, errorCode: String) -> Unit
    ) {
        withCustomer(failure) { client, customerId -> client.confirmPayment(customerId, amount, cardId) }
            ?.let { success(StripePaymentParams(it.id)) }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(publicKey)
        parcel.writeString(clientId)
    }

    /**
     * Rebuilds the app's card model from JSON and keeps only the last four digits behind a mask:
     * last4 1234 gives "**** **** **** 1234".
     */
    private fun StripeClient.Card.toCreditCard() = PCreditCard(
        JSONObject().put("id", id).put("name", name).put("number", "**** **** **** $last4")
            .put("expiration", expiration).put("is_default", isDefault)
    )
}
