/*
 * Shows a fixed list of saved cards in a RecyclerView and forwards each row's button taps to the
 * delegate. Each bind fills the shared card row and then sets up the two buttons for that row's
 * card. The adapter never changes creditCards itself.
 */
package io.ralbetia.padamvx.wallet.creditcard.manage

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.models.backend.PCreditCard
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.wallet.creditcard.CreditCardWalletDelegate
import io.ralbetia.padamvx.wallet.creditcard.bindCreditCardRow
import io.ralbetia.utils.changeVisibility

/**
 * One row per saved card, with "set as default" (hidden on the default card) and "delete". The
 * host asks for confirmation before deleting.
 */
class CreditCardManageWalletAdapter(
    private val context: Context,
    private val creditCards: List<PCreditCard>,
    private val delegate: CreditCardWalletDelegate
) : RecyclerView.Adapter<CreditCardManageWalletAdapter.CreditCardVH>() {

    /**
     * A plain holder: the row's views are looked up again on every bind.
     */
    class CreditCardVH(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CreditCardVH =
        CreditCardVH(LayoutInflater.from(context).inflate(R.layout.item_credit_card, parent, false))

    override fun onBindViewHolder(holder: CreditCardVH, position: Int) {
        val card = creditCards[position]
        /**
         * The shared helper fills the common card details before the buttons are set up.
         */
        bindCreditCardRow(context, holder.itemView, card)

        val setDefaultButton = holder.itemView.findViewById<Button>(R.id.btn_set_default)
        setDefaultButton.text = context.getString(R.string.ACTION_SET_DEFAULT_CB)
        /**
         * Visibility is set on every bind, because a recycled row keeps what its previous card
         * left.
         */
        setDefaultButton.changeVisibility(!card.isDefault)
        /**
         * The listener captures this bind's card and is replaced when the row is bound to another
         * card.
         */
        setDefaultButton.setOnClickListener { delegate.onCreditCardSetToDefault(card) }

        val deleteButton = holder.itemView.findViewById<Button>(R.id.btn_delete)
        deleteButton.text = context.getString(R.string.ACTION_DELETE)
        /**
         * The click is only reported; the row and the list stay as they are.
         */
        deleteButton.setOnClickListener { delegate.onDeleteCreditCardClicked(card) }
    }

    override fun getItemCount(): Int = creditCards.size
}
