/*
 * Builds the credits block into a container and shows the starting balance. It then registers
 * itself with the wallet tool so that later balance changes come to onCreditWalletChange. The buy
 * button hands off to the delegate, and the referral button opens a dialog. A host can call
 * hideTitle or hideReferralButton after construction to trim the block.
 */
package io.ralbetia.padamvx.wallet.credits

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.ralbetia.core.Ralbetia
import io.ralbetia.interfaces.CreditWalletListenerDelegate
import io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton.PUIButtonPrimary
import io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton.PUIButtonPrimaryOutlined
import io.ralbetia.ralbetia_android_design_system_module.pui2.puitextview.PUITextviewCard
import io.ralbetia.ralbetia_android_design_system_module.pui2.puitextview.PUITextviewTitle
import io.ralbetia.padamvx.R
import io.ralbetia.utils.Toolbox
import io.ralbetia.utils.remove

/**
 * Credits block: the balance, a buy-credits button and the referral button. It becomes the only
 * child of viewParent, and shows the balance the wallet tool reports after a credits payment.
 */
class CreditWalletView(
    private val context: Context,
    viewParent: ViewGroup,
    balance: Double,
    private val delegate: CreditsWalletDelegate
) : CreditWalletListenerDelegate {
    /**
     * Inflated with attachToRoot false, so init can clear the container before adding it.
     */
    val view: View = LayoutInflater.from(context).inflate(R.layout.view_credit_wallet, viewParent, false)

    init {
        viewParent.removeAllViews()
        viewParent.addView(view)
        view.findViewById<PUITextviewTitle>(R.id.tv_credit_wallet_title).text = context.getString(R.string.LABEL_MY_CREDITS)
        // The given balance is shown before registering, so the block has a value even if no
        // change is ever reported.
        onCreditWalletChange(balance)
        Ralbetia.walletTool.setCreditWalletSubscribers(this)
        initBuyCreditsButton()
        initReferralButton()
    }

    /** Above the wallet tool's largest amount shown, the block shows that amount followed by "+". */
    override fun onCreditWalletChange(newAmount: Double) {
        val max = Ralbetia.walletTool.maxCreditAmountToShow
        // With a maximum of 999 and a balance of 1200, the text is "999+". Otherwise the Double's
        // string goes through Toolbox.formatPrice.
        val amount = if (newAmount > max) "$max+" else Toolbox.formatPrice(newAmount.toString())
        // The text view is looked up on every change, and the amount fills the placeholder of the
        // localised label.
        view.findViewById<PUITextviewCard>(R.id.tv_credit_balance).text =
            String.format(context.getString(R.string.LABEL_NUMBER_CREDITS), amount)
    }

    private fun initBuyCreditsButton() {
        val buyButton = view.findViewById<PUIButtonPrimary>(R.id.btn_buy_credits)
        buyButton.text = context.getString(R.string.ACTION_BUY_CREDITS)
        // The delegate receives the BUY_CREDITS string as its fieldTag.
        buyButton.setOnClickListener { delegate.onBuyCreditsClicked(context.getString(R.string.BUY_CREDITS)) }
    }

    private fun initReferralButton() {
        val referralButton = view.findViewById<PUIButtonPrimaryOutlined>(R.id.btn_referral)
        referralButton.text = context.getString(R.string.ACTION_REFERRAL)
        // Constructing the dialog is all the click does; the instance isn't kept.
        referralButton.setOnClickListener { ReferralCodeDialogView(context) }
    }

    fun hideTitle() {
        view.findViewById<View>(R.id.tv_credit_wallet_title).remove()
    }

    fun hideReferralButton() {
        view.findViewById<View>(R.id.btn_referral).remove()
    }
}
