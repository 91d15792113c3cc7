/*
 * One line of a price breakdown, built empty, from its four values, or from JSON where all four
 * keys are required.
 */
package io.ralbetia.models.backend

import org.json.JSONObject
import java.io.Serializable

/**
 * One line of a proposition's price breakdown: a reduction used by passengerNumber passengers.
 */
class PRidePropositionReduction() : Serializable {
    var reduction: PReduction = PReduction()
    var passengerNumber: Int = 0
    /**
     * Both amounts stay 0.0 when the line is built empty.
     */
    var discountedPrice: Double = 0.0
    var totalDiscount: Double = 0.0

    constructor(reduction: PReduction, passengerNumber: Int, discountedPrice: Double, totalDiscount: Double) : this() {
        this.reduction = reduction
        this.passengerNumber = passengerNumber
        this.discountedPrice = discountedPrice
        this.totalDiscount = totalDiscount
    }

    constructor(json: JSONObject) : this() {
        // The nested object is parsed by PReduction, so it needs that object's id, name and
        // reduction_type too.
        reduction = PReduction(json.getJSONObject("reduction"))
        passengerNumber = json.getInt("passenger_number")
        discountedPrice = json.getDouble("discounted_price")
        totalDiscount = json.getDouble("total_discount")
    }
}
