/*
 * A row for one passenger profile: bindView sets a title from the passenger type, can add an
 * age-range subtitle, and builds a PlusOrMinusView counter. The subtitle compares the profile's
 * ages with a maximum age read from Ralbetia.bookingSearchService, so that service must be ready
 * before a bind that shows a subtitle. The adapter supplies the counter bounds.
 */
package io.ralbetia.padamvx.bookingsearch.seats

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.ralbetia.core.Ralbetia
import io.ralbetia.models.backend.PPassengerProfile
import io.ralbetia.ralbetia_android_design_system_module.puitextview.PUITextViewSimpleBold
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.utils.views.plusorminusview.PlusOrMinusDelegate
import io.ralbetia.padamvx.utils.views.plusorminusview.PlusOrMinusView
import io.ralbetia.utils.getString
import io.ralbetia.utils.show

class PassengerSeatVH(
        private val context: Context,
        private val container: View,
        private val listener: PlusOrMinusDelegate) : RecyclerView.ViewHolder(container) {

    fun bindView(passengerProfile: PPassengerProfile, minValue: Int, maxValue: Int, showSubtitle: Boolean) {
        initPassengerSeatTitle(passengerProfile)
        // When showSubtitle is false, the subtitle view is neither written nor shown by this bind.
        if (showSubtitle) { initPassengerSeatSubtitle(passengerProfile) }
        initPlusOrMinusView(passengerProfile.passengerType, minValue, maxValue, passengerProfile.requestedSeat)
    }

    private fun initPassengerSeatTitle(passengerProfile: PPassengerProfile) {
        container.findViewById<PUITextViewSimpleBold>(R.id.tv_seat_title).text =
                when (passengerProfile.passengerType) {
                    PPassengerProfile.PassengerType.ACCESS -> context.getString(R.string.LABEL_WHEELCHAIR_SEATS)
                    PPassengerProfile.PassengerType.PASSENGER -> context.getString(R.string.LABEL_STANDARD_SEATS)
                    else -> {
                        val key = "LABEL_${passengerProfile.passengerType.value}"
                        context.getString(key)
                    }
                }
    }

    private fun initPassengerSeatSubtitle(passengerProfile: PPassengerProfile) {
        val maxAge = Ralbetia.bookingSearchService.search.getPassengerSeatsMaxAge()

        var subtitle = ""
        // Exactly one text is chosen. For example, with maxAge 65: ages 12–25 give
        // LABEL_AGE_FROM_TO with 12 and 25. Ages 0–70 give LABEL_ANY_AGE. Ages 18–70 give
        // LABEL_AGE_OVER with 18.
        if(passengerProfile.ageMax < maxAge){
            val ageFormat = context.getString(R.string.LABEL_AGE_FROM_TO)
            subtitle = String.format(ageFormat, passengerProfile.ageMin, passengerProfile.ageMax)
        }
        if(passengerProfile.ageMax >= maxAge){
            if(passengerProfile.ageMin <= 0){
                subtitle = context.getString(R.string.LABEL_ANY_AGE)
            }
            if(passengerProfile.ageMin > 0){
                val ageFormat = context.getString(R.string.LABEL_AGE_OVER)
                subtitle = String.format(ageFormat, passengerProfile.ageMin)
            }
        }
        container.findViewById<TextView>(R.id.tv_seat_subtitle).text = subtitle
        container.findViewById<TextView>(R.id.tv_seat_subtitle).show()
    }

    private fun initPlusOrMinusView(passengerType: PPassengerProfile.PassengerType, minValue: Int, maxValue: Int, currentValue: Int) {
        // The type's value is passed as the counter's label, alongside the shared listener.
        PlusOrMinusView(context, container.findViewById<LinearLayout>(R.id.view_plus_or_minus_passengers), minValue, maxValue, currentValue, passengerType.value, listener)
    }
}
