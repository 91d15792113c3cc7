/*
 * Adapts a three-argument failure callback to a two-argument one by forwarding the message and
 * code and discarding the JSON body.
 */
package io.ralbetia.api

import org.json.JSONObject

internal class CustomerPropositionFailureHandler(
        private val failure: (errorMessage: String?, errorCode: Int?) -> Unit
) : (String, Int, JSONObject?) -> Unit {

    override fun invoke(error: String, code: Int, jsonObject: JSONObject?) {
        failure(error, code)
    }

}
