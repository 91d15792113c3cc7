/*
 * Implements InAppPaymentProvider by forwarding card listing, deletion, default selection and
 * addition to Ralbetia.paylineAPI, adapting callback shapes where the interface expects strings.
 * The two pay overloads make no network call. Instead they immediately invoke success with
 * PaylinePaymentParams, built either from the full card and its save flag or from a stored card
 * id. The class holds no per-instance data, so its Parcelable support writes nothing and recreates
 * a fresh instance.
 */
package io.ralbetia.padamvx.utils.payment.paymentprovider

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import androidx.activity.ComponentActivity
import io.ralbetia.core.Ralbetia
import io.ralbetia.interfaces.InAppPaymentProvider
import io.ralbetia.models.backend.PCreditCard
import io.ralbetia.models.frontend.payment.PaylinePaymentParams
import io.ralbetia.models.frontend.payment.PaymentCard
import io.ralbetia.models.frontend.payment.PaymentParams

class PaylinePaymentProvider() : InAppPaymentProvider {

    companion object CREATOR : Parcelable.Creator<PaylinePaymentProvider> {
        override fun createFromParcel(parcel: Parcel): PaylinePaymentProvider {
            return PaylinePaymentProvider()
        }

        /**
         * Returns an array of nulls of the requested size, as Parcelable.Creator requires.
         */
        override fun newArray(size: Int): Array<PaylinePaymentProvider?> {
            return arrayOfNulls(size)
        }
    }

    override var paymentInformationStringId: Int = -1
    override fun setContext(activity: ComponentActivity) {
        super.setContext(activity)
    }

    override fun getCards(success: (response: List<PCreditCard>) -> Unit, failure: (errorLabel: String, errorCode: Int) -> Unit) {
        Ralbetia.paylineAPI.getPaymentMethods(success, failure)
    }

    override fun deleteCard(id: Int, success: (successMessage: String) -> Unit, failure: (errorTitle: String, errorMessage: String) -> Unit) {
        // The API reports an Int error code, but this interface's failure callback takes a String,
        // so the code is converted with toString; for example, 404 becomes "404".
        Ralbetia.paylineAPI.deletePaymentMethod(id, success) { errorLabel, errorCode ->
            failure(errorLabel, errorCode.toString())
        }
    }

    override fun setDefaultCard(id: Int, success: (successMessage: String) -> Unit, failure: (errorTitle: String, errorCode: String) -> Unit) {
        // Uses the same Int-to-String error code conversion as deleteCard.
        Ralbetia.paylineAPI.setDefaultMethod(id, success) { errorLabel, errorCode ->
            failure(errorLabel, errorCode.toString())
        }
    }

    override fun add(
        card: PaymentCard,
        success: (successMessage: String) -> Unit,
        failure: (errorLabel: String, errorCode: Int) -> Unit
    ) {
        // The card fields are passed separately. The API's success response is turned into text
        // with toString before it reaches the caller, while failure is passed straight through
        // because its signature already matches.
        Ralbetia.paylineAPI.addCreditCard(
            card.number,
            card.expiration,
            card.securityCode,
            card.name,
            { response -> success(response.toString()) },
            failure
        )
    }

    override fun onActivityResult(requestCode: Int, data: Intent?) {

    }

    override fun pay(
        amount: Int,
        card: PaymentCard,
        isToSave: Boolean,
        success: (result: PaymentParams) -> Unit,
        failure: (errorMessage: String, errorCode: String) -> Unit
    ) {
        // amount is not used here. success runs synchronously on the calling thread with the card
        // and isToSave wrapped together, and failure is never invoked.
        success.invoke(PaylinePaymentParams(card, isToSave))

    }

    override fun pay(
        amount: Int,
        cardId: Int,
        success: (result: PaymentParams) -> Unit,
        failure: (errorMessage: String, errorCode: String) -> Unit
    ) {
        // In this stored-card variant only cardId is wrapped, and amount is likewise not used.
        success.invoke(PaylinePaymentParams(cardId))
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
    }
}
