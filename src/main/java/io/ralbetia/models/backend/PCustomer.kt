/*
 * Extends the user with reductions, which are null when the key is null or absent, and a referral
 * code, read only when it is an object.
 */
package io.ralbetia.models.backend

import org.json.JSONObject

/**
 * A user who books rides, with the reductions (passes) they hold and the code they give to sponsor
 * others.
 */
class PCustomer(json: JSONObject) : PUser(json) {
    val reductions: List<PReduction>? = if (json.isNull("reductions")) null else json.objectList("reductions").map { PReduction(it) }
    val referralCode: PPromoCode? = json.optJSONObject("referral_code")?.let { PPromoCode(it) }
}
