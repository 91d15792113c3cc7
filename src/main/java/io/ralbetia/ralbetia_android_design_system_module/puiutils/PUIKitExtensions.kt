/*
 * Visibility helpers and a ratio helper. remove uses GONE, so the view also gives up its space in
 * the layout.
 */
package io.ralbetia.ralbetia_android_design_system_module.puiutils

import android.view.View

fun View.show() {
    visibility = View.VISIBLE
}

fun View.remove() {
    visibility = View.GONE
}

/**
 * The share of value in total, from 0 to 1. A zero total gives 0.
 */
fun percentageOf(value: Int, total: Int): Float {
    if (total == 0) return 0f
    // Integer inputs are converted to Float before dividing, so 1 of 4 gives 0.25 rather than 0.
    return value.toFloat() / total
}
