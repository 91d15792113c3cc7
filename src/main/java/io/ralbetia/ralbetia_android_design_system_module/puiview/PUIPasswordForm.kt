/*
 * A text input form with masked input, which keeps the parent form's hint, error line and keyboard
 * action.
 */
package io.ralbetia.ralbetia_android_design_system_module.puiview

import android.content.Context
import android.graphics.Typeface
import android.text.InputType

/**
 * A text input form whose input is masked.
 */
class PUIPasswordForm(context: Context, action: () -> Unit) : PUITextInputForm(context, action = action) {
    init {
        // Both flags are needed: the class, text, plus the variation, password, that masks the
        // characters.
        getInputField().inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // The password input type switches to a monospace font; keep the form's own one.
        getInputField().typeface = Typeface.DEFAULT
    }
}
