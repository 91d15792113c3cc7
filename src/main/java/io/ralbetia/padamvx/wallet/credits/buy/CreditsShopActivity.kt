/*
 * Lets the user pick one credits pack from a two-column grid and pay for it. On creation it
 * registers itself with the payment provider manager and loads the purchasable packs from the API,
 * and only when they arrive are the title and grid built. Each selection, reported back by the
 * adapter through CreditsShopDelegate, clears the other packs' flags, refreshes the grid and
 * reveals the confirm button. Confirming either hands the pack to the in-app pay page or, when
 * there is no in-app provider, charges the external provider and then records the purchase through
 * the API before closing.
 */
package io.ralbetia.padamvx.wallet.credits.buy

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.core.Ralbetia
import io.ralbetia.interfaces.ExternalPaymentProvider
import io.ralbetia.models.backend.PWallet
import io.ralbetia.models.frontend.payment.CreditsPack
import io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton.PUIButtonPrimary
import io.ralbetia.ralbetia_android_design_system_module.pui2.puitextview.PUITextviewTitle
import io.ralbetia.padamvx.App
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.navigation.navigateWorkflowTo
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.padamvx.navigation.nodes.Nodes
import io.ralbetia.padamvx.utils.CustomLayoutManager.NoScrollGridLayoutManager
import io.ralbetia.utils.Toolbox
import io.ralbetia.utils.formatPriceWithCents
import io.ralbetia.utils.show

class CreditsShopActivity : ActivityNode(), CreditsShopDelegate {

    override val name = "Activity_SHOP_CREDITS"
    /**
     * Null until the adapter reports a tap; the confirm button is only set up after that, so its
     * handler reads this value once a pack has been chosen.
     */
    private var creditsPackSelected : CreditsPack? = null
    lateinit var creditsShopAdapter : CreditsShopAdapter
    /**
     * The same list instance is handed to the adapter, so the grid changes by changing this list
     * and notifying the adapter.
     */
    internal val creditsPacks = ArrayList<CreditsPack>()

    companion object {
        private const val EXTRA_CREDITS_PACK = "extra-credits-pack"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_credits)
        // Registered before any payment can start, so the providers used on confirm act with this
        // activity as their context.
        App.paymentProviderManager.setContext(this)
        // The view is built in the success callback, not here; until the packs arrive the screen
        // has no adapter.
        getCreditMatrixFromCall()
    }

    internal fun initView(){
        initTitle()
        initCreditsPackRecycler()
    }

    private fun initTitle(){
        findViewById<PUITextviewTitle>(R.id.tv_choose_credits_pack).text = getString(R.string.PAGE_TITLE_CHOOSE_CREDITS)
    }

    private fun initCreditsPackRecycler(){
        creditsShopAdapter = CreditsShopAdapter(this@CreditsShopActivity, creditsPacks ,this)
        // A span of 2 lays the packs out two per row, scrolling vertically.
        findViewById<RecyclerView>(R.id.recycler_credits_pack).layoutManager = NoScrollGridLayoutManager(this@CreditsShopActivity, 2, GridLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recycler_credits_pack).adapter = creditsShopAdapter
    }

    // Delegate
    override fun onCreditsPackSelected(creditsPackSelected: CreditsPack) {
        this.creditsPackSelected = creditsPackSelected
        // Only the other packs are cleared and the tapped pack's own isSelected is left unchanged:
        // after choosing A and then B, A becomes false and B keeps whatever flag it has.
        creditsPacks.filter {
            // to create a one radio button selection system
            it != creditsPackSelected
        }.forEach {
            // set all others unselected
            it.isSelected = false
        }
        // Redraws every cell, because any number of flags may have changed.
        creditsShopAdapter.notifyDataSetChanged()

        initConfirmButton()
    }

    private fun initConfirmButton(){
        // Runs on every selection; setOnClickListener replaces the previous listener, so repeated
        // selections do not stack handlers.
        findViewById<PUIButtonPrimary>(R.id.btn_confirm).show()
        findViewById<PUIButtonPrimary>(R.id.btn_confirm).text = getString(R.string.ACTION_CONFIRM)

        manageConfirmButton()
    }

    private fun manageConfirmButton(){
        findViewById<PUIButtonPrimary>(R.id.btn_confirm).setOnClickListener {
            // if there is an inAppPayment -> open the page to confirm the payment
            // otherwise, if there is an external Payment -> pay with it

            val bundle = hashMapOf<String, CreditsPack>()
            // The chosen pack travels to the pay page under this key.
            bundle[EXTRA_CREDITS_PACK] = creditsPackSelected!!

            // The in-app provider wins when present; the external one is used only when in-app is
            // null, and if both are null the tap does nothing.
            App.paymentProviderManager.inAppPaymentProvider?.let {
                // in App Payment Provider
                this@CreditsShopActivity.navigateWorkflowTo(Nodes.shopCreditsPayPage, bundle)
            } ?: run {
                // no in app -> external Payment Provider
                App.paymentProviderManager.externalPaymentProvider?.let { externalPaymentProvider ->
                    // external payment provider
                    payWithExternalPaymentProvider(externalPaymentProvider)
                }
            }
        }
    }

    private fun payWithExternalPaymentProvider(provider: ExternalPaymentProvider) {
        // The loading dialog is dismissed in each of the three outcomes below: purchase recorded,
        // purchase rejected and payment failed. The purchase call sends the pack's value and price
        // as floats together with the provider's payment params.
        val progressDialog = Toolbox.showLoadingDialog(this)
        // The amount is in hundredths of the price, rounded: 12.5 becomes 1250 and 19.99 becomes 1999.
        provider.pay(
            amount = creditsPackSelected!!.price.formatPriceWithCents(),
            onPaymentSuccess = { paymentParams ->
                Ralbetia.api.purchaseCredits(
                    creditsPackSelected!!.value.toFloat(),
                    creditsPackSelected!!.price.toFloat(),
                    paymentParams,
                    { wallet: PWallet, successMessage: String? ->
                        progressDialog.dismiss()
                        Toolbox.showSuccessSnackBar(this, successMessage)
                        // The shop closes only after the backend confirms the purchase.
                        finish()
                    },
                    { errorMessage: String, errorCode: Int ->
                        progressDialog.dismiss()
                        val buttonMessage = getString(R.string.ACTION_OK)
                        // On a backend error only the message is shown; the activity stays open
                        // with the selection kept, so the user can confirm again.
                        Toolbox.showErrorDialog(this, errorMessage, null, null, buttonMessage)
                    })
            },
            onPaymentFailure = { paymentError, errorMessage ->
                progressDialog.dismiss()
                val buttonMessage = getString(R.string.ACTION_OK)
                Toolbox.showErrorDialog(this, errorMessage, null, null, buttonMessage)
            }
        )
    }

    // API
    /**
     * apiCall to get CreditConditions
     */
    private fun getCreditMatrixFromCall() {
        // Blocks the screen while the packs load; both callbacks dismiss it.
        val progressDialog = Toolbox.showLoadingDialog(this)
        Ralbetia.api.getCreditPurchaseConditions(
            { creditsPacksReceived, _ ->
                progressDialog.dismiss()
                // Replaces the list instead of appending, so a repeated call does not duplicate
                // packs.
                creditsPacks.clear()
                creditsPacks.addAll(creditsPacksReceived)
                // The adapter, and with it selection and confirm, exist only from here on.
                initView()
            },
            { errorMessage, _ ->
                progressDialog.dismiss()
                val buttonMessage = getString(R.string.ACTION_OK)
                // On failure initView never runs, so the title and grid stay unset.
                Toolbox.showErrorDialog(this, errorMessage, null, null, buttonMessage)
            }
        )
    }
}
