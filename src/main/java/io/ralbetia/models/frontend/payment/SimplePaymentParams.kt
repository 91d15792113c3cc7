/*
 * Only the three shared instances exist, since the constructor is private; each serializes to a
 * JSON object holding just its type, such as {"type":"CREDIT"}.
 */
package io.ralbetia.models.frontend.payment

import org.json.JSONObject

/**
 * A payment that needs no card: by credits, free of charge, or on board the vehicle.
 */
class SimplePaymentParams private constructor(private val type: String) : PaymentParams {

    override fun toJSON(): JSONObject = JSONObject().put("type", type)

    companion object {
        val credit = SimplePaymentParams("CREDIT")

        val free = SimplePaymentParams("FREE")

        val onBoard = SimplePaymentParams("ON_BOARD")
    }
}
