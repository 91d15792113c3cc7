/*
 * Summarizes a ride proposition in a thumbnail inserted at the top of parent. A ride component
 * pairs short pickup and drop-off times with the stop names, and a label gives the seat count. A
 * title with the short pickup date is filled and shown only by setRideAtBookingDateTitle.
 */
package io.ralbetia.padamvx.utils.views.bookinginfo

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import io.ralbetia.models.backend.PDRTProposition
import io.ralbetia.ralbetia_android_design_system_module.pui.ride.component.PUIRideComponentView
import io.ralbetia.padamvx.R
import io.ralbetia.utils.DateFormatter
import io.ralbetia.utils.show
import java.text.DateFormat

/**
 * The booked ride in short: pickup and drop-off with their times, and the number of seats. It is
 * put first in parent, before the rows already there.
 */
class BookingThumbnailView(
    private val context: Context,
    parent: ViewGroup,
    private val proposition: PDRTProposition,
    totalSeats: Int
) {
    val view: View = LayoutInflater.from(context).inflate(R.layout.view_booking_thumbnail, parent, false)

    init {
        parent.addView(view, 0)
        // Each line is a SHORT-format time, then three spaces, then the stop name, so the times
        // line up before the names.
        PUIRideComponentView(
            view.findViewById<LinearLayout>(R.id.block_ride_component),
            "${DateFormatter.formatTime(proposition.pickupDateTime, DateFormat.SHORT)}   ${proposition.pickupNode.name}",
            "${DateFormatter.formatTime(proposition.dropoffDateTime, DateFormat.SHORT)}   ${proposition.dropoffNode.name}"
        )
        view.findViewById<TextView>(R.id.tv_booking_seats).text =
            String.format(context.getString(R.string.LABEL_SEATS_NUMBER), totalSeats)
    }

    /**
     * Can be called at any time after construction; calling it again rewrites the same title.
     */
    fun setRideAtBookingDateTitle() {
        view.findViewById<TextView>(R.id.tv_booking_title).apply {
            text = String.format(
                context.getString(R.string.LABEL_RIDE_AT_DATE),
                DateFormatter.formatDate(proposition.pickupDateTime, DateFormat.SHORT)
            )
            show()
        }
    }
}
