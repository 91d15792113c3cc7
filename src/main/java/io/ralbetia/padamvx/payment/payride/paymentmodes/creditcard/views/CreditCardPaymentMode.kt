/*
 * Offers radio buttons for the wallet's saved cards plus one for using another card. The choice is
 * kept in selectedCard, where null means the typed-in card. setupView must run before pay, because
 * pay reads the form and checkbox built there. pay charges a saved card directly by its id. For a
 * typed card it validates the form first, then charges that card and saves it if the register box
 * is ticked. Errors from both the provider and the form reach onFailure with a null title.
 */
package io.ralbetia.padamvx.payment.payride.paymentmodes.creditcard.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import io.ralbetia.interfaces.InAppPaymentProvider
import io.ralbetia.models.backend.PCreditCard
import io.ralbetia.models.backend.PWallet
import io.ralbetia.models.frontend.payment.PaymentParams
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.payment.payride.paymentmodes.PaymentMode
import io.ralbetia.padamvx.wallet.creditcard.add.CreditCardFormView
import io.ralbetia.padamvx.wallet.creditcard.creditCardLabel
import io.ralbetia.utils.changeVisibility

/**
 * Card payment through the in-app provider: one of the wallet's saved cards (the default one
 * first) or another card typed in, which may be registered.
 */
class CreditCardPaymentMode(
    private val context: Context,
    private val wallet: PWallet,
    private val provider: InAppPaymentProvider,
    private val listener: CreditCardPaymentModeDelegate?
) : PaymentMode {
    override var name: String = context.getString(R.string.LABEL_CB)
    override var tag: String = context.getString(R.string.CREDIT_CARD)
    override var icon: Drawable? = context.getDrawable(R.drawable.ic_cb)
    /**
     * Stays uninitialized until setupView runs, so reading it earlier throws.
     */
    override lateinit var view: View

    /**
     * Starts on the default card, then the first saved card, and is null when the wallet has no
     * cards, which opens the new-card form.
     */
    private var selectedCard: PCreditCard? = wallet.defaultCreditCard ?: wallet.creditcards.firstOrNull()
    private lateinit var creditCardFormView: CreditCardFormView

    override fun setupView(parent: ViewGroup) {
        view = LayoutInflater.from(context).inflate(R.layout.view_credit_card_payment_mode, parent, false)
        // Clears whatever the parent held before, so only this mode's view is shown.
        parent.removeAllViews()
        parent.addView(view)

        val group = view.findViewById<RadioGroup>(R.id.radio_group_cards)
        // One radio button per saved card; a button starts checked when its card id matches the
        // current choice.
        wallet.creditcards.forEach { card ->
            group.addView(newRadioButton(creditCardLabel(card), card.id == selectedCard?.id) {
                selectedCard = card
                showNewCardForm(false)
                listener?.onCreditCardSelected(card)
            })
        }
        group.addView(newRadioButton(context.getString(R.string.LABEL_USE_ANOTHER_CARD), selectedCard == null) {
            selectedCard = null
            showNewCardForm(true)
            listener?.onUseAnotherCardSelected(context.getString(R.string.USE_ANOTHER_CARD))
        })

        // Built here and read by pay, which needs setupView to have run first.
        creditCardFormView = CreditCardFormView(
            context = context,
            viewParent = view.findViewById<LinearLayout>(R.id.cardview_new_cb)
        )
        // Only ticking the box is reported; unticking calls nothing.
        view.findViewById<CheckBox>(R.id.checkbox_register_card).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) listener?.onRegisterCardSelected(context.getString(R.string.REGISTER_CARD))
        }
        // Sets the form's starting visibility to match the starting choice.
        showNewCardForm(selectedCard == null)
    }

    private fun newRadioButton(label: String, checked: Boolean, onClick: () -> Unit) =
        RadioButton(context).apply {
            // RadioGroup tracks its checked button by id, and buttons built in code have none, so
            // each gets a unique one.
            id = View.generateViewId()
            text = label
            isChecked = checked
            // A click listener fires only on user taps, so setting isChecked while building does
            // not trigger the callbacks.
            setOnClickListener { onClick() }
        }

    private fun showNewCardForm(show: Boolean) {
        view.findViewById<View>(R.id.block_new_card).changeVisibility(show)
    }

    override fun pay(amount: Int, onSuccess: (PaymentParams) -> Unit, onFailure: (title: String?, body: String?) -> Unit) {
        // Adapts the provider's two-string failure to onFailure: the first string becomes the
        // body, the second is dropped, and the title is null.
        val failure = { errorMessage: String, _: String -> onFailure(null, errorMessage) }
        val card = selectedCard
        // Without a saved card, the typed card is charged only after its fields pass validation.
        // The values passed to onFieldsValidated are ignored; the card comes from
        // creditCardFormView.newCard.
        when {
            card != null -> provider.pay(amount, card.id, onSuccess, failure)
            else -> creditCardFormView.formManager.checkFields(
                onFieldsValidated = { _, _, _, _ ->
                    val isToSave = view.findViewById<CheckBox>(R.id.checkbox_register_card).isChecked
                    provider.pay(amount, creditCardFormView.newCard, isToSave, onSuccess, failure)
                },
                onFieldsInvalid = { _, error -> onFailure(null, error) }
            )
        }
    }
}
