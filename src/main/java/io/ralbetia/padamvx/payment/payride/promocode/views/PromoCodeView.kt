/*
 * Inflates a promo code field into a parent container, replacing whatever the parent held, and
 * registers itself as that field's callback. When the user submits, an empty entry shows an error
 * dialog. Otherwise the entered code, together with the propositions map given at construction,
 * goes to the delegate for checking. The owner can then mark the entry as failed with setError or
 * take the view away with hide.
 */
package io.ralbetia.padamvx.payment.payride.promocode.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.ralbetia.models.backend.PDRTProposition
import io.ralbetia.models.backend.PRequestInfo
import io.ralbetia.ralbetia_android_design_system_module.pui.editText.PUIPromoCodeField
import io.ralbetia.ralbetia_android_design_system_module.pui.editText.PUIPromoCodeFieldInterface
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.payment.payride.promocode.PromoCodeViewDelegate
import io.ralbetia.utils.Toolbox
import io.ralbetia.utils.remove
import io.ralbetia.utils.show

import java.util.HashMap

class PromoCodeView(
        private val context: Context,
        private val listener: PromoCodeViewDelegate,
        parent: ViewGroup,
        private val propositionsInfos: HashMap<PRequestInfo, PDRTProposition>
) : PUIPromoCodeFieldInterface {
    private val view : View = LayoutInflater.from(context).inflate(R.layout.view_promo_code, parent, false)

    init {
        // Emptying the parent first means a second PromoCodeView built on the same container
        // replaces the first instead of stacking beside it.
        parent.removeAllViews()
        parent.addView(view)
        initView()
    }

    private fun initView() {
        show()
        view.findViewById<PUIPromoCodeField>(R.id.component_promo_code)
                .setPromoCodeInterface(this)
    }

    fun show() {
        // Besides making the view visible, this puts the field back to EMPTY, so showing it again
        // discards an earlier FAILURE state.
        view.show()
        view.findViewById<PUIPromoCodeField>(R.id.component_promo_code).apply{
            this.setState(PUIPromoCodeField.State.EMPTY)
        }
    }

    fun hide() = view.remove()

    fun setError() = view.findViewById<PUIPromoCodeField>(R.id.component_promo_code).setState(PUIPromoCodeField.State.FAILURE)

    override fun onValidateValue(promoCodeField: PUIPromoCodeField, textFieldValue: String) {
        if (textFieldValue.isEmpty()) {
            Toolbox.showErrorDialog(context, context.getString(R.string.FLOW_HELPER_NO_PROMO_CODE),
                    positiveButtonText = context.getString(R.string.ACTION_OK))
        }
        else {
            // Only non-empty text reaches the delegate, so checkPromoCodes never receives "".
            listener.checkPromoCodes(propositionsInfos, textFieldValue)
        }
    }

    override fun onClearValue() {}

}
