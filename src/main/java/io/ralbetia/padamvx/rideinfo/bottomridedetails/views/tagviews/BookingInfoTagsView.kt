/*
 * Fills parent with one text tag per fact about a proposition, in a fixed order: the medium-format
 * pickup date, the passenger count, and then the equipment count when it is above zero. All the
 * work happens in the constructor, so building it again on the same parent replaces the earlier
 * tags.
 */
package io.ralbetia.padamvx.rideinfo.bottomridedetails.views.tagviews

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import io.ralbetia.models.backend.interfaces.PRideProposition
import io.ralbetia.padamvx.R
import io.ralbetia.utils.DateFormatter
import java.text.DateFormat

/** A proposition's tags: its day, the passengers and any personal equipments. */
class BookingInfoTagsView(
    private val context: Context,
    private val parent: ViewGroup,
    proposition: PRideProposition,
    passengerNumber: Int,
    personalEquipmentNumber: Int
) {

    init {
        // Rows are recycled, so the previous tags are dropped first.
        parent.removeAllViews()
        addTag(DateFormatter.formatDate(proposition.pickupDateTime, DateFormat.MEDIUM))
        addTag(String.format(context.getString(R.string.LABEL_TAG_PASSENGERS), passengerNumber))
        if (personalEquipmentNumber > 0) {
            addTag(String.format(context.getString(R.string.LABEL_TAG_PERSONAL_EQUIPMENTS), personalEquipmentNumber))
        }
    }

    private fun addTag(text: String) {
        // Inflated against parent for its layout params but added by hand, so each tag is appended
        // after the ones before it.
        val tag = LayoutInflater.from(context).inflate(R.layout.view_booking_info_tag, parent, false) as TextView
        tag.text = text
        parent.addView(tag)
    }
}
