/*
 * Wraps the backend's card endpoints. Each method sends one request through the shared PAPIManager
 * and turns the JSON answer into models or the backend's message. failureOf drops the raw error
 * JSON, and every callback runs on the main thread. A card list is read from the answer's results
 * array and is empty when that array is absent.
 */
package io.ralbetia.api

import io.ralbetia.models.backend.PCreditCard
import io.ralbetia.models.backend.objectList
import org.json.JSONObject

/**
 * The customer's saved payment cards, kept by the backend (the API behind Ralbetia.paylineAPI).
 */
class CardsAPI(private val api: PAPIManager) {

    fun getPaymentMethods(success: (List<PCreditCard>) -> Unit, failure: (errorLabel: String, errorCode: Int) -> Unit) {
        api.request("GET", "/cards", null, { json ->
            success(json.objectList("results").map { PCreditCard(it) })
        }, api.failureOf(failure))
    }

    /**
     * Deletes a card by its backend id. success gets the answer's message. If the message key is
     * missing, request's JSONException catch sends the call to failure with code -1.
     */
    fun deletePaymentMethod(id: Int, success: (String) -> Unit, failure: (errorLabel: String, errorCode: Int) -> Unit) {
        api.request("DELETE", "/cards/$id", null, { json -> success(json.getString("message")) },
            api.failureOf(failure))
    }

    fun setDefaultMethod(id: Int, success: (String) -> Unit, failure: (String, Int) -> Unit) {
        api.request("POST", "/cards/$id/default", null, { json -> success(json.getString("message")) },
            api.failureOf(failure))
    }

    /**
     * success gets the backend's message about the new card.
     */
    fun addCreditCard(
        number: String,
        expiration: String,
        securityCode: String,
        name: String,
        success: (response: Any?) -> Unit,
        failure: (String, Int) -> Unit
    ) {
        val body = JSONObject()
            .put("number", number)
            .put("expiration", expiration)
            .put("security_code", securityCode)
            .put("name", name)
        api.request("POST", "/cards", body, { json -> success(json.getString("message")) },
            api.failureOf(failure))
    }
}
