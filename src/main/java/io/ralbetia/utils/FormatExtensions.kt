/*
 * Conversions between money amounts and cents, and text forms of percentages and prices.
 */
package io.ralbetia.utils

import kotlin.math.roundToInt

/**
 * True only when the string is not null and not empty.
 */
fun String?.isNotNullOrEmpty(): Boolean = !this.isNullOrEmpty()

/**
 * The amount in cents, e.g. 12.5 gives 1250. Rounded, so 19.99 gives 1999 despite binary
 * fractions.
 */
fun Double.formatPriceWithCents(): Int = (this * 100).roundToInt()

/**
 * Cents back to the amount, e.g. 1250 gives 12.5.
 */
fun Int.unformatPriceWithCents(): Double = this / 100.0

/**
 * 20.0 gives "20%", 12.5 gives "12.5%".
 */
fun Double.stringPercentage(): String =
    (if (this % 1.0 == 0.0) toLong().toString() else toString()) + "%"

fun Double.stringFiat(currency: String): String = Toolbox.formatPrice(toString(), currency)
