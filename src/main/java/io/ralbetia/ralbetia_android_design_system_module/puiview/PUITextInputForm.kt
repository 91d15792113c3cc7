/*
 * A form view that isn't attached to anything; the host adds getView() itself. A text watcher
 * copies every edit into the shared reference and hides the error line, and showErrorContent shows
 * it again. Any keyboard action runs action. The caller keeps the reference and reads element from
 * it to get the current value.
 */
package io.ralbetia.ralbetia_android_design_system_module.puiview

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import io.ralbetia.ralbetia_android_design_system_module.R
import io.ralbetia.ralbetia_android_design_system_module.puiutils.remove
import io.ralbetia.ralbetia_android_design_system_module.puiutils.show
import kotlin.jvm.internal.Ref

/**
 * A text input with an error line. The reference given to setReference holds the value: the
 * field starts from it and writes every edit back. action runs when the keyboard action fires.
 */
open class PUITextInputForm(context: Context, private val action: () -> Unit) {

    /**
     * Inflated with no parent, so the layout's root params are dropped; that is why init sets
     * them.
     */
    private val view: View = LayoutInflater.from(context).inflate(R.layout.view_ralbetia_text_input_form, null)
    private val input: EditText = view.findViewById(R.id.pui_text_input_field)
    private val errorText: TextView = view.findViewById(R.id.pui_text_input_error)
    /**
     * A shared mutable holder: writes to element are seen by whoever passed it in.
     */
    private var reference: Ref.ObjectRef<String>? = null

    init {
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                reference?.element = s.toString()
                // Any edit hides the error, so an error only stays until the user types.
                errorText.remove()
            }
        })
        // Returning false keeps the keyboard's own handling (next field, or closing on Done).
        input.setOnEditorActionListener { _, _, _ ->
            action()
            false
        }
    }

    fun setHint(hint: String?) {
        input.hint = hint
    }

    fun setReference(reference: Ref.ObjectRef<String>) {
        // The text is set before the new reference is stored, so the watcher doesn't write this
        // initial value into the new holder.
        input.setText(reference.element)
        this.reference = reference
    }

    fun showErrorContent(error: String) {
        errorText.text = error
        errorText.show()
    }

    /**
     * Exposed so subclasses such as PUIPasswordForm can change the input type and font.
     */
    fun getInputField(): EditText = input

    fun getView(): View = view
}
