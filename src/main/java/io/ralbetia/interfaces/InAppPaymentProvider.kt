/*
 * Contract for card payments handled inside the app, parcelable so a provider can be passed
 * between screens. Card management (listing, adding, deleting and choosing a default) and payment
 * all report through callbacks. pay either charges a new card, optionally saving it, or charges a
 * saved card by id, and both forms end in PaymentParams. Activity results must be forwarded
 * through onActivityResult.
 */
package io.ralbetia.interfaces

import android.content.Intent
import android.os.Parcelable
import androidx.activity.ComponentActivity
import io.ralbetia.models.backend.PCreditCard
import io.ralbetia.models.frontend.payment.PaymentCard
import io.ralbetia.models.frontend.payment.PaymentParams

/**
 * A card payment service used inside the app: it keeps the customer's cards and turns a card into
 * payment params.
 */
interface InAppPaymentProvider : Parcelable {

    /**
     * A string resource explaining the payment to the customer, or -1 for none.
     */
    var paymentInformationStringId: Int

    /**
     * Hands the provider the screen it works in. Providers that need no screen keep this default.
     */
    fun setContext(activity: ComponentActivity) {
    }

    fun getCards(success: (response: List<PCreditCard>) -> Unit, failure: (errorLabel: String, errorCode: Int) -> Unit)

    /**
     * Unlike getCards, delete and set-default failures report a title and a text rather than a
     * numeric code.
     */
    fun deleteCard(id: Int, success: (successMessage: String) -> Unit, failure: (errorTitle: String, errorMessage: String) -> Unit)

    fun setDefaultCard(
        cardId: Int,
        onCardAsDefaultAdded: (successMessage: String) -> Unit,
        onCardAsDefaultAddedFailed: (errorTitle: String, errorCode: String) -> Unit
    )

    fun add(
        card: PaymentCard,
        onCardAdded: (successMessage: String) -> Unit,
        onCardAddFailed: (errorLabel: String, errorCode: Int) -> Unit
    )

    fun onActivityResult(requestCode: Int, data: Intent?)

    fun pay(
        amount: Int,
        card: PaymentCard,
        isToSave: Boolean,
        success: (result: PaymentParams) -> Unit,
        failure: (errorMessage: String, errorCode: String) -> Unit
    )

    /**
     * Pays with a saved card chosen by its backend id, so no card details are needed.
     */
    fun pay(
        amount: Int,
        cardId: Int,
        success: (result: PaymentParams) -> Unit,
        failure: (errorMessage: String, errorCode: String) -> Unit
    )
}
