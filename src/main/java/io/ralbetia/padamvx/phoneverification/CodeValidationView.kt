/*
 * Inflates the code-entry layout, makes it the only child of parent, and hands the trimmed code to
 * the delegate when the validate button is clicked. The button starts disabled, and a text watcher
 * enables it only while the field holds some non-blank text, so a click never sends an empty code.
 */
package io.ralbetia.padamvx.phoneverification

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import io.ralbetia.padamvx.R
import io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton.PUIButtonPrimary

/** The code field and its button (enabled once a code is typed), shown in parent in place of what it held. */
class CodeValidationView(activity: Activity, private val delegate: CodeValidationDelegate, parent: ViewGroup) {

    /**
     * Inflated with attachToRoot false, so it takes its layout params from parent. The init block
     * adds it itself, after clearing parent.
     */
    private val view = LayoutInflater.from(activity).inflate(R.layout.view_code_validation, parent, false)
    private val codeField: EditText = view.findViewById(R.id.et_validation_code)
    private val validateButton: PUIButtonPrimary = view.findViewById(R.id.btn_validate_code)

    init {
        parent.removeAllViews()
        parent.addView(view)
        validateButton.isEnabled = false
        codeField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                validateButton.isEnabled = !s.isNullOrBlank()
            }
        })
        validateButton.setOnClickListener {
            delegate.onClickValidateCode(codeField.text.toString().trim())
        }
        // Focus goes to the field only after every listener is wired.
        codeField.requestFocus()
    }
}
