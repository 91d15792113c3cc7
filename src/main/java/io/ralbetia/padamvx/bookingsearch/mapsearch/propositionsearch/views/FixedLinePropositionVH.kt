/*
 * Binds one fixed-line transit proposition row: its tag block, the transport mode and line badge,
 * a short departure time, and the departure and arrival stop names. The base bindView runs first
 * so that mProposition is set before the tag view reads it, and binding ends with the See more
 * button removed. Selecting the row shows the mode block and the See more button and wires a click
 * that tracks analytics, then calls listener.propositionItemSeeMore. Deselecting removes only the
 * button.
 */
package io.ralbetia.padamvx.bookingsearch.mapsearch.propositionsearch.views

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import io.ralbetia.core.Ralbetia
import io.ralbetia.models.backend.PFixedLine
import io.ralbetia.models.backend.PFixedLineProposition
import io.ralbetia.models.backend.PFixedLineSection
import io.ralbetia.models.backend.PNode
import io.ralbetia.models.backend.interfaces.PRideProposition
import io.ralbetia.ralbetia_android_design_system_module.pui.ride.component.PUIRideComponentView
import io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton.PUIButtonSecondary
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.managers.PVXAnalyticsManager
import io.ralbetia.padamvx.rideinfo.bottomridedetails.views.tagviews.BookingInfoTagsView
import io.ralbetia.utils.DateFormatter
import io.ralbetia.utils.Toolbox
import io.ralbetia.utils.remove
import io.ralbetia.utils.show
import java.text.DateFormat
import java.util.Date

class FixedLinePropositionVH(private val container: View, private val listener: RidePropositionItemDelegate) : RidePropositionVH(container, listener) {

    /**
     * Reassigned on every bind and kept only as the most recently built tag view.
     */
    private var mRidePropositionTagInfoView : BookingInfoTagsView? = null

    override fun setUnselected() {
        super.setUnselected()
        hideSeeMoreButton()
    }

    override fun setSelected() {
        super.setSelected()
        showSeeMoreButton()
    }

    override fun bindView(proposition: PRideProposition, passengerNumber : Int, personalEquipmentNumber: Int) {
        super.bindView(proposition, passengerNumber, personalEquipmentNumber)

        // This cast throws ClassCastException for any other proposition type, so this holder must
        // only receive a PFixedLineProposition.
        val fixedLineProposition = proposition as PFixedLineProposition

        initRideTagInfoView(passengerNumber, personalEquipmentNumber)
        initRideModeView(fixedLineProposition.firstMode, fixedLineProposition.firstLine)
        initRideDepartureTime(fixedLineProposition.pickupDateTime)
        initRideInfoView(proposition.pickupNode, proposition.dropoffNode)
        // The button is reset on each bind, so a reused holder that was previously selected starts
        // without it.
        hideSeeMoreButton()
    }

    private fun initRideModeView(mode: PFixedLineSection.PFixedLineMode, line: PFixedLine?) {
        container.findViewById<TextView>(R.id.tv_fixed_line_proposition_mode_information)
            .text = mode.title

        // Without a line, only the mode title is shown and the line badge is removed. With a line,
        // the badge shows line.code in the line's own text and background colors, both parsed from
        // hex by Toolbox.hexToColor.
        if (line == null) {
            container.findViewById<TextView>(R.id.tv_fixed_line_proposition_line_information)
                .remove()
        } else {
            container.findViewById<TextView>(R.id.tv_fixed_line_proposition_line_information)
                .text = line.code

            container.findViewById<TextView>(R.id.tv_fixed_line_proposition_line_information)
                .show()

            container.findViewById<TextView>(R.id.tv_fixed_line_proposition_line_information)
                .setTextColor(Toolbox.hexToColor(line.hexTextColor))

            container.findViewById<TextView>(R.id.tv_fixed_line_proposition_line_information)
                .setBackgroundColor(Toolbox.hexToColor(line.hexColor))
        }
    }

    private fun initRideDepartureTime(departureTime : Date) {
        // DateFormat.SHORT gives the locale's short time style, which has hours and minutes but no
        // seconds.
        container.findViewById<TextView>(R.id.tv_fixed_line_proposition_departure_datetime).text =
                DateFormatter.formatTime(departureTime, DateFormat.SHORT)
    }

    private fun initRideInfoView(departureStop: PNode, arrivalStop : PNode) {
        val departureAddress = departureStop.name
        val arrivalAddress = arrivalStop.name

        // Only the stop names are passed here, and the created view object is not stored.
        PUIRideComponentView(container.findViewById(R.id.block_fixed_line_proposition_ride_info), departureAddress, arrivalAddress)
    }

    private fun initRideTagInfoView(passengerNumber: Int, personalEquipmentNumber: Int) {
        mRidePropositionTagInfoView = BookingInfoTagsView(container.context, container.findViewById(R.id.block_fixed_line_proposition_tag_info), proposition = mProposition, passengerNumber = passengerNumber, personalEquipmentNumber = personalEquipmentNumber)
    }

    private fun initSeeMoreButton() {
        // Showing the button also reveals the mode block container.
        container.findViewById<ConstraintLayout>(R.id.tv_fixed_line_proposition_mode_block)
                .show()

        container.findViewById<PUIButtonSecondary>(R.id.btn_fixed_line_proposition_see_more)
                .show()

        container.findViewById<PUIButtonSecondary>(R.id.btn_fixed_line_proposition_see_more).text = container.context.getString(R.string.ACTION_SEE)

        manageOnClickSeeMoreButton()
    }

    private fun manageOnClickSeeMoreButton() {
        // setOnClickListener replaces any earlier listener, so repeated selections keep a single
        // click action.
        container.findViewById<PUIButtonSecondary>(R.id.btn_fixed_line_proposition_see_more)
                .setOnClickListener {
                    trackClick()
                    listener.propositionItemSeeMore(mProposition as PFixedLineProposition)
                }
    }

    private fun showSeeMoreButton() {
        container.findViewById<PUIButtonSecondary>(R.id.btn_fixed_line_proposition_see_more)
                .show()

        initSeeMoreButton()
    }

    private fun hideSeeMoreButton() {
        container.findViewById<PUIButtonSecondary>(R.id.btn_fixed_line_proposition_see_more)
                .remove()
    }

    private fun trackClick() {
        // The click is logged under the PROPOSITIONS screen with the SEE_MORE string as its name.
        // Nothing is logged when analyticsManager is null.
        val screenName = container.context.getString(R.string.SEE_MORE)
        Ralbetia.analyticsManager?.trackClic(PVXAnalyticsManager.Screen.PROPOSITIONS.rawValue(), screenName)
    }
}
