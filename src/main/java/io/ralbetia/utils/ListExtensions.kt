/*
 * Generic list helpers and sums over booking models.
 */
package io.ralbetia.utils

import io.ralbetia.models.backend.PDRTProposition
import io.ralbetia.models.backend.PPassengerProfile
import io.ralbetia.models.backend.PReductionInfo
import io.ralbetia.models.backend.PRestError

/**
 * Always a new ArrayList, so changes to it don't touch the source list.
 */
fun <T> List<T>.convertToArrayList(): ArrayList<T> = ArrayList(this)

fun <T> List<T>.findFirstElementMatching(predicate: (T) -> Boolean): T? = firstOrNull(predicate)

/**
 * Puts item in place of the first element matching predicate. Nothing changes when none matches.
 */
fun <T> MutableList<T>.replaceItem(item: T, predicate: (T) -> Boolean) {
    val index = indexOfFirst(predicate)
    // indexOfFirst gives -1 when nothing matches, which the check skips.
    if (index >= 0) this[index] = item
}

/**
 * Replaces the content with keys[i] -> values[i]. Extra elements of the longer list are left out.
 */
fun <K, V> HashMap<K, V>.setupWithLists(keys: List<K>, values: List<V>) {
    clear()
    // zip stops at the shorter list, so keys [a, b, c] with values [1, 2] give {a=1, b=2}. A
    // repeated key keeps its last value.
    keys.zip(values).forEach { (key, value) -> this[key] = value }
}

/**
 * A reduction already in the list (same reductionId) takes the other one's passenger count; the
 * others are added.
 */
fun ArrayList<PReductionInfo>.mergeWith(other: List<PReductionInfo>) {
    other.forEach { reduction ->
        val existing = firstOrNull { it.reductionId == reduction.reductionId }
        // The existing element is changed in place, so the new passenger count is visible through
        // every reference to it. With [id1:2] merged with [id1:3, id2:1], id1 becomes 3 and id2 is
        // added.
        if (existing != null) existing.passengersNumber = reduction.passengersNumber else add(reduction)
    }
}

/**
 * True only for two or more elements.
 */
fun List<*>.hasMultipleItems(): Boolean = size > 1

/**
 * True when the list isn't empty and every element is a PRestError.
 */
fun List<Any?>.isFullOfPRestError(): Boolean = isNotEmpty() && all { it is PRestError }

/**
 * False on an empty list.
 */
fun List<Any?>.containAtLeastOnePRestError(): Boolean = any { it is PRestError }

/**
 * True when every profile is a standard passenger one.
 */
fun List<PPassengerProfile>.containOnlyPassengerType(): Boolean =
    all { it.passengerType == PPassengerProfile.PassengerType.PASSENGER }

/**
 * The requested seats summed across profiles; an empty list gives 0.
 */
fun List<PPassengerProfile>.getTotalSeats(): Int = sumOf { it.requestedSeat }

/**
 * The sum of the propositions' prices as a Double; an empty list gives 0.0.
 */
fun List<PDRTProposition>.getTotalPriceToPay(): Double = sumOf { it.price }

/**
 * The same kind of sum over initialPrice, taking the list as a parameter instead of a receiver.
 */
fun getTotalInitialPriceToPay(propositions: List<PDRTProposition>): Double = propositions.sumOf { it.initialPrice }

/**
 * The promo-code discounts summed; an empty list gives 0.0.
 */
fun getTotalPromoCodeDiscountPrice(propositions: List<PDRTProposition>): Double =
    propositions.sumOf { it.promoCodeDiscountPrice }
