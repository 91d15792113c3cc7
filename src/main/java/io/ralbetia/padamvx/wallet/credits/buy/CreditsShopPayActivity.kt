/*
 * Shows the payment screen for one credits pack. On creation it requests the customer wallet.
 * initView then reads the chosen pack from the launching intent and fills the invoice row, the
 * payment mode picker, the pay button and the payment info block. Tapping pay charges the selected
 * payment mode with the pack price, and purchaseCredits sends the credit purchase to the backend
 * with optional payment params. Each network step shows a loading dialog and passes it to the
 * matching callback builder.
 */
package io.ralbetia.padamvx.wallet.credits.buy

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import io.ralbetia.core.Ralbetia
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.backend.PWallet
import io.ralbetia.models.frontend.payment.CreditsPack
import io.ralbetia.models.frontend.payment.PaymentParams
import io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton.PUIButtonPrimary
import io.ralbetia.ralbetia_android_design_system_module.pui2.puitextview.PUITextviewCardSecondary
import io.ralbetia.padamvx.App
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.padamvx.payment.payride.invoice.views.InvoiceView
import io.ralbetia.padamvx.payment.payride.paymentmodes.PaymentMode
import io.ralbetia.padamvx.payment.payride.paymentmodes.PaymentModeViewDelegate
import io.ralbetia.padamvx.payment.payride.paymentmodes.views.PaymentModesView
import io.ralbetia.padamvx.utils.views.payment.PaymentInfoView
import io.ralbetia.utils.Toolbox
import io.ralbetia.utils.formatPriceWithCents
import io.ralbetia.utils.show

class CreditsShopPayActivity : ActivityNode(), PaymentModeViewDelegate {

    companion object {
        /**
         * Key of the pack inside the serialized map passed as the "extra-hashmap" intent extra,
         * not a direct intent extra key.
         */
        private const val EXTRA_CREDITS_PACK = "extra-credits-pack"
    }

    override val name: String = "Activity_SHOP_CREDITS_PAY"

    /**
     * Stays null when no in-app payment provider exists, because initBlockPaymentMode only creates
     * the view inside the provider's let block.
     */
    private var paymentModesView: PaymentModesView? = null

    /**
     * Set only in initView, so initPaymentInfo and anything else reading it must run after
     * initView or the access throws.
     */
    private lateinit var creditPackToBuy: CreditsPack

    // ------------------------------------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)
        // Starts the wallet request before the provider gets this activity as context. The wallet
        // call receives the provider itself, which may be null.
        getWalletData()
        App.paymentProviderManager.setContext(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every result to the in-app provider with the request code and data but not
        // resultCode. With no provider the result is dropped.
        App.paymentProviderManager.inAppPaymentProvider?.onActivityResult(requestCode, data)
    }

    // ------------------------------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------------------------------

    internal fun initView(wallet: PWallet?) {
        findViewById<ConstraintLayout>(R.id.block_payment_mode_selection).show()
        // Both casts assume the launching intent carries a HashMap holding a CreditsPack under
        // EXTRA_CREDITS_PACK. A missing extra or key throws here, because a null value cannot be
        // cast to a non-null type.
        @Suppress("UNCHECKED_CAST")
        val hashMap =
            intent.getSerializableExtra("extra-hashmap") as HashMap<String, Any>
        creditPackToBuy = hashMap[EXTRA_CREDITS_PACK] as CreditsPack
        // Must follow the assignment above, since the invoice and pay button both read the pack.
        initPaymentInfo()
        initBlockPaymentMode(wallet)
        initPayButton(creditPackToBuy)
        showPaymentInfo()
    }

    private fun initPaymentInfo() {
        val currency = ParametersManager.currency
        val blockInvoice = findViewById<LinearLayout>(R.id.block_invoice)
        // The invoice is built with the pack price, then its information block is emptied and
        // replaced by a single credits row.
        val invoiceView = InvoiceView(
            context = this,
            viewParent = blockInvoice,
            cost = creditPackToBuy.price
        )
        val blockPay = invoiceView.view.findViewById<LinearLayout>(R.id.block_invoice_informations)
        val rowView =
            LayoutInflater.from(this).inflate(R.layout.view_credits_invoice, blockPay, false)
        blockPay.removeAllViews()
        blockPay.addView(rowView)

        rowView.findViewById<PUITextviewCardSecondary>(R.id.tv_credits_value).text =
            String.format(getString(R.string.LABEL_NUMBER_CREDITS), creditPackToBuy.value)
        rowView.findViewById<PUITextviewCardSecondary>(R.id.tv_credits_price).text =
            "${creditPackToBuy.price} $currency"
    }

    private fun initBlockPaymentMode(wallet: PWallet?) {
        App.paymentProviderManager.inAppPaymentProvider?.let {
            val blockPaymentMode =
                findViewById<LinearLayout>(R.id.block_choose_payment_mode)
            // Restricted to card modes. The activity is its delegate, so selection changes arrive
            // in onSelectedPaymentMode.
            paymentModesView = PaymentModesView(
                this,
                blockPaymentMode,
                wallet,
                listener = this,
                isCreditCardOnly = true
            )
        }
    }

    private fun initPayButton(creditsPack: CreditsPack) {
        // Text
        val price = Toolbox.formatPrice(creditsPack.price.toString(), ParametersManager.currency)
        // The localized pay label receives the price already formatted with the currency.
        val btnText = String.format(
            getString(R.string.ACTION_PAY_CB),
            price
        )
        // View
        findViewById<PUIButtonPrimary>(R.id.btn_pay).show()
        updatePayButtonText(btnText)
        // Value and price are captured now, so the click handler uses this pack even if
        // creditPackToBuy changes later.
        manageOnClickPayButton(creditsPack.value, creditsPack.price)
    }

    private fun showPaymentInfo() {
        findViewById<LinearLayoutCompat>(R.id.block_payment_info_text).show()
        PaymentInfoView(
            context = this,
            viewParent = findViewById<LinearLayoutCompat>(R.id.block_payment_info_text)
        )
    }

    private fun manageOnClickPayButton(creditsValue: Double, creditsPrice: Double) {
        findViewById<PUIButtonPrimary>(R.id.btn_pay).setOnClickListener {
            // The dialog opens before the mode is checked, so the elvis branch below is needed to
            // close it when nothing is selected or paymentModesView is null.
            val progressDialog = Toolbox.showLoadingDialog(this)
            // Reads the selection at click time. If no mode is selected, pay is not called and the
            // dialog closes.
            paymentModesView?.selectedPaymentMode?.pay(
                amount = creditsPrice.formatPriceWithCents(),
                onSuccess = onPayResult(
                    activity = this,
                    progressDialog = progressDialog,
                    creditsValue = creditsValue,
                    creditsPrice = creditsPrice
                ),
                onFailure = onPayError(activity = this, progressDialog = progressDialog)
            ) ?: progressDialog.dismiss()
        }
    }

    /**
     * Doubles are narrowed to Float for the API call. Float keeps about seven significant digits,
     * so long fractional amounts can be rounded.
     */
    internal fun purchaseCredits(
        creditsValue: Double,
        creditsPrice: Double,
        paymentParams: PaymentParams?
    ) {
        val progressDialog = Toolbox.showLoadingDialog(this)
        Ralbetia.api.purchaseCredits(
            value = creditsValue.toFloat(),
            price = creditsPrice.toFloat(),
            paymentParams = paymentParams,
            onSuccessListener = onPurchaseSuccess(
                activity = this,
                progressDialog = progressDialog,
            ),
            onErrorListener = onPurchaseError(
                activity = this,
                progressDialog = progressDialog
            )
        )
    }

    private fun getWalletData() {
        // The dialog is created here and passed to both wallet callbacks, so whichever callback
        // runs owns it from then on.
        val progressDialog = Toolbox.showLoadingDialog(activity = this)
        Ralbetia.walletTool.getCustomerWallet(
            provider = App.paymentProviderManager.inAppPaymentProvider,
            onSuccessListener = onWalletSuccess(activity = this, progressDialog = progressDialog),
            onErrorListener = onWalletError(activity = this, progressDialog = progressDialog)
        )
    }

    private fun updatePayButtonText(text: String) {
        val button = findViewById<PUIButtonPrimary>(R.id.btn_pay)
        button.text = text
    }

    // ------------------------------------------------------------------------------------------------
    // PaymentModeViewDelegate
    // ------------------------------------------------------------------------------------------------

    override fun onSelectedPaymentMode(mode: PaymentMode) {
    }
}
