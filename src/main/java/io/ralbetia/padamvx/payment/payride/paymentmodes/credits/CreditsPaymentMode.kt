/*
 * Pays a ride from the credit balance held by Ralbetia.walletTool. pay converts the amount with
 * unformatPriceWithCents, subtracts it from that balance, stores the result and reports
 * SimplePaymentParams.credit. setupView builds a CreditWalletView from the wallet given to the
 * constructor, hides its title and referral button, and uses its view as this mode's view. The
 * balance shown comes from that wallet, while pay reads and writes walletTool.
 */
package io.ralbetia.padamvx.payment.payride.paymentmodes.credits

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import io.ralbetia.core.Ralbetia
import io.ralbetia.models.backend.PWallet
import io.ralbetia.models.frontend.payment.PaymentParams
import io.ralbetia.models.frontend.payment.SimplePaymentParams
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.payment.payride.paymentmodes.PaymentMode
import io.ralbetia.padamvx.wallet.credits.CreditWalletView
import io.ralbetia.padamvx.wallet.credits.CreditsWalletDelegate
import io.ralbetia.utils.unformatPriceWithCents

/**
 * Payment by credits: takes the amount from the wallet's credit balance.
 */
class CreditsPaymentMode(private val context: Context,
                         private val wallet: PWallet?,
                         private val listener: CreditsWalletDelegate) : PaymentMode {
    /**
     * Assigned only by setupView when the wallet is non-null, so reading it earlier or with a null
     * wallet throws UninitializedPropertyAccessException.
     */
    override lateinit var view: View
    private var creditsBalanceView: CreditWalletView? = null

    override var name: String = context.getString(R.string.LABEL_CREDITS)
    override var icon: Drawable? = context.getDrawable(R.drawable.ic_credit)
    override var tag: String = context.getString(R.string.CREDITS)

    private var paymentParams: PaymentParams = SimplePaymentParams.credit

    override fun pay(amount: Int,
                     onSuccess: ((PaymentParams) -> Unit),
                     onFailure: ((title: String?, body: String?) -> Unit)) {
        val currentCreditBalance = Ralbetia.walletTool.creditBalance
        // The subtraction uses the value returned by unformatPriceWithCents, not the raw Int
        // amount.
        val updateAmountNumber = amount.unformatPriceWithCents()

        // Example: with a balance of 10 and a converted amount of 12, the result is -2 and the
        // payment fails. An amount equal to the balance gives 0, which passes and leaves the
        // balance at zero.
        val updatedCreditBalance = currentCreditBalance - updateAmountNumber
        // A balance short of the amount fails, and the balance is left as it is.
        if (updatedCreditBalance < 0) return onFailure(null, context.getString(R.string.FLOW_HELPER_NOT_ENOUGH_CREDITS))
        // The new balance is stored before onSuccess runs.
        Ralbetia.walletTool.updateCreditWalletAmount(updatedCreditBalance)

        // Success is reported right after the local balance update.
        onSuccess(paymentParams)
    }

    /**
     * With a null wallet nothing is built, and both view and creditsBalanceView stay unset.
     */
    override fun setupView(parent: ViewGroup) {
        if (wallet != null) {
            creditsBalanceView = CreditWalletView(context, parent, wallet.creditBalance, listener)
            creditsBalanceView!!.hideTitle()
            creditsBalanceView!!.hideReferralButton()
            view = creditsBalanceView!!.view
        }
    }
}
