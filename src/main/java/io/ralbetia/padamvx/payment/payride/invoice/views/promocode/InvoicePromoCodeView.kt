/*
 * Shows one applied promo code as an invoice row. The constructor inflates the item_invoice
 * layout, puts it in the parent in place of whatever the parent held, and then fills it in. The
 * title gets the code's name in upper bold text, and the amount is shown as a negative formatted
 * price. The remove button passes that same amount back to the delegate.
 */
package io.ralbetia.padamvx.payment.payride.invoice.views.promocode

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.backend.PPromoCode
import io.ralbetia.padamvx.R
import io.ralbetia.utils.Toolbox
import io.ralbetia.utils.setUpperBoldText

class InvoicePromoCodeView(
    context: Context,
    parent: ViewGroup,
    promoCode: PPromoCode,
    promoAmount: Float,
    val listener: InvoiceCodePromoDelegate
) {
    /**
     * The row is inflated with attachToRoot false, so it is not attached yet; the init block adds
     * it to the parent by hand.
     */
    val view = LayoutInflater.from(context).inflate(R.layout.item_invoice, parent, false)!!

    init {
        // Clearing the parent first means the container holds at most one promo row, and building
        // a second view replaces the first.
        parent.removeAllViews()
        parent.addView(view)
        initView(promoCode.name, promoAmount)
    }

    private fun initView(codePromo: String, promoValue: Float) {
        initCodePromoTextView(codePromo)
        initReducedAmountTextView(promoValue)
        manageRemoveCodePromoButton(promoValue)
    }

    private fun initCodePromoTextView(codePromo: String) {
        view.findViewById<TextView>(R.id.tv_title).text = codePromo
        view.findViewById<TextView>(R.id.tv_title).setUpperBoldText()
    }

    private fun initReducedAmountTextView(promoValue: Float) {
        // The Float is turned to text before formatting, so 2.5 is passed as "2.5" and shown with
        // a leading minus.
        view.findViewById<TextView>(R.id.tv_reduction_amount).text =
            "-" + Toolbox.formatPrice(promoValue.toString(), ParametersManager.currency)
    }

    private fun manageRemoveCodePromoButton(promoValue: Float) {
        // The delegate gets the displayed amount, not the code or its name.
        view.findViewById<ImageButton>(R.id.btn_remove).setOnClickListener { listener.onRemoveCodePromoClicked(promoValue) }
    }
}
