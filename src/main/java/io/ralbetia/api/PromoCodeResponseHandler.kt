/*
 * Reads the reduced price, remaining usage count and message from a promo code response and passes
 * them to the success callback, narrowing the price from Double to Float.
 */
package io.ralbetia.api

import org.json.JSONObject

internal class PromoCodeResponseHandler(
        private val success: (price: Float, remainingUsageCount: Int, message: String) -> Unit
) : (JSONObject) -> Unit {

    override fun invoke(jsonResponse: JSONObject) {
        // getDouble and getInt throw JSONException when a key is missing or not numeric, so
        // success is not called then.
        val price = jsonResponse.getDouble("reduced_price").toFloat()
        val message = jsonResponse.getString("message")
        val remainingUsageCount = jsonResponse.getInt("remaining_usage_count")
        success(price, remainingUsageCount, message)
    }
}
