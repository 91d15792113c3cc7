/*
 * Offers a card payment that is handed to an ExternalPaymentProvider. setupView inflates a layout,
 * makes it the parent's only child and fills in its title and redirection text. pay passes the
 * amount and both callbacks to the provider unchanged. The mode keeps no payment state, so success
 * and failure are reported only by the provider.
 */
package io.ralbetia.padamvx.payment.payride.paymentmodes.external

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.ralbetia.interfaces.ExternalPaymentProvider
import io.ralbetia.models.frontend.payment.PaymentParams
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.payment.payride.paymentmodes.PaymentMode

/**
 * Handles the external payment.
 */
class ExternalPaymentMode(private val context: Context, private val provider: ExternalPaymentProvider) : PaymentMode {
    override var name: String = context.getString(R.string.LABEL_CB)
    override var tag: String = context.getString(R.string.CREDIT_CARD)
    override var icon: Drawable? = context.getDrawable(R.drawable.ic_cb)
    override lateinit var view: View

    override fun setupView(parent: ViewGroup) {
        // The layout is inflated without attaching it to the parent, so it can be added below once
        // the parent's other children are removed.
        view = LayoutInflater.from(context).inflate(R.layout.view_external_payment_mode, parent, false)!!
        parent.apply {
            removeAllViews()
            addView(view)
        }
        // initView reads the lateinit view, so it must run after the assignment above.
        initView()
    }

    private fun initView() {
        view.findViewById<TextView>(R.id.title_external_payment).text = context.getString(R.string.TITLE_CREDIT_CARD_PAYMENT)
        view.findViewById<TextView>(R.id.text_external_payment).text = context.getString(R.string.TEXT_PAYMENT_REDIRECTION)
    }

    override fun pay(amount: Int, onSuccess: ((PaymentParams) -> Unit), onFailure: ((title: String?, body: String?) -> Unit)) {
        provider.pay(amount, onSuccess, onFailure)
    }
}
