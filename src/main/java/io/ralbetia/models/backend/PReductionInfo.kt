/*
 * Counts the passengers of a booking on one reduction: reduction_id is required, a missing count
 * reads 0 and a missing type leaves reductionType null.
 */
package io.ralbetia.models.backend

import org.json.JSONObject
import java.io.Serializable

/**
 * How many passengers of a booking use one reduction.
 */
class PReductionInfo() : Serializable {
    var reductionId: Int = -1
    var passengersNumber: Int = 0
    var reductionType: PReduction.ReductionType? = null

    constructor(json: JSONObject) : this() {
        reductionId = json.getInt("reduction_id")
        passengersNumber = json.optInt("passengers_number", 0)
        reductionType = json.stringOrNull("reduction_type")?.let { PReduction.ReductionType.valueOf(it) }
    }
}
