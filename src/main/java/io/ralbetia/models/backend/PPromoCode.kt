/*
 * Reads a promo code's name, which the JSON must hold.
 */
package io.ralbetia.models.backend

import org.json.JSONObject
import java.io.Serializable

class PPromoCode(json: JSONObject) : Serializable {
    val name: String = json.getString("name")
}
