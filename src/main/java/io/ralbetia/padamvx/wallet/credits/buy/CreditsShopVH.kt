/*
 * Binds one credits pack to a list row. It shows the selected state, the credit count, the price
 * with currency and the promo amount. On tap it marks the pack as selected and reports it to the
 * delegate.
 */
package io.ralbetia.padamvx.wallet.credits.buy

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.frontend.payment.CreditsPack
import io.ralbetia.ralbetia_android_design_system_module.pui2.puitextview.PUITextviewCard
import io.ralbetia.ralbetia_android_design_system_module.pui2.puitextview.PUITextviewLabel
import io.ralbetia.padamvx.R
import io.ralbetia.utils.Toolbox

class CreditsShopVH(
    private val context: Context,
    private val parent: View,
    private val listener: CreditsShopDelegate
) : RecyclerView.ViewHolder(parent) {

    /**
     * The currency is read once when the holder is built, so every bind reuses it even if the
     * setting changes later.
     */
    private val currency = ParametersManager.currency

    fun bindView(creditsPack: CreditsPack) {
        initView(creditsPack)
    }

    private fun initView(creditsPack: CreditsPack) {
        // The row's selected look comes only from the pack flag, so a recycled holder shows
        // whatever state the pack it is bound to has.
        parent.findViewById<ConstraintLayout>(R.id.content).isSelected = creditsPack.isSelected
        initCreditsValue(creditsPack.value)
        initCreditsPrice(creditsPack.price)
        initCreditsPromo(creditsPack.promoValue)
        manageOnClickCreditsPack(creditsPack)
    }

    private fun initCreditsValue(value: Double) {
        parent.findViewById<PUITextviewCard>(R.id.tv_credits_value).text =
            String.format(context.getString(R.string.LABEL_NUMBER_CREDITS), Toolbox.formatPrice(value.toString()))
    }

    private fun initCreditsPrice(price: Double) {
        parent.findViewById<PUITextviewCard>(R.id.tv_credits_price).text =
            Toolbox.formatPrice(price.toString(), currency)
    }

    private fun initCreditsPromo(promoValue: Double) {
        // The promo amount fills the savings template the same way, even when it is zero.
        parent.findViewById<PUITextviewLabel>(R.id.tv_promo_tips).text =
            String.format(context.getString(R.string.LABEL_ECONOMY), Toolbox.formatPrice(promoValue.toString()))
    }

    private fun manageOnClickCreditsPack(creditsPack: CreditsPack) {
        // The listener is replaced on each bind, so it always refers to the currently bound pack.
        // This sets the flag to true only and does not redraw the row or clear other packs. That
        // is left to the listener.
        parent.findViewById<ConstraintLayout>(R.id.content).setOnClickListener {
            creditsPack.isSelected = true
            listener.onCreditsPackSelected(creditsPack)
        }
    }

}
