/*
 * Gathers the callbacks that form field views raise; none of them carries the field or its value.
 */
package io.ralbetia.padamvx.utils.formular

/** Hears a form's fields (keyboard actions, checkbox changes); a screen overrides only what it needs. */
interface FormularDelegate {
    fun passwordAction() {}

    fun textInputAction() {}

    fun checkboxAction() {}
}
