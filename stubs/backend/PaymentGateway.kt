/*
 * STAND-IN for the card / Payzone payment gateway the backend charges through. It never reaches a
 * bank: every charge is DECLINED (unpaid) unless a test's own call sets `payAccepted = true`.
 */
package io.ralbetia.stubs.backend

class PaymentGateway {
    @Volatile
    var payAccepted = false

    /** Returns true when the charge is paid. */
    fun charge(): Boolean = payAccepted
}
