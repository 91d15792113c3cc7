/*
 * Lists the DRT propositions of a multi-date booking, one row each. Rows are inflated with the
 * adapter's context and bound by position.
 */
package io.ralbetia.padamvx.payment.payride.multidatedetails

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.models.backend.PDRTProposition
import io.ralbetia.padamvx.R

/**
 * One BookingPaymentVH row per date of a multi-date booking.
 */
class BookingPaymentAdapter(
    private val context: Context,
    private val propositions: List<PDRTProposition>
) : RecyclerView.Adapter<BookingPaymentVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BookingPaymentVH(LayoutInflater.from(context).inflate(R.layout.item_booking_payment, parent, false), context)

    /**
     * isLast is true only for the final row; with 3 propositions, only position 2 gets it.
     */
    override fun onBindViewHolder(holder: BookingPaymentVH, position: Int) =
        holder.bindView(propositions[position], isLast = position == itemCount - 1)

    override fun getItemCount() = propositions.size
}
