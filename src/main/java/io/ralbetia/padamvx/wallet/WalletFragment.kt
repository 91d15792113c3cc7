/*
 * Shows the customer's wallet: credit balance, saved credit cards and a concessionary pass, each
 * in its own block of the layout. Each resume fetches the wallet behind a loading dialog, unless
 * only onboard payment is enabled, and then builds the credit and card blocks according to the
 * current territory's payment features. The pass block is built from the signed-in customer's
 * reductions. The fragment also acts as the delegate for those blocks. Add-card, manage-card and
 * buy-credits events navigate to other pages, while set-default and delete fall back to the
 * delegate interface's own bodies.
 */
package io.ralbetia.padamvx.wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import io.ralbetia.core.Ralbetia
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.backend.PCreditCard
import io.ralbetia.models.backend.PCustomer
import io.ralbetia.models.backend.PReduction
import io.ralbetia.models.backend.PWallet
import io.ralbetia.models.backend.parameters.PTerritoryParameters
import io.ralbetia.padamvx.App
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.navigation.navigateTo
import io.ralbetia.padamvx.navigation.nodes.NewInstanceFragment
import io.ralbetia.padamvx.navigation.nodes.Nodes
import io.ralbetia.padamvx.wallet.creditcard.CreditCardWalletDelegate
import io.ralbetia.padamvx.wallet.creditcard.CreditCardWalletView
import io.ralbetia.padamvx.wallet.credits.CreditWalletView
import io.ralbetia.padamvx.wallet.credits.CreditsWalletDelegate
import io.ralbetia.padamvx.wallet.pass.PassWalletView
import io.ralbetia.utils.Toolbox
import io.ralbetia.utils.show

class WalletFragment : NewInstanceFragment(), CreditCardWalletDelegate, CreditsWalletDelegate {

    /**
     * CreditCard payment section
     */

    // region CREDITCARDWALLET
    override fun onCreditCardSetToDefault(card: PCreditCard) {
        // Hands the event to the body declared on CreditCardWalletDelegate; the fragment adds no
        // handling of its own.
        super<CreditCardWalletDelegate>.onCreditCardSetToDefault(card)
    }

    override fun onDeleteCreditCardClicked(card: PCreditCard) {
        // Same as above: deletion is left to the interface's body.
        super<CreditCardWalletDelegate>.onDeleteCreditCardClicked(card)
    }

    override fun onAddCreditCardClicked() {
        navigateTo(Nodes.addCBPage)
    }

    override fun onManageCreditCardClicked() {
        navigateTo(Nodes.manageCBPage)
    }

// endregion

    /**
     * Credits payment section
     */

// region CREDITSWALLET
    override fun onBuyCreditsClicked(fieldTag: String) {
        // fieldTag is ignored, so every tag leads to the same shop page.
        navigateTo(Nodes.shopCreditsPage)
    }

// endregion


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Registers this fragment with the shared payment provider manager each time the view is
        // created, before the wallet fetch on resume uses that provider.
        App.paymentProviderManager.setContext(this)
        return inflater.inflate(R.layout.fragment_wallet, container, false)
    }

    override fun onResume() {
        super.onResume()

        // With only onboard payment enabled, no wallet is fetched, so the credit and card blocks
        // are never built; the pass block below is still handled.
        if (!ParametersManager.isOnlyOnboardPaymentEnabled) {
            getWalletInfo()
        }

        // The cast throws if Ralbetia.user is null or not a PCustomer.
        val customer = Ralbetia.user as PCustomer
        // A null or empty reduction list leaves the pass block as the layout defines it.
        customer.reductions?.let { reductions ->
            if (reductions.isNotEmpty()) {
                initSpecialPassView(reductions)
            }
        }
    }
    /**
     * A null wallet leaves every block untouched.
     */
    internal fun initView(wallet: PWallet?) {
        wallet?.let { initWalletModeViews(it) }
    }
    private fun initWalletModeViews(wallet: PWallet) {
        // The two features are checked independently, so both blocks, one, or neither may be
        // built.
        val paymentFeatures = ParametersManager.currentTerritoryParams.paymentFeatures
        if (paymentFeatures.credit.isEnable) {
            initCreditView(wallet.creditBalance)
        }
        if (paymentFeatures.creditCard.isEnable) {
            initCreditCardView(wallet.creditcards)
        }
    }

    private fun initCreditCardView(creditCards: List<PCreditCard>) {
        // The card block is made visible only for an IN_APP provider. For other provider types the
        // card view is still built into the block, but the block keeps the visibility set by the
        // layout.
        if (ParametersManager.currentTerritoryParams.paymentFeatures.creditCard.providerData.type == PTerritoryParameters.CreditCard.ProviderData.Type.IN_APP) {
            requireView().findViewById<ConstraintLayout>(R.id.block_credit_card).show()
        }

        CreditCardWalletView(
            context = requireActivity(),
            viewParent = requireView().findViewById<ConstraintLayout>(R.id.block_credit_card),
            creditCards = creditCards,
            delegate = this
        )
    }

    private fun initCreditView(balance: Double) {
        // No feature check here, because initWalletModeViews calls this only when credit is
        // enabled.
        requireView().findViewById<ConstraintLayout>(R.id.block_credits).show()

        CreditWalletView(
            context = requireActivity(),
            viewParent = requireView().findViewById<ConstraintLayout>(R.id.block_credits),
            balance = balance,
            delegate = this
        )

    }

    /**
     * Only the first reduction is shown. The caller passes a non-empty list, so first() cannot
     * throw.
     */
    private fun initSpecialPassView(concessionaryPass: List<PReduction>) {
        requireView().findViewById<ConstraintLayout>(R.id.block_pass).show()

        PassWalletView(
            context = requireActivity(),
            viewParent = requireView().findViewById<ConstraintLayout>(R.id.block_pass),
            passName = concessionaryPass.first().name,
            passIdentifier = concessionaryPass.first().externalIdentifier
        )
    }

    private fun getWalletInfo() {
        // Both callbacks dismiss the dialog. On failure, no message is shown and the blocks keep
        // their previous state.
        val loadingDialog = Toolbox.showLoadingDialog(requireActivity())
        Ralbetia.walletTool.getCustomerWallet(
            App.paymentProviderManager.inAppPaymentProvider,
            { wallet ->
                loadingDialog.dismiss()
                // This runs on every resume, so the blocks are rebuilt from the fresh wallet each
                // time; a view already gone has no blocks to build.
                if (view != null) initView(wallet)
            },
            { _, _ ->
                loadingDialog.dismiss()
            }
        )
    }
}
