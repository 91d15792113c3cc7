/*
 * Serializes a card payment. The private constructor is reached only through the two public ones,
 * so exactly one of card and cardId is set.
 */
package io.ralbetia.models.frontend.payment

import org.json.JSONObject

/**
 * A card payment, with a new card (saved afterwards when isToSave) or a saved card's id.
 */
class PaylinePaymentParams private constructor(
    private val card: PaymentCard?,
    private val isToSave: Boolean,
    private val cardId: Int?
) : PaymentParams {

    constructor(card: PaymentCard, isToSave: Boolean) : this(card, isToSave, null)

    constructor(cardId: Int) : this(null, false, cardId)

    /**
     * A saved card with id 12 gives {"type":"CARD","card_id":12}; a new card instead adds a card
     * object with number, expiration, security code and name, plus save_card.
     */
    override fun toJSON(): JSONObject {
        val json = JSONObject().put("type", "CARD")
        cardId?.let { json.put("card_id", it) }
        card?.let {
            json.put("card", JSONObject()
                .put("number", it.number)
                .put("expiration", it.expiration)
                .put("security_code", it.securityCode)
                .put("name", it.name))
            json.put("save_card", isToSave)
        }
        return json
    }
}
