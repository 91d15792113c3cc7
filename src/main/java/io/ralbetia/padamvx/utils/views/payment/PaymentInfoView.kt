package io.ralbetia.padamvx.utils.views.payment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.ralbetia.padamvx.App
import io.ralbetia.padamvx.R

/**
 * The in-app payment provider's information text (e.g. who processes the card). It replaces what
 * viewParent held; without a provider text, viewParent is left empty.
 */
class PaymentInfoView(context: Context, viewParent: ViewGroup) {
    val view: View = LayoutInflater.from(context).inflate(R.layout.view_payment_info, viewParent, false)

    init {
        viewParent.removeAllViews()
        val stringId = App.paymentProviderManager.inAppPaymentProvider?.paymentInformationStringId ?: -1
        if (stringId > 0) {
            view.findViewById<TextView>(R.id.tv_payment_info).text = context.getString(stringId)
            viewParent.addView(view)
        }
    }
}
