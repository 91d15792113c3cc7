/*
 * Combines several credit wallet listeners into one, so a single delegate slot can notify them
 * all; with none given, changes go nowhere.
 */
package io.ralbetia.models.frontend

import io.ralbetia.interfaces.CreditWalletListenerDelegate

/**
 * Passes each credit balance change on to every listener, in the given order.
 */
class CreditWalletListenerGroup(vararg listeners: CreditWalletListenerDelegate) : CreditWalletListenerDelegate {
    private val listeners = listeners.toList()

    override fun onCreditWalletChange(newAmount: Double) {
        listeners.forEach { it.onCreditWalletChange(newAmount) }
    }
}
