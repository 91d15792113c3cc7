/*
 * STAND-IN for the card / Payzone payment gateway the backend charges through. It never reaches a
 * bank: every charge is DECLINED (unpaid) unless a test's own call sets `payAccepted = true`.
 * Each charge attempt is recorded in `charges`.
 */
package io.ralbetia.stubs.backend

class PaymentGateway {
    @Volatile
    var payAccepted = false
    val charges = mutableListOf<Charge>()

    class Charge(val amount: Double, val reference: String, val paid: Boolean)

    /** Returns true when the charge is paid. */
    fun charge(amount: Double, reference: String): Boolean {
        val paid = payAccepted
        charges.add(Charge(amount, reference, paid))
        return paid
    }
}
