/*
 * Callbacks from the card list to its host. The default and delete actions carry the card
 * concerned; add and manage carry nothing.
 */
package io.ralbetia.padamvx.wallet.creditcard

import io.ralbetia.models.backend.PCreditCard

/**
 * Actions of the wallet's card list. Every member has a default so each host only overrides the
 * actions it offers.
 */
interface CreditCardWalletDelegate {
    fun onCreditCardSetToDefault(card: PCreditCard) {}
    fun onDeleteCreditCardClicked(card: PCreditCard) {}
    fun onAddCreditCardClicked() {}
    fun onManageCreditCardClicked() {}
}
