/*
 * Screen for adding a payment card through the in-app payment provider. onCreate registers the
 * activity with the provider manager and then labels the fields and wires the save button. Saving
 * validates the form, copies the typed name into the form's new card and passes that card to the
 * provider's add. On success the wallet is fetched again, the last card in it is made the default,
 * and the activity finishes. Activity results are forwarded to the provider, which some provider
 * flows may rely on.
 */
package io.ralbetia.padamvx.wallet.creditcard.add

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import io.ralbetia.core.Ralbetia
import io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton.PUIButtonPrimary
import io.ralbetia.ralbetia_android_design_system_module.puiedittext.PUIEdittextSimple
import io.ralbetia.padamvx.App
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.padamvx.utils.views.payment.PaymentInfoView
import io.ralbetia.utils.Toolbox

/**
 * In order to manage card addition, the activity uses the CreditCardFormView.
 */

class CreditCardAddWalletActivity : ActivityNode() {

    override val name: String
        get() = "Activity_ADD_CB"

    /**
     * Assigned by initCardViewCb during onCreate. It supplies both the validator and the card
     * object used on save, and reading it before onCreate throws.
     */
    lateinit var creditCardFormView: CreditCardFormView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_add_card)

        // Registered before the views are built, so later add and set-default calls go through a
        // provider manager that refers to this activity.
        App.paymentProviderManager.setContext(this)

        initView()

    }

    /**
     * Forwards the activity result to the in-app payment provider.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only requestCode and data reach the provider; resultCode is not passed on. Nothing is
        // forwarded when there is no in-app provider.
        App.paymentProviderManager.inAppPaymentProvider?.onActivityResult(requestCode, data)
    }

    private fun initView() {
        initEditCardName()
        initCardViewCb()
        initCheckFavorite()
        initSaveButton()
        manageSaveButton()
        initInfoPayment()
    }

    private fun initEditCardName() {
        findViewById<PUIEdittextSimple>(R.id.edit_card_name)
            .setHint(getString(R.string.PLACEHOLDER_CREDIT_CARD_NAME))
    }

    private fun initCardViewCb() {
        creditCardFormView = CreditCardFormView(
            context = this,
            viewParent = findViewById<LinearLayout>(R.id.cardview_cb)
        )
    }

    private fun initCheckFavorite() {
        findViewById<TextView>(R.id.tv_favorite_cb).text = getString(R.string.LABEL_DEFAULT_CB)
    }

    private fun initSaveButton() {
        findViewById<PUIButtonPrimary>(R.id.btn_save).text = getString(R.string.ACTION_SAVE)
    }

    private fun manageSaveButton() {
        // The dialog opens before validation. The invalid path closes it, while the valid path
        // hands it to manageSaveCard, which owns closing it.
        findViewById<PUIButtonPrimary>(R.id.btn_save).setOnClickListener {
            val loadingDialog = Toolbox.showLoadingDialog(this)
            /*
            CreditCardFormView will check credit card fields (credit card number validation)
             */
            creditCardFormView.formManager.checkFields(
                onFieldsValidated = { _, _, _, _ ->
                    manageSaveCard(loadingDialog)
                },
                onFieldsInvalid = { _, _ ->
                    loadingDialog.dismiss()
                }
            )
        }
    }

    internal fun manageSaveCardAsDefault() {
        // A new dialog is needed because manageSaveCard has already dismissed the first one.
        val loadingDialog = Toolbox.showLoadingDialog(this)
        /*
         it refreshes the current wallet
        */
        Ralbetia.walletTool.getCustomerWallet(App.paymentProviderManager.inAppPaymentProvider,
            { wallet ->
                /*
                Then define the added card as favorite
            */
                App.paymentProviderManager.inAppPaymentProvider?.setDefaultCard(
                    cardId = wallet.creditcards.last().id,
                    onCardAsDefaultAdded = {
                        loadingDialog.dismiss()
                        finish()
                    },
                    onCardAsDefaultAddedFailed = { title, _ ->
                        loadingDialog.dismiss()
                        title ?: return@setDefaultCard
                        Toolbox.showErrorDialog(
                            context = this,
                            message = title,
                            positiveButtonText = getString(R.string.ACTION_OK)
                        )
                    }
                ) ?: loadingDialog.dismiss()
            }, { _, _ ->
                loadingDialog.dismiss()
            }
        )
    }

    internal fun manageSaveCard(loadingDialog: AlertDialog) {
        // set card name
        creditCardFormView.newCard.name = findViewById<PUIEdittextSimple>(R.id.edit_card_name)
            .editableText.toString()

        // If adding fails, or if there is no provider, the dialog closes and the user stays on the
        // form with no message.
        App.paymentProviderManager.inAppPaymentProvider?.add(creditCardFormView.newCard,
            onCardAdded = {
                loadingDialog.dismiss()
                manageSaveCardAsDefault()
            },
            onCardAddFailed = { _, _ ->
                loadingDialog.dismiss()
            }
        ) ?: loadingDialog.dismiss()
    }

    private fun initInfoPayment() {
        PaymentInfoView(
            context = this,
            viewParent = findViewById<ConstraintLayout>(R.id.block_walet_payment_info_text)
        )
    }
}
