/*
 * Builds a checkbox tied to a form item: the label comes from the hint and the starting state from
 * booleanValue. Each toggle is written back before checkboxAction is raised.
 */
package io.ralbetia.padamvx.utils.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.utils.formular.FormularDelegate
import io.ralbetia.padamvx.utils.formular.FormularItem

/** A form's checkbox: the item's hint is its label and its booleanValue holds the state. */
class CheckboxView(context: Context, parent: ViewGroup, item: FormularItem, delegate: FormularDelegate) {

    /**
     * Inflated against parent for its layout params but never added to it; callers place getView()
     * themselves.
     */
    private val view: View = LayoutInflater.from(context).inflate(R.layout.view_checkbox, parent, false)

    init {
        val checkbox = view.findViewById<CheckBox>(R.id.checkbox_formular)
        checkbox.text = item.hint
        checkbox.isChecked = item.booleanValue?.element ?: false
        checkbox.setOnCheckedChangeListener { _, isChecked ->
            item.booleanValue?.element = isChecked
            delegate.checkboxAction()
        }
    }

    fun getView(): View = view
}
