/*
 * Shows the customer's saved credit cards and lets them set a default card or delete one. On
 * creation it registers this activity with the payment provider manager, then loads the wallet
 * behind a loading dialog and fills a vertical list whose adapter reports card actions back to
 * this activity as its delegate. Set-default and delete calls go through the in-app payment
 * provider, and each success reloads the whole wallet. When no in-app provider is present, those
 * actions do nothing.
 */
package io.ralbetia.padamvx.wallet.creditcard.manage

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.core.Ralbetia
import io.ralbetia.models.backend.PCreditCard
import io.ralbetia.models.backend.PWallet
import io.ralbetia.padamvx.App
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.padamvx.wallet.creditcard.CreditCardWalletDelegate
import io.ralbetia.utils.Toolbox

class CreditCardManageWalletActivity : ActivityNode(), CreditCardWalletDelegate {

    // OVERRIDE >>>
    override val name: String = "Activity_MANAGE_CB"

    /**
     * On success the provider may pass a message to show; either way the wallet is reloaded so the
     * list shows the new default.
     */
    override fun onCreditCardSetToDefault(card: PCreditCard) {
        super.onCreditCardSetToDefault(card)
        val inAppPaymentProvider = App.paymentProviderManager.inAppPaymentProvider
        if (inAppPaymentProvider != null) {
            val dialog = Toolbox.showLoadingDialog(this)
            inAppPaymentProvider.setDefaultCard(card.id, {
                dialog.dismiss()
                if (it != null)
                    Toolbox.showSuccessSnackBar(this, it)
                getWalletInfo()
            }, { errorTitle, _ ->
                dialog.dismiss()
                // A null error title only closes the loading dialog, with no message shown.
                if (errorTitle != null)
                    Toolbox.showErrorDialog(this, errorTitle, positiveButtonText = getString(R.string.ACTION_OK))
            })
        }
    }

    override fun onDeleteCreditCardClicked(card: PCreditCard) {
        super.onDeleteCreditCardClicked(card)
        // Deletion starts only from this dialog's callback, so the card is never removed without
        // confirmation.
        Toolbox.showSimpleCustomDialog(
            this, getString(R.string.TEXT_DELETE_CARD),
            positiveButtonText = getString(R.string.ACTION_DELETE),
            negativeButtonText = getString(R.string.ACTION_CANCEL)
        ) {
            manageCardDeletion(card)
        }
    }

    override fun onAddCreditCardClicked() {
        super.onAddCreditCardClicked()
    }

    override fun onManageCreditCardClicked() {
        super.onManageCreditCardClicked()
    }
    // <<< OVERRIDE

    // OVERRIDE >>>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_manage_card)
        // The context is registered before the first wallet load, which reads the in-app provider
        // from the same manager.
        App.paymentProviderManager.setContext(this)
        getWalletInfo()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val inAppPaymentProvider = App.paymentProviderManager.inAppPaymentProvider
        if (inAppPaymentProvider != null) {
            // Only the request code and data are forwarded; the result code is not passed on.
            inAppPaymentProvider.onActivityResult(requestCode, data)
        }
    }
    // <<< OVERRIDE

    fun getWalletInfo() {
        val loadDialog = Toolbox.showLoadingDialog(this)
        // On failure the dialog closes and the current list stays as it was.
        Ralbetia.walletTool.getCustomerWallet(App.paymentProviderManager.inAppPaymentProvider, { wallet ->
            loadDialog.dismiss()
            initView(wallet)
        }, { _, _ ->
            loadDialog.dismiss()
        })
    }

    fun initView(wallet: PWallet?) {
        // A null wallet leaves the list unchanged rather than clearing it.
        if (wallet != null) {
            initCreditCardRecycler(wallet.creditcards)
        }
    }

    private fun initCreditCardRecycler(creditCards: List<PCreditCard>) {
        // Each reload builds a new layout manager and adapter, replacing the previous list
        // entirely.
        findViewById<RecyclerView>(R.id.recycler_payment_cards).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // Passing this activity as the delegate routes adapter clicks to the overrides above.
        findViewById<RecyclerView>(R.id.recycler_payment_cards).adapter = CreditCardManageWalletAdapter(this, creditCards, this)
    }

    private fun manageCardDeletion(card: PCreditCard) {
        val inAppPaymentProvider = App.paymentProviderManager.inAppPaymentProvider
        if (inAppPaymentProvider != null) {
            val dialog = Toolbox.showLoadingDialog(this)
            inAppPaymentProvider.deleteCard(card.id, {
                dialog.dismiss()
                if (it != null)
                    Toolbox.showSuccessSnackBar(this, it)
                getWalletInfo()
            }, { errorTitle, errorDescription ->
                dialog.dismiss()
                // This error path shows the description, whereas set-default shows the title.
                Toolbox.showErrorDialog(this, errorDescription, positiveButtonText = getString(R.string.ACTION_OK))
            })
        }
    }

}
