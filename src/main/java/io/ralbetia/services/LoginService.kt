/*
 * Fetches the customer from GET /customer, parses it, stores it in the global Ralbetia.user and
 * then reports it. Failures are adapted by api.failureOf.
 */
package io.ralbetia.services

import io.ralbetia.api.PAPIManager
import io.ralbetia.core.Ralbetia
import io.ralbetia.models.backend.PCustomer

/**
 * The signed-in customer. The backend knows one customer account, so there is no sign-in step:
 * getUserInfos loads it into Ralbetia.user, logOut clears it.
 */
class LoginService(private val api: PAPIManager) {

    fun getUserInfos(success: (user: PCustomer) -> Unit, failure: (error: String, errorCode: Int) -> Unit) {
        api.request("GET", "/customer", null, { json ->
            val customer = PCustomer(json)
            // The user is stored before success runs, so the callback can read Ralbetia.user.
            Ralbetia.user = customer
            success(customer)
        }, api.failureOf(failure))
    }

    fun logOut() {
        Ralbetia.user = null
    }
}
