/*
 * Helpers for per-reduction passenger counts: copying, lookup, filtering, JSON encoding, and
 * adding a standard-ticket line to a proposition's reductions.
 */
package io.ralbetia.padamvx.utils.payment.ticketing

import io.ralbetia.models.backend.PReduction
import io.ralbetia.models.backend.PReductionInfo
import io.ralbetia.models.backend.PRidePropositionReduction
import org.json.JSONArray
import org.json.JSONObject

/**
 * A copy whose elements are new objects, so edits to it leave the original untouched.
 */
fun ArrayList<PReductionInfo>.copy(): ArrayList<PReductionInfo> = mapTo(ArrayList()) {
    PReductionInfo().apply {
        reductionId = it.reductionId
        passengersNumber = it.passengersNumber
    }
}

/**
 * Throws NoSuchElementException when no entry has the id. When several share it, the first one
 * wins.
 */
fun List<PReductionInfo>.getById(id: Int): PReductionInfo = first { it.reductionId == id }

/**
 * A new list of the reductions given to at least one passenger.
 */
fun List<PReductionInfo>.getOnlySelected(): List<PReductionInfo> = filter { it.passengersNumber > 0 }

/**
 * A null list gives null, not an empty array, while an empty list gives an empty array.
 */
fun List<PReductionInfo>?.toJSON(): JSONArray? = this?.let { reductions ->
    JSONArray().apply {
        reductions.forEach {
            put(JSONObject().put("reduction_id", it.reductionId).put("passengers_number", it.passengersNumber))
        }
    }
}

/**
 * Puts first the standard-ticket line: the seats not sold at a flat fare, each at unitPrice.
 * Percentage reductions still apply to standard tickets, so their passengers are counted in.
 */
fun ArrayList<PRidePropositionReduction>.manageStandardTicket(label: String, unitPrice: Double, maxSeats: Int) {
    val flatFareSeats = filter { it.reduction.reductionType == PReduction.ReductionType.SUBSTRACTION }
        .sumOf { it.passengerNumber }
    // Example: maxSeats 4 with SUBSTRACTION lines of 1 and 2 passengers leaves 1 standard seat.
    // With 4 or more flat-fare seats, no line is added.
    val standardSeats = maxSeats - flatFareSeats
    if (standardSeats > 0) {
        val standardTicket = PReduction(0, label, PReduction.ReductionType.SUBSTRACTION)
        // Inserted at index 0 so it heads the list. Its price is unitPrice times the seat count,
        // e.g. 2.5 × 2 = 5.0.
        add(0, PRidePropositionReduction(standardTicket, standardSeats, unitPrice * standardSeats, 0.0))
    }
}
