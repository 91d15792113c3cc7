/*
 * Fetches a credit balance through a weakly held API manager and a card list through an optional
 * payment provider, then joins both results into one PWallet callback. Each of the two steps bumps
 * a shared counter when it succeeds, fails or is skipped, and completionIfNeeded answers once the
 * counter reaches two, then resets it.
 */
package io.ralbetia.utils

import io.ralbetia.api.PAPIManager
import io.ralbetia.interfaces.CreditWalletListenerDelegate
import io.ralbetia.interfaces.InAppPaymentProvider
import io.ralbetia.models.backend.PCreditCard
import io.ralbetia.models.backend.PWallet
import io.ralbetia.models.frontend.CreditWalletListenerGroup
import java.lang.ref.WeakReference

internal class WalletTool(var api: WeakReference<PAPIManager>) {
    /**
     * Shared by both steps of one getCustomerWallet call, so a new call should start only after
     * the previous one has answered.
     */
    var completionNumber = 0
    var storedError: String? = null
    var storedErrorCode: Int? = null
    var creditBalance = 0.0
    var creditCards: List<PCreditCard> = ArrayList()
    private var creditWalletListener: CreditWalletListenerDelegate? = null
    val maxCreditAmountToShow = 99

    fun setCreditWalletSubscribers(vararg subscribers: CreditWalletListenerDelegate) {
        // Replaces any earlier subscribers with one group holding these.
        this.creditWalletListener = CreditWalletListenerGroup(*subscribers)
    }

    fun updateCreditWalletAmount(newAmount: Double) {
        // Does nothing until subscribers have been set.
        this.creditWalletListener?.onCreditWalletChange(newAmount)
    }

    fun getCustomerWallet(
        provider: InAppPaymentProvider?,
        onSuccessListener: (PWallet) -> Unit,
        onErrorListener: (error: String, errorCode: Int) -> Unit
    ) {
        api.get()?.getCreditBalance(success = { creditAmount ->
            completionNumber += 1
            creditBalance = creditAmount
            completionIfNeeded(onSuccessListener, onErrorListener)
        }) { error, errorCode ->
            completionNumber += 1
            // If both steps fail, the later error overwrites the earlier one.
            storedError = error
            storedErrorCode = errorCode
            completionIfNeeded(onSuccessListener, onErrorListener)
        } ?: run {
            // Runs when the manager is gone; counts as done without error, so creditBalance keeps
            // its previous value.
            completionNumber += 1
            completionIfNeeded(onSuccessListener, onErrorListener)
        }

        provider?.getCards(success = { creditCards ->
            completionNumber += 1
            this.creditCards = creditCards
            completionIfNeeded(onSuccessListener, onErrorListener)
        }) { error, errorCode ->
            completionNumber += 1
            storedError = error
            storedErrorCode = errorCode
            completionIfNeeded(onSuccessListener, onErrorListener)
        } ?: run {
            // Without a provider the cards step still counts, and creditCards keeps the previous
            // list.
            completionNumber += 1
            completionIfNeeded(onSuccessListener, onErrorListener)
        }
    }

    private fun completionIfNeeded(
        success: (PWallet) -> Unit,
        failure: (error: String, errorCode: Int) -> Unit
    ) {
        // Only answer once both the credit balance and the card list have completed
        if (completionNumber == 2) {
            // Any stored error wins over partial data, and its code is reported with it.
            storedError?.let { error ->
                failure(error, storedErrorCode!!)
            } ?: run {
                success(
                    PWallet().apply {
                        creditBalance = this@WalletTool.creditBalance
                        creditcards = this@WalletTool.creditCards
                        defaultCreditCard = getDefaultCreditCard(this@WalletTool.creditCards)
                    }
                )
            }
            // Only the counter and error are cleared; balance and cards carry over to the next
            // call.
            completionNumber = 0
            storedError = null
            storedErrorCode = null
        }
    }

    /**
     * Returns the first card marked default, or null for an empty list or no default.
     */
    private fun getDefaultCreditCard(creditcards: List<PCreditCard>): PCreditCard? {
        creditcards.forEach { card ->
            if (card.isDefault) return card
        }
        return null
    }
}
