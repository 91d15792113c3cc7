/*
 * Builds the wallet's card block, replacing whatever viewParent held. It lists the saved cards as
 * display-only rows and wires the add and manage buttons to the delegate. Rows are filled by the
 * top-level bindCreditCardRow, whose label comes from creditCardLabel.
 */
package io.ralbetia.padamvx.wallet.creditcard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import io.ralbetia.models.backend.PCreditCard
import io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton.PUIButtonPrimaryOutlined
import io.ralbetia.ralbetia_android_design_system_module.pui2.puitextview.PUITextviewTitle
import io.ralbetia.padamvx.R
import io.ralbetia.utils.changeVisibility
import io.ralbetia.utils.remove

/**
 * Card block: the saved cards (the default one marked), add and manage buttons. It becomes the
 * only child of viewParent.
 */
class CreditCardWalletView(
    private val context: Context,
    viewParent: ViewGroup,
    creditCards: List<PCreditCard>,
    private val delegate: CreditCardWalletDelegate
) {
    val view: View = LayoutInflater.from(context).inflate(R.layout.view_credit_card_wallet, viewParent, false)

    init {
        // Cleared first, so repeated builds never stack blocks.
        viewParent.removeAllViews()
        viewParent.addView(view)
        view.findViewById<PUITextviewTitle>(R.id.tv_credit_card_wallet_title).text = context.getString(R.string.LABEL_MY_CARDS)
        initCardList(creditCards)
        initButtons(creditCards.isNotEmpty())
    }

    private fun initCardList(creditCards: List<PCreditCard>) {
        val blockCards = view.findViewById<LinearLayout>(R.id.block_credit_cards)
        // An empty list adds no rows. Rows keep the order of the given list.
        creditCards.forEach { card ->
            val row = LayoutInflater.from(context).inflate(R.layout.item_credit_card, blockCards, false)
            bindCreditCardRow(context, row, card)
            // With both action buttons removed, the rows only display cards, so the set-default
            // and delete callbacks are never raised from this view.
            row.findViewById<View>(R.id.btn_set_default).remove()
            row.findViewById<View>(R.id.btn_delete).remove()
            blockCards.addView(row)
        }
    }

    private fun initButtons(hasCards: Boolean) {
        val addButton = view.findViewById<PUIButtonPrimaryOutlined>(R.id.btn_add_card)
        addButton.text = context.getString(R.string.ACTION_ADD_CARD)
        addButton.setOnClickListener { delegate.onAddCreditCardClicked() }

        val manageButton = view.findViewById<PUIButtonPrimaryOutlined>(R.id.btn_manage_cards)
        manageButton.text = context.getString(R.string.ACTION_MANAGE_CARDS)
        manageButton.setOnClickListener { delegate.onManageCreditCardClicked() }
        // Nothing to manage without a saved card.
        manageButton.changeVisibility(hasCards)
    }
}

/**
 * Fills an item_credit_card row with the card's name and masked number and, for the default card,
 * its marker.
 */
fun bindCreditCardRow(context: Context, row: View, card: PCreditCard) {
    // The name and number are joined by a space when both are non-empty: "Work" and "**** 1234"
    // give "Work **** 1234", and an empty name leaves just the number. The marker text is always
    // set, and only its visibility follows isDefault.
    row.findViewById<TextView>(R.id.tv_card_label).text = creditCardLabel(card)
    val defaultLabel = row.findViewById<TextView>(R.id.tv_card_default)
    defaultLabel.text = context.getString(R.string.LABEL_DEFAULT_CB)
    defaultLabel.changeVisibility(card.isDefault)
}

/** The card's name and masked number, whichever are known. */
fun creditCardLabel(card: PCreditCard) = listOf(card.name, card.number).filter { it.isNotEmpty() }.joinToString(" ")
