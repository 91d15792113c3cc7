/*
 * Builds a multi-date booking invoice panel from a list of propositions and installs it as the
 * only child of the given parent as soon as it is constructed. The summary shows the trip count,
 * the earliest-to-latest pickup date range, the seat count from the shared booking search, an
 * optional promo code line and the total price. The undiscounted total is shown struck through
 * only when it differs from the total to pay. A per-booking detail list starts hidden, and a
 * button toggles it while isExpanded tracks the state. Tapping the promo code's clear icon only
 * notifies the delegate; this class does not redraw itself.
 */
package io.ralbetia.padamvx.payment.payride.multidatedetails.views

import android.content.Context
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.StrikethroughSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import io.ralbetia.core.Ralbetia
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.backend.PDRTProposition
import io.ralbetia.models.backend.PPromoCode
import io.ralbetia.ralbetia_android_design_system_module.puitextview.PUITextviewTag
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.payment.payride.multidatedetails.BookingPaymentAdapter
import io.ralbetia.padamvx.utils.CustomLayoutManager.NoScrollLinearLayoutManager
import io.ralbetia.utils.DateFormatter
import io.ralbetia.utils.Toolbox
import io.ralbetia.utils.getTotalInitialPriceToPay
import io.ralbetia.utils.getTotalPriceToPay
import io.ralbetia.utils.getTotalPromoCodeDiscountPrice
import io.ralbetia.utils.remove
import io.ralbetia.utils.show

import java.text.DateFormat

class MultiDateInvoiceView(private val context: Context, parent: ViewGroup, private val propositions: List<PDRTProposition>, private val listener: MultiDateInvoiceDelegate) {
    /**
     * Inflated without attaching, so that init can clear the parent first and then add it.
     */
    val view: View = LayoutInflater.from(context).inflate(R.layout.view_multidate_details, parent, false)

    /**
     * Assigned in initPropositionsRecyclerView, which runs from init, so it is set before any
     * other use.
     */
    private lateinit var bookingPaymentAdapter: BookingPaymentAdapter

    /**
     * False matches the detail list that initExpandButtons hides at start.
     */
    private var isExpanded = false

    init {
        // Clearing the parent means a newly built invoice replaces any earlier one instead of
        // stacking under it.
        parent.removeAllViews()
        parent.addView(view)
        // Order matters: the detail list is hidden by initExpandButtons before its adapter is
        // attached.
        initView()
    }

    private fun initView() {
        initSummaryView()
        initExpandButtons()
        initPropositionsRecyclerView()
    }

    private fun initSummaryView() {
        val tvTotalTrips = view.findViewById<AppCompatTextView>(R.id.tv_total_trips)
        // The count fills the string's placeholder; for example, three propositions put 3 into it.
        tvTotalTrips.text = String.format(context.getString(R.string.LABEL_RIDE_QUANTITY_SELECTED), propositions.size)

        // minOf and maxOf throw NoSuchElementException on an empty list, so propositions must be
        // non-empty. If every pickup is on the same day, both ends of the range are the same date.
        val minPickupDate = DateFormatter.formatDate(propositions.minOf { it.pickupDateTime }, DateFormat.SHORT)
        val maxPickupDate = DateFormatter.formatDate(propositions.maxOf { it.pickupDateTime }, DateFormat.SHORT)
        view.findViewById<AppCompatTextView>(R.id.tv_travel_dates).text = String.format(context.getString(R.string.LABEL_DATE_TRIP_MULTIDATE), minPickupDate, maxPickupDate)

        // The seat count comes from the global search state, not from the propositions.
        view.findViewById<PUITextviewTag>(R.id.tv_booking_passenger).text = Ralbetia.bookingSearchService.search.totalSeats.toString()

        // First proposition carrying a promo code
        propositions.map { it.promoCode }.firstOrNull { it != null }?.let { promoCode ->
            val promoCodeTotalDiscountPrice = getTotalPromoCodeDiscountPrice(propositions)
            // Only the first promo code found is named, but the discount passed in is computed
            // from all propositions.
            initPromoCode(promoCode, promoCodeTotalDiscountPrice)
        } ?: run {
            // Reached when no proposition carries a promo code, so the promo row is removed.
            hidePromoCode()
        }

        initTotal()
    }

    private fun initPromoCode(promoCode: PPromoCode, promoCodeDiscountPrice: Double) {
        view.findViewById<TextView>(R.id.tv_promo_code_name).show()
        view.findViewById<ImageView>(R.id.imageView_clear_promo_code).show()
        view.findViewById<TextView>(R.id.tv_promo_code_value).show()

        view.findViewById<TextView>(R.id.tv_promo_code_name).text = String.format(context.getString(R.string.LABEL_CODE), promoCode.name)
        // The raw Double is turned into a string before formatting; for example, a discount of 2.5
        // is formatted as "2.5" in the current currency with "-" in front.
        view.findViewById<TextView>(R.id.tv_promo_code_value).text = "-" + Toolbox.formatPrice(
            "${promoCodeDiscountPrice}",
            ParametersManager.currency
        )
        manageRemovePromoCode()
    }

    /**
     * Click listener to delete promo code
     */
    private fun manageRemovePromoCode() {
        view.findViewById<ImageView>(R.id.imageView_clear_promo_code).setOnClickListener {
            // The owner must rebuild this view after removing the code, because nothing here hides
            // the promo row.
            listener.onDeletePromoCode()
        }
    }

    private fun hidePromoCode() {
        view.findViewById<TextView>(R.id.tv_promo_code_name).remove()
        view.findViewById<ImageView>(R.id.imageView_clear_promo_code).remove()
        view.findViewById<TextView>(R.id.tv_promo_code_value).remove()

    }

    private fun initTotal() {
        view.findViewById<AppCompatTextView>(R.id.tv_total).text = context.getString(R.string.LABEL_TOTAL)

        val totalPrice: Double = propositions.getTotalPriceToPay()
        val totalNotDiscountedPrice = getTotalInitialPriceToPay(propositions)


        val priceTxt = Toolbox.formatPrice("$totalPrice", ParametersManager.currency)
        val initPriceTxt = Toolbox.formatPrice("$totalNotDiscountedPrice", ParametersManager.currency)

        // Exact Double comparison. With 18.0 to pay against 20.0 initially, 20.0 is shown struck
        // through next to 18.0; when the two are equal, the initial price view is removed.
        if (totalPrice != totalNotDiscountedPrice) {
            view.findViewById<AppCompatTextView>(R.id.tv_initial_total_price).show()
            val spanInitial = SpannableString(initPriceTxt)
            // The span covers the whole formatted text, including the currency.
            spanInitial.setSpan(
                StrikethroughSpan(),
                0,
                initPriceTxt.length,
                SPAN_EXCLUSIVE_EXCLUSIVE
            )
            view.findViewById<AppCompatTextView>(R.id.tv_initial_total_price).text = spanInitial
        } else {
            view.findViewById<AppCompatTextView>(R.id.tv_initial_total_price).remove()
        }
        view.findViewById<AppCompatTextView>(R.id.tv_total_price).text = priceTxt
    }

    private fun initExpandButtons() {
        view.findViewById<AppCompatTextView>(R.id.btn_see_more).text = context.getString(R.string.ACTION_BOOKING_DETAILS)
        // The list starts hidden to match isExpanded being false.
        view.findViewById<RecyclerView>(R.id.recycler_bookings_details).remove()

        view.findViewById<AppCompatTextView>(R.id.btn_see_more).setOnClickListener {
            foldUnfoldRecyclerView()
        }
    }

    private fun foldUnfoldRecyclerView() {
        // Each tap swaps visibility and the chevron direction; the flag is flipped only after the
        // views are updated.
        if (isExpanded) {
            view.findViewById<RecyclerView>(R.id.recycler_bookings_details).remove()
            view.findViewById<AppCompatTextView>(R.id.btn_see_more).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_down, 0)
        } else {
            view.findViewById<RecyclerView>(R.id.recycler_bookings_details).show()
            view.findViewById<AppCompatTextView>(R.id.btn_see_more).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_up, 0)
        }
        isExpanded = !isExpanded
    }

    private fun initPropositionsRecyclerView() {
        // The adapter receives the same propositions that feed the summary.
        bookingPaymentAdapter = BookingPaymentAdapter(context, propositions)

        view.findViewById<RecyclerView>(R.id.recycler_bookings_details).layoutManager = NoScrollLinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recycler_bookings_details).adapter = bookingPaymentAdapter
        // Setting fixed size tells the RecyclerView that adapter content changes do not alter its
        // own size.
        view.findViewById<RecyclerView>(R.id.recycler_bookings_details).setHasFixedSize(true)
    }
}
