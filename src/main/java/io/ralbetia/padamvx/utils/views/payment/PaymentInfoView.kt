/*
 * Shows the current in-app payment provider's information string inside viewParent, read afresh
 * from App.paymentProviderManager on every build.
 */
package io.ralbetia.padamvx.utils.views.payment

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import io.ralbetia.padamvx.App
import io.ralbetia.padamvx.R

/**
 * The in-app payment provider's information text (e.g. who processes the card), as the only child
 * of viewParent; without a provider text, viewParent is left empty. When viewParent already shows
 * that text nothing is touched, so building it on every layout pass starts no new layout.
 */
class PaymentInfoView(context: Context, viewParent: ViewGroup) {
    init {
        // -1 stands for "no provider", and any non-positive id is treated as no text, so text is
        // null then.
        val stringId = App.paymentProviderManager.inAppPaymentProvider?.paymentInformationStringId ?: -1
        val text = if (stringId > 0) context.getString(stringId) else null
        val shownText = viewParent.findViewById<TextView>(R.id.tv_payment_info)?.text?.toString()
        // With no provider and an empty viewParent, both sides are null and nothing happens. A
        // stale text is cleared only when it differs from the new one.
        if (text != shownText) {
            viewParent.removeAllViews()
            text?.let {
                val view = LayoutInflater.from(context).inflate(R.layout.view_payment_info, viewParent, false)
                view.findViewById<TextView>(R.id.tv_payment_info).text = it
                viewParent.addView(view)
            }
        }
    }
}
