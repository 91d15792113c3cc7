/*
 * STAND-IN for the Stripe card payment client (an outside billing service that can't be had here):
 * it keeps each customer's cards in memory and confirms payments, which the backend stand-in then takes
 * (capture). Every payment is declined (unpaid) unless a test's own call sets `StripeClient.paysPayments = true`.
 */
package io.ralbetia.stubs.stripe

import java.util.Calendar
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps cards and confirmed payments in memory, in maps shared by every instance, instead of on
 * Stripe's servers. Every payment is declined while paysPayments is false, whereas Stripe's test
 * mode accepts its test cards.
 */
class StripeClient(publishableKey: String) {

    /**
     * Card ids here are sequential integers, whereas Stripe's ids are prefixed strings.
     */
    class Card(val id: Int, val last4: String, val expiration: String, val name: String, var isDefault: Boolean)

    class PaymentIntent(val id: String)

    class StripeException(message: String, val code: String) : Exception(message)

    init {
        if (!publishableKey.startsWith("pk_")) throw StripeException("Invalid API Key provided: $publishableKey", "invalid_api_key")
    }

    fun listCards(customerId: String): List<Card> = cardsOf(customerId).toList()

    /** Saves a checked card; the customer's first card becomes the default. */
    fun attachCard(customerId: String, number: String, expiration: String, cvc: String, name: String): Card {
        val digits = checkCard(number, expiration, cvc)
        val cards = cardsOf(customerId)
        return Card(nextCardId++, digits.takeLast(4), expiration, name, cards.isEmpty()).also { cards.add(it) }
    }

    fun detachCard(customerId: String, cardId: Int) {
        val card = findCard(customerId, cardId)
        cardsOf(customerId).remove(card)
        if (card.isDefault) cardsOf(customerId).firstOrNull()?.isDefault = true
    }

    fun setDefaultCard(customerId: String, cardId: Int) {
        val card = findCard(customerId, cardId)
        cardsOf(customerId).forEach { it.isDefault = it === card }
    }

    fun confirmPayment(customerId: String, amount: Int, cardId: Int): PaymentIntent {
        findCard(customerId, cardId)
        return confirm(amount)
    }

    fun confirmPayment(amount: Int, number: String, expiration: String, cvc: String): PaymentIntent {
        checkCard(number, expiration, cvc)
        return confirm(amount)
    }

    private fun confirm(amount: Int): PaymentIntent {
        if (amount <= 0) throw StripeException("This value must be greater than 0.", "amount_too_small")
        if (!paysPayments) throw StripeException("Your card was declined.", "card_declined")
        return PaymentIntent("pi_" + UUID.randomUUID().toString().replace("-", "")).also { confirmedIntents[it.id] = amount }
    }

    private fun cardsOf(customerId: String): MutableList<Card> = cardsByCustomer.getOrPut(customerId) { ArrayList() }

    private fun findCard(customerId: String, cardId: Int): Card =
        cardsOf(customerId).firstOrNull { it.id == cardId } ?: throw StripeException("No such card: $cardId", "resource_missing")

    /** The number's digits once number (Luhn), expiry ("MM/YY", not past) and CVC are checked. */
    private fun checkCard(number: String, expiration: String, cvc: String): String {
        val digits = number.filter { !it.isWhitespace() }
        if (digits.length !in 12..19 || !digits.all { it.isDigit() } || !passesLuhn(digits)) {
            throw StripeException("Your card number is incorrect.", "incorrect_number")
        }
        val (month, year) = Regex("(\\d{2})/(\\d{2})").matchEntire(expiration)?.destructured?.let { (m, y) -> m.toInt() to y.toInt() }
            ?: throw StripeException("Your card's expiration date is incorrect.", "invalid_expiry_month")
        val now = Calendar.getInstance()
        val currentYear = now.get(Calendar.YEAR) % 100
        if (month !in 1..12 || year < currentYear || (year == currentYear && month < now.get(Calendar.MONTH) + 1)) {
            throw StripeException("Your card has expired.", "expired_card")
        }
        if (cvc.length !in 3..4 || !cvc.all { it.isDigit() }) throw StripeException("Your card's security code is invalid.", "invalid_cvc")
        return digits
    }

    private fun passesLuhn(digits: String): Boolean = digits.reversed().mapIndexed { index, c ->
        val d = (c - '0') * (index % 2 + 1)
        if (d > 9) d - 9 else d
    }.sum() % 10 == 0

    companion object {
        @JvmStatic
        var paysPayments = false

        private val cardsByCustomer = HashMap<String, MutableList<Card>>()
        private var nextCardId = 1

        /** Confirmed payments not yet taken, by intent id: their amount in cents. */
        private val confirmedIntents = ConcurrentHashMap<String, Int>()

        /** The backend takes a confirmed payment once, and only for its own amount (cents). */
        @JvmStatic
        fun capture(paymentIntentId: String, amount: Int): Boolean = confirmedIntents.remove(paymentIntentId, amount)
    }
}
