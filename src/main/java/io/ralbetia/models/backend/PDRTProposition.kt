/*
 * Models one on-demand ride offer with mutable fields, so a later price answer can rewrite them.
 * The no-argument constructor gives placeholder values: id -1, empty nodes and the current time.
 * The JSON constructor requires id, both nodes, both datetimes and price, and gives the other
 * fields defaults.
 */
package io.ralbetia.models.backend

import io.ralbetia.models.backend.interfaces.PRideProposition
import org.json.JSONObject
import java.util.Date

/**
 * An on-demand ride proposition. Prices are for all requested seats; the price request
 * (PropositionPriceSuccessHandler) refreshes them in place.
 */
class PDRTProposition() : PRideProposition {
    override var id: Int = -1
    override var pickupNode: PNode = PNode()
    override var dropoffNode: PNode = PNode()
    override var pickupDateTime: Date = Date()
    override var dropoffDateTime: Date = Date()
    var price: Double = 0.0
    var initialPrice: Double = 0.0
    var unitInitialPrice: Double = 0.0
    var promoCodeDiscountPrice: Double = 0.0
    var promoCode: PPromoCode? = null

    /**
     * The discount the backend applied: a percentage or an amount, as reductionsInfo's type says.
     */
    var discountPercent: Double = 0.0
    var reductionsInfo: List<PReductionInfo> = ArrayList()

    /**
     * Same as pickupDateTime.
     */
    val pickupDate: Date
        get() = pickupDateTime

    constructor(json: JSONObject) : this() {
        id = json.getInt("id")
        pickupNode = PNode(json.getJSONObject("pickup_node"))
        dropoffNode = PNode(json.getJSONObject("dropoff_node"))
        // Both datetimes must match the API date pattern, or parsing throws.
        pickupDateTime = parseApiDate(json.getString("pickup_datetime"))
        dropoffDateTime = parseApiDate(json.getString("dropoff_datetime"))
        price = json.getDouble("price")
        // Without initial_price the initial price equals price, so no discount shows. For example,
        // {price: 12.5} gives initialPrice 12.5.
        initialPrice = json.optDouble("initial_price", price)
        unitInitialPrice = json.optDouble("initial_unit_price", 0.0)
        promoCodeDiscountPrice = json.optDouble("promo_code_discount_price", 0.0)
        // promoCode is kept as an object; validateBookings sends its name.
        promoCode = json.optJSONObject("promo_code")?.let { PPromoCode(it) }
        discountPercent = json.optDouble("discount_percent", 0.0)
        reductionsInfo = json.objectList("reductions_info").map { PReductionInfo(it) }
    }
}
