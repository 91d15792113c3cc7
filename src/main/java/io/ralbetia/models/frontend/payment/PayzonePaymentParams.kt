/*
 * Sends the provider's type string and the customer token given at construction, and no card data.
 */
package io.ralbetia.models.frontend.payment

import org.json.JSONObject

/**
 * A payment made on the Payzone page, identified by the customer token that page was opened with.
 */
class PayzonePaymentParams(private val customerToken: String) : PaymentParams {

    override fun toJSON(): JSONObject = JSONObject()
        .put("type", "PAYZONE")
        .put("customer_token", customerToken)
}
