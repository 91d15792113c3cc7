/*
 * Lists credits packs in a RecyclerView. Each holder is built with the context and the listener,
 * so taps on a pack go straight to the shop delegate.
 */
package io.ralbetia.padamvx.wallet.credits.buy

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.models.frontend.payment.CreditsPack
import io.ralbetia.padamvx.R

/**
 * Keeps the list instance it is given: the shop refills that same list and calls
 * notifyDataSetChanged.
 */
class CreditsShopAdapter(
    private val context: Context,
    private val creditsPacks: List<CreditsPack>,
    private val listener: CreditsShopDelegate
) : RecyclerView.Adapter<CreditsShopVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CreditsShopVH {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_credits_pack, parent, false)
        return CreditsShopVH(context, itemView, listener)
    }

    override fun onBindViewHolder(holder: CreditsShopVH, position: Int) {
        // The pack is read from the shared list at bind time, so a refill shows up once the shop
        // notifies the change.
        holder.bindView(creditsPacks[position])
    }

    override fun getItemCount(): Int = creditsPacks.size
}
