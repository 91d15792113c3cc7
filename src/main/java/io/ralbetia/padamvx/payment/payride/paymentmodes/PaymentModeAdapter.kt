/*
 * Full-size list of payment modes, where every row shows its name and none is highlighted.
 * PaymentModeVH is also used by the small adapter. Binding sets the icon, name visibility,
 * selected state, accessibility label and click listener.
 */
package io.ralbetia.padamvx.payment.payride.paymentmodes

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.padamvx.R
import io.ralbetia.utils.changeVisibility

/**
 * The payment modes with their icon and name; a tap selects the mode.
 */
class PaymentModeAdapter(
    private val context: Context,
    private val paymentModes: List<PaymentMode>,
    private val listener: PaymentModeViewDelegate
) : RecyclerView.Adapter<PaymentModeVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PaymentModeVH(LayoutInflater.from(context).inflate(R.layout.item_payment_mode, parent, false), listener)

    override fun onBindViewHolder(holder: PaymentModeVH, position: Int) =
        holder.bindView(paymentModes[position], showName = true, isSelected = false)

    override fun getItemCount() = paymentModes.size
}

class PaymentModeVH(private val view: View, private val listener: PaymentModeViewDelegate) : RecyclerView.ViewHolder(view) {

    fun bindView(mode: PaymentMode, showName: Boolean, isSelected: Boolean) {
        view.findViewById<ImageView>(R.id.image_payment_mode).setImageDrawable(mode.icon)
        view.findViewById<TextView>(R.id.tv_payment_mode_name).apply {
            text = mode.name
            changeVisibility(showName)
        }
        // Set on every bind because a recycled holder may carry another mode's state.
        view.isSelected = isSelected
        // The name is also the content description, so the row is still announced when the name
        // text is hidden.
        view.contentDescription = mode.name
        // The listener is replaced on each bind, so a recycled holder reports the mode it
        // currently shows.
        view.setOnClickListener { listener.onSelectedPaymentMode(mode) }
    }
}
