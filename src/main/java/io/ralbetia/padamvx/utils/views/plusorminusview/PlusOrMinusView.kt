/*
 * Runs a counter bounded by minValue and maxValue inside parent. The buttons step it by one, and
 * refresh keeps the text and both buttons' enabled states in step. Every change is reported to the
 * listener with the view's tag.
 */
package io.ralbetia.padamvx.utils.views.plusorminusview

import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import io.ralbetia.padamvx.R

/** A minus, a value and a plus between minValue and maxValue; each move is told to the listener. */
class PlusOrMinusView(
    context: Context,
    private val parent: LinearLayout,
    private val minValue: Int,
    private val maxValue: Int,
    currentValue: Int,
    private val tag: String,
    private val listener: PlusOrMinusDelegate
) {

    /**
     * Not clamped on entry; refresh disables the button that points further out of range.
     */
    private var value = currentValue

    init {
        // Built again on each bind of a recycled row: the layout is inflated only the first time,
        // the listeners and states below are set again every time.
        if (parent.findViewById<TextView>(R.id.tv_plus_or_minus_value) == null) {
            LayoutInflater.from(context).inflate(R.layout.view_plus_or_minus, parent, true)
        }

        // Each button checks only its own bound: a value above a lowered maxValue can still go down.
        parent.findViewById<Button>(R.id.btn_minus).setOnClickListener { if (value > minValue) changeValue(value - 1) }
        parent.findViewById<Button>(R.id.btn_plus).setOnClickListener { if (value < maxValue) changeValue(value + 1) }
        refresh()
    }

    /**
     * The row is refreshed before the listener runs, so the screen already shows the new value
     * when the listener is told.
     */
    private fun changeValue(newValue: Int) {
        value = newValue
        refresh()
        listener.onValueChanged(tag, value)
    }

    private fun refresh() {
        parent.findViewById<TextView>(R.id.tv_plus_or_minus_value).text = value.toString()
        parent.findViewById<Button>(R.id.btn_minus).isEnabled = value > minValue
        parent.findViewById<Button>(R.id.btn_plus).isEnabled = value < maxValue
    }
}
