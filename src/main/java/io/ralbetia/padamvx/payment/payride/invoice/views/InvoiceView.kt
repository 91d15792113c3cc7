/*
 * Builds the invoice from a cost and an optional delegate; the caller then adds the optional
 * parts: the promo code block, the reduction list and the discount link text. The delegate serves
 * both the discount link and the reduction rows. Without one, the link does nothing and rows get
 * no remove action.
 */
package io.ralbetia.padamvx.payment.payride.invoice.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.backend.PPromoCode
import io.ralbetia.models.backend.PRidePropositionReduction
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.payment.payride.invoice.views.promocode.InvoiceCodePromoDelegate
import io.ralbetia.padamvx.payment.payride.invoice.views.promocode.InvoicePromoCodeView
import io.ralbetia.padamvx.payment.payride.invoice.views.reduction.InvoiceReductionVH
import io.ralbetia.padamvx.utils.CustomLayoutManager.NoScrollLinearLayoutManager
import io.ralbetia.padamvx.utils.views.bookinginfo.BookingThumbnailView
import io.ralbetia.utils.Toolbox
import io.ralbetia.utils.remove
import io.ralbetia.utils.show

/**
 * The invoice: its detail rows (ride, tickets and reductions, promo code, discount link) in
 * block_invoice_informations, then the total to pay. It replaces whatever the parent held.
 */
class InvoiceView(
    private val context: Context,
    viewParent: ViewGroup,
    cost: Double,
    private val listener: InvoiceViewDelegate? = null
) {
    val view: View = LayoutInflater.from(context).inflate(R.layout.view_invoice, viewParent, false)
    var bookingThumbnailView: BookingThumbnailView? = null

    private val promoCodeBlock = view.findViewById<FrameLayout>(R.id.block_invoice_promo_code)
    private val discountLink = view.findViewById<TextView>(R.id.tv_discount_profiles_link)

    init {
        viewParent.removeAllViews()
        viewParent.addView(view)
        view.findViewById<TextView>(R.id.tv_invoice_total).text = context.getString(R.string.LABEL_TOTAL)
        // The cost goes in as its Double string, so 12.5 is passed as "12.5", and is formatted
        // with the currency from ParametersManager.
        view.findViewById<TextView>(R.id.tv_invoice_total_price).text =
            Toolbox.formatPrice(cost.toString(), ParametersManager.currency)
        // With no delegate, tapping the link does nothing.
        discountLink.setOnClickListener { listener?.onClickReduction() }
    }

    /**
     * Makes the block visible before the promo view is built inside it. The promo listener is
     * separate from the invoice delegate.
     */
    fun initCodePromoView(promoCode: PPromoCode, promoAmount: Float, listener: InvoiceCodePromoDelegate) {
        promoCodeBlock.show()
        InvoicePromoCodeView(context, promoCodeBlock, promoCode, promoAmount, listener)
    }

    /**
     * Clearing before hiding means nothing from an earlier promo view stays in the block.
     */
    fun removeCodePromoView() {
        promoCodeBlock.removeAllViews()
        promoCodeBlock.remove()
    }

    /**
     * Every call sets a new layout manager and adapter, so calling again replaces the reduction
     * list.
     */
    fun initReductionRecyclerViews(reductions: ArrayList<PRidePropositionReduction>) {
        with(view.findViewById<RecyclerView>(R.id.recycler_invoice_reductions)) {
            layoutManager = NoScrollLinearLayoutManager(context)
            adapter = InvoiceReductionAdapter(reductions, listener)
            show()
        }
    }

    fun removeDiscountProfilesLink() = discountLink.remove()

    /**
     * The edit and add links share showDiscountLink and differ only in their label.
     */
    fun initEditDiscountProfiles() = showDiscountLink(R.string.ACTION_EDIT_DISCOUNT)

    fun initDiscountProfilesLink() = showDiscountLink(R.string.ACTION_ADD_DISCOUNT)

    private fun showDiscountLink(textId: Int) {
        discountLink.text = context.getString(textId)
        discountLink.show()
    }

    /**
     * Rows can be removed only when a delegate listens.
     */
    private class InvoiceReductionAdapter(
        private val reductions: List<PRidePropositionReduction>,
        private val listener: InvoiceViewDelegate?
    ) : RecyclerView.Adapter<InvoiceReductionVH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = InvoiceReductionVH(
            LayoutInflater.from(parent.context).inflate(R.layout.item_invoice, parent, false),
            listener,
            listener != null
        )

        override fun onBindViewHolder(holder: InvoiceReductionVH, position: Int) = holder.bindView(reductions[position])

        override fun getItemCount() = reductions.size
    }
}
