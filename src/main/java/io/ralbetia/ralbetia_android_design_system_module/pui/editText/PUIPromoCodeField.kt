/*
 * A compound view that inflates its layout into itself. It wires the validate button and the
 * keyboard's Done action to validate(), and the clear button to emptying the text and notifying
 * the interface. A text watcher keeps the state in line with the text, EMPTY or FILLED. FAILURE
 * only comes from an outside call to setState and lasts until the next edit.
 */
package io.ralbetia.ralbetia_android_design_system_module.pui.editText

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import io.ralbetia.ralbetia_android_design_system_module.R

/**
 * A promo-code input with a validate action and a clear action. Validation hands the text, even
 * an empty one, to the interface.
 */
class PUIPromoCodeField(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    enum class State { EMPTY, FILLED, FAILURE }

    /**
     * Null until setPromoCodeInterface is called. Until then, validating does nothing and clearing
     * only empties the field.
     */
    private var promoCodeInterface: PUIPromoCodeFieldInterface? = null
    private val input: EditText
    private val clearButton: View
    private val errorText: TextView

    init {
        orientation = VERTICAL
        // attachToRoot true adds the layout's children to this LinearLayout, so findViewById on
        // this finds them.
        LayoutInflater.from(context).inflate(R.layout.view_ralbetia_promo_code_field, this, true)
        input = findViewById(R.id.pui_promo_code_input)
        clearButton = findViewById(R.id.pui_promo_code_clear)
        errorText = findViewById(R.id.pui_promo_code_error)
        findViewById<View>(R.id.pui_promo_code_validate).setOnClickListener { validate() }
        // Only Done validates; other actions return false and keep the keyboard's default
        // handling.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                validate()
                true
            } else false
        }
        clearButton.setOnClickListener {
            // Emptying the text fires the watcher, which sets EMPTY before onClearValue is called.
            input.setText("")
            promoCodeInterface?.onClearValue()
        }
        // Typing leaves the failure state: the error belongs to the code that was rejected.
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Any edit that leaves text sets FILLED, which also hides a shown error.
                setState(if (s.isNullOrEmpty()) State.EMPTY else State.FILLED)
            }
        })
        // Starts empty, with the clear action and the error hidden.
        setState(State.EMPTY)
    }

    fun setPromoCodeInterface(promoCodeInterface: PUIPromoCodeFieldInterface?) {
        this.promoCodeInterface = promoCodeInterface
    }

    /**
     * EMPTY clears the text, FILLED shows the clear action, FAILURE keeps the text and shows the
     * error.
     */
    fun setState(state: State) {
        // The guard stops recursion. setText("") fires the watcher, which calls setState(EMPTY)
        // again, and on that call the text is already empty.
        if (state == State.EMPTY && !input.text.isNullOrEmpty()) input.setText("")
        clearButton.visibility = if (state == State.EMPTY) View.GONE else View.VISIBLE
        errorText.visibility = if (state == State.FAILURE) View.VISIBLE else View.GONE
        input.setBackgroundResource(if (state == State.FAILURE) R.drawable.pui_bg_input_error else R.drawable.pui_bg_input)
    }

    private fun validate() {
        // The field itself is passed along with the text, even when the text is empty.
        promoCodeInterface?.onValidateValue(this, input.text.toString())
    }
}
