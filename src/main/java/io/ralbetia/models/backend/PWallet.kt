/*
 * Holds the credit balance and the cards. credit_balance is required, and the default card is the
 * first one flagged isDefault, or null when none is.
 */
package io.ralbetia.models.backend

import org.json.JSONObject

class PWallet() {
    var creditBalance: Double = 0.0
    var creditcards: List<PCreditCard> = ArrayList()
    var defaultCreditCard: PCreditCard? = null

    /**
     * A wallet as a credit purchase answers it: the new balance, and the cards when given.
     */
    constructor(json: JSONObject) : this() {
        creditBalance = json.getDouble("credit_balance")
        creditcards = json.objectList("credit_cards").map { PCreditCard(it) }
        defaultCreditCard = creditcards.firstOrNull { it.isDefault }
    }
}
