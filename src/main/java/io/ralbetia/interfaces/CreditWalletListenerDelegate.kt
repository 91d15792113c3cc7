/*
 * Receives the new credit balance whenever the wallet amount changes.
 */
package io.ralbetia.interfaces

interface CreditWalletListenerDelegate {
    fun onCreditWalletChange(newAmount: Double)
}
