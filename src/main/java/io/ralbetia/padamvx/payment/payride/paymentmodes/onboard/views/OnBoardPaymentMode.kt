/*
 * Payment mode whose view is a single explanatory text. Its pay reports success at once with
 * SimplePaymentParams.onBoard, ignores the amount and never calls onFailure.
 */
package io.ralbetia.padamvx.payment.payride.paymentmodes.onboard.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.ralbetia.models.frontend.payment.PaymentParams
import io.ralbetia.models.frontend.payment.SimplePaymentParams
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.payment.payride.paymentmodes.PaymentMode

/**
 * Payment to the driver when boarding: nothing is charged now.
 */
class OnBoardPaymentMode(private val context: Context) : PaymentMode {
    override var name: String = context.getString(R.string.LABEL_ONBOARD)
    override var tag: String = context.getString(R.string.ONBOARD)
    override var icon: Drawable? = context.getDrawable(R.drawable.ic_onboard)
    override lateinit var view: View

    override fun setupView(parent: ViewGroup) {
        view = LayoutInflater.from(context).inflate(R.layout.view_onboard_payment_mode, parent, false)
        // Replaces whatever the parent showed, as the other modes do.
        parent.removeAllViews()
        parent.addView(view)
        view.findViewById<TextView>(R.id.text_onboard_payment).text = context.getString(R.string.TEXT_PAYMENT_ONBOARD)
    }

    override fun pay(amount: Int, onSuccess: (PaymentParams) -> Unit, onFailure: (title: String?, body: String?) -> Unit) {
        onSuccess(SimplePaymentParams.onBoard)
    }
}
