/*
 * Supplies PassengerSeatVH rows, one per passenger profile, for seat counters. On every bind it
 * works out the row's upper bound from the current totals of the whole list. Wheelchair (ACCESS)
 * profiles are checked against maxAccessValue and all others against maxStandardValue.
 */
package io.ralbetia.padamvx.bookingsearch.seats

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.ralbetia.models.backend.PPassengerProfile
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.utils.views.plusorminusview.PlusOrMinusDelegate
import io.ralbetia.utils.containOnlyPassengerType
import io.ralbetia.utils.getTotalSeats

class PassengerSeatAdapter(
        private val context: Context,
        private val passengerProfiles: List<PPassengerProfile>,
        private val minValue: Int,
        private val maxStandardValue: Int,
        private val maxAccessValue: Int,
        private val listener: PlusOrMinusDelegate) : RecyclerView.Adapter<PassengerSeatVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PassengerSeatVH =
            PassengerSeatVH(context, LayoutInflater.from(context).inflate(R.layout.item_seat, parent, false), listener)

    override fun getItemCount(): Int = passengerProfiles.size

    override fun onBindViewHolder(holder: PassengerSeatVH, position: Int) {

        // Once a group's total reaches its limit, every row in that group gets a maximum of 0. For
        // example, with maxStandardValue 4 and non-ACCESS seats totalling 4, each non-ACCESS row
        // is bound with max 0.
        val maxValueItem: Int =
                if (passengerProfiles[position].passengerType == PPassengerProfile.PassengerType.ACCESS) {
                    if (isMaxAccessReached()) 0 else maxAccessValue
                } else {
                    if (isMaxReached()) 0 else maxStandardValue
                }

        // The subtitle is only requested when containOnlyPassengerType() is false for the list.
        holder.bindView(passengerProfiles[position], minValue, maxValueItem, !passengerProfiles.containOnlyPassengerType())
    }

    /**
     * Both checks total only the seats of their own group, so access seats never count toward the
     * standard limit, or the reverse.
     */
    private fun isMaxReached(): Boolean = passengerProfiles
            .filter { it.passengerType != PPassengerProfile.PassengerType.ACCESS }
            .getTotalSeats() >= maxStandardValue

    private fun isMaxAccessReached(): Boolean = passengerProfiles
            .filter { it.passengerType == PPassengerProfile.PassengerType.ACCESS }
            .getTotalSeats() >= maxAccessValue

}
