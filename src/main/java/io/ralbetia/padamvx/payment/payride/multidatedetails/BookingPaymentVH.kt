/*
 * Binds one booking of a multi-date ride in a payment summary list. For each booking it shows the
 * pickup date as a title and a ride component with pickup and dropoff times and stop names. It
 * also shows the price, with the initial price struck through when the two differ. The caller
 * passes isLast so the separator under the final row is hidden. Every field is set on each bind,
 * so recycled holders never keep a previous booking's values.
 */
package io.ralbetia.padamvx.payment.payride.multidatedetails

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.backend.PDRTProposition
import io.ralbetia.models.backend.PNode
import io.ralbetia.ralbetia_android_design_system_module.pui.ride.component.PUIRideComponentView
import io.ralbetia.padamvx.R
import io.ralbetia.utils.DateFormatter
import io.ralbetia.utils.Toolbox
import io.ralbetia.utils.changeVisibility
import io.ralbetia.utils.remove
import io.ralbetia.utils.show
import java.text.DateFormat
import java.util.Date

class BookingPaymentVH(
    private val view: View,
    private val context: Context,
) : RecyclerView.ViewHolder(view) {

    fun bindView(booking: PDRTProposition, isLast : Boolean) {
        initView(booking)
        // The separator is hidden only for the last row.
        view.findViewById<AppCompatImageView>(R.id.separator).changeVisibility(!isLast)
    }

    private fun initView(multiDateProposition: PDRTProposition) {
        initBookingDate(multiDateProposition.pickupDateTime)
        initRideComponent(multiDateProposition.pickupNode, multiDateProposition.dropoffNode, multiDateProposition.pickupDateTime, multiDateProposition.dropoffDateTime)
        initPrice(multiDateProposition.initialPrice, multiDateProposition.price)
    }

    private fun initRideComponent(pickup: PNode, dropoff: PNode, pickupTime: Date, dropOffTime: Date) {
        val formattedPickupTime = DateFormatter.formatTime(pickupTime, DateFormat.SHORT)
        val formattedDropOffTime = DateFormatter.formatTime(dropOffTime, DateFormat.SHORT)
        // The component is built for its effect on block_ride_component and is not kept. Each line
        // reads as the short time, three spaces, then the stop name.
        PUIRideComponentView(
            view.findViewById<LinearLayout>(R.id.block_ride_component),
            "$formattedPickupTime   ${pickup.name}",
            "$formattedDropOffTime   ${dropoff.name}"
        )
    }

    private fun initBookingDate(pickupTime: Date) {
        val formattedDate = DateFormatter.formatDate(pickupTime, DateFormat.SHORT)
        // The string resource is a format template that takes the short pickup date.
        view.findViewById<TextView>(R.id.tv_title_date_booking).text =
            String.format(context.getString(R.string.LABEL_DATE_TRIP_MULTIDATE_DETAIL), formattedDate)
    }

    private fun initPrice(initialPrice: Double, price: Double) {
        val formattedInitialPrice = Toolbox.formatPrice(initialPrice.toString(), ParametersManager.currency)
        val formattedPrice = Toolbox.formatPrice(price.toString(), ParametersManager.currency)

        // The doubles are compared exactly. For example, an initial price of 12.0 and a price of
        // 9.0 shows the formatted 12.0 struck through above 9.0.
        if(initialPrice != price){
            view.findViewById<AppCompatTextView>(R.id.tv_initial_booking_price).show()
            val spannedInitialPrice = SpannableString(formattedInitialPrice)
            // The span covers the whole formatted string, currency included.
            spannedInitialPrice.setSpan(StrikethroughSpan(), 0, formattedInitialPrice.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            view.findViewById<AppCompatTextView>(R.id.tv_initial_booking_price).text = spannedInitialPrice
        }else{
            // Removing the view on equal prices keeps a recycled holder from showing the last
            // booking's struck price.
            view.findViewById<AppCompatTextView>(R.id.tv_initial_booking_price).remove()
        }

        view.findViewById<TextView>(R.id.tv_booking_price).text = formattedPrice
        // The current price is always shown, whether or not a reduction applies.
        view.findViewById<TextView>(R.id.tv_booking_price).show()
    }
}
