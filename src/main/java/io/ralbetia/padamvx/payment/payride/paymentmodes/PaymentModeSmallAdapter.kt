/*
 * Compact list of payment modes with names hidden. Rows reuse PaymentModeVH and send taps to the
 * same delegate.
 */
package io.ralbetia.padamvx.payment.payride.paymentmodes

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.padamvx.R

/**
 * The payment modes as icons only, once one is chosen; the chosen one is highlighted.
 */
class PaymentModeSmallAdapter(
    private val context: Context,
    private val selectedPaymentMode: PaymentMode?,
    private val paymentModes: List<PaymentMode>,
    private val listener: PaymentModeViewDelegate
) : RecyclerView.Adapter<PaymentModeVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PaymentModeVH(LayoutInflater.from(context).inflate(R.layout.item_payment_mode, parent, false), listener)

    override fun onBindViewHolder(holder: PaymentModeVH, position: Int) {
        val mode = paymentModes[position]
        // Modes are matched by name, not by identity. With no selected mode no row is highlighted,
        // and two modes with the same name would both be highlighted.
        holder.bindView(mode, showName = false, isSelected = mode.name == selectedPaymentMode?.name)
    }

    override fun getItemCount() = paymentModes.size
}
