/*
 * Asks the backend to open a hosted payment session for an amount in cents. completion gets the
 * page URL and the customer token from the answer, and a missing key fails with code -1.
 */
package io.ralbetia.api

import org.json.JSONObject

/**
 * The Payzone payment page, opened through the backend (the API behind Ralbetia.payzoneAPI).
 */
class PayzoneAPI(private val api: PAPIManager) {

    /**
     * amount is in cents. completion gets the page to open and the token that later pays with
     * PayzonePaymentParams.
     */
    fun initializePayment(
        amount: Int,
        completion: (url: String, customerToken: String) -> Unit,
        failure: (msgError: String, errorCode: Int) -> Unit
    ) {
        api.request("POST", "/payzone/init", JSONObject().put("amount", amount), { json ->
            completion(json.getString("url"), json.getString("customer_token"))
        }, api.failureOf(failure))
    }
}
