/*
 * Callbacks a promo code field fires when cleared or asked to validate.
 */
package io.ralbetia.ralbetia_android_design_system_module.pui.editText

interface PUIPromoCodeFieldInterface {
    fun onClearValue()
    fun onValidateValue(promoCodeField: PUIPromoCodeField, textFieldValue: String)
}
