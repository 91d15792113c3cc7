/*
 * The tag lets one listener tell several counters apart.
 */
package io.ralbetia.padamvx.utils.views.plusorminusview

/**
 * Hears the value a PlusOrMinusView moves to, with the tag the view was built with.
 */
interface PlusOrMinusDelegate {
    fun onValueChanged(tag: String, value: Int)
}
