/*
 * value and price are required and a missing promo_value reads 0.0; isSelected is screen state,
 * false until set.
 */
package io.ralbetia.models.frontend.payment

import org.json.JSONObject
import java.io.Serializable

/**
 * Credits sold together: value credits for price, promoValue of them being the bonus.
 */
class CreditsPack(json: JSONObject) : Serializable {
    val value: Double = json.getDouble("value")
    val price: Double = json.getDouble("price")
    val promoValue: Double = json.optDouble("promo_value", 0.0)
    var isSelected: Boolean = false
}
