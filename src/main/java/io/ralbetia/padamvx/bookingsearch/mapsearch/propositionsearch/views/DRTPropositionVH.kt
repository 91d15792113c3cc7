/*
 * Binds one on-demand ride proposition row in the propositions list, filling its tag, pickup,
 * dropoff and discount blocks from the proposition stored by the base holder. bindView runs the
 * base binding first, so mProposition holds the new proposition before any init step reads it, and
 * it finishes with the book button removed. Selecting the row shows the button, labels it Select
 * or Book according to isSelectMode, and wires its click to analytics tracking followed by
 * listener.propositionItemValidated. Every cast to PDRTProposition requires that this holder is
 * only bound with that proposition type.
 */
package io.ralbetia.padamvx.bookingsearch.mapsearch.propositionsearch.views

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import io.ralbetia.core.Ralbetia
import io.ralbetia.models.backend.PDRTProposition
import io.ralbetia.models.backend.PReduction
import io.ralbetia.models.backend.PReductionInfo
import io.ralbetia.models.backend.interfaces.PRideProposition
import io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton.PUIButtonSecondary
import io.ralbetia.ralbetia_android_design_system_module.puiutils.PUIKitToolbox
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.managers.PVXAnalyticsManager
import io.ralbetia.padamvx.rideinfo.bottomridedetails.views.tagviews.BookingInfoTagsView
import io.ralbetia.padamvx.utils.views.bookinginfo.PlaceView
import io.ralbetia.utils.hide
import io.ralbetia.utils.remove
import io.ralbetia.utils.show
import io.ralbetia.utils.stringFiat
import io.ralbetia.utils.stringPercentage

class DRTPropositionVH(
    private val container: View,
    private val listener: RidePropositionItemDelegate,
    private val isSelectMode: Boolean
) : RidePropositionVH(container, listener) {

    /**
     * Reassigned on each bindView with a newly built tag view and not read elsewhere in this
     * class.
     */
    private var mBookingInfoTagView: BookingInfoTagsView? = null

    override fun setUnselected() {
        super.setUnselected()
        hideBookButton()
    }

    override fun setSelected() {
        super.setSelected()
        showBookButton()
    }

    override fun bindView(
        proposition: PRideProposition,
        passengerNumber: Int,
        personalEquipmentNumber: Int
    ) {
        super.bindView(proposition, passengerNumber, personalEquipmentNumber)

        initPropositionTagInfoView(passengerNumber, personalEquipmentNumber)
        initPickupPlaceView()
        initDropoffPlaceView()
        initDiscountInfoViewIfNeeded()
        // Each bind starts without the book button, so a holder reused after being selected does
        // not keep the button from its previous proposition.
        hideBookButton()
    }

    private fun initPropositionTagInfoView(passengerNumber: Int, personalEquipmentNumber: Int) {
        mBookingInfoTagView =
                BookingInfoTagsView(container.context, container.findViewById(R.id.block_proposition_tag_info), proposition = mProposition, passengerNumber = passengerNumber, personalEquipmentNumber = personalEquipmentNumber)
    }

    private fun initPickupPlaceView() {
        PlaceView(
            container.context,
            container.findViewById(R.id.block_pickup_place),
            mProposition.pickupNode.name,
            mProposition.pickupDateTime
        )
    }

    private fun initDropoffPlaceView() {
        PlaceView(
            container.context,
            container.findViewById(R.id.block_dropoff_place),
            mProposition.dropoffNode.name,
            mProposition.dropoffDateTime
        )
    }

    private fun initDiscountInfoViewIfNeeded() {
        // A positive discountPercent shows the discount block and reads the first entry of
        // reductionsInfo, so such a proposition must carry at least one reduction. A value of 0.0
        // or below hides the block instead.
        if ((mProposition as PDRTProposition).discountPercent > 0.0) {
            showDiscountInfoView()
            initDiscountInfoText((mProposition as PDRTProposition).reductionsInfo[0])
        } else {
            hideDiscountInfoView()
        }
    }

    private fun showDiscountInfoView() {
        container.findViewById<LinearLayoutCompat>(R.id.block_ride_proposition_discount)
            .show()

        container.findViewById<ConstraintLayout>(R.id.content_discount)
            .show()
    }

    private fun hideDiscountInfoView() {
        container.findViewById<LinearLayoutCompat>(R.id.block_ride_proposition_discount)
            .hide()

        // The outer block is hidden while the inner content is removed, mirroring the two show
        // calls in showDiscountInfoView.
        container.findViewById<ConstraintLayout>(R.id.content_discount)
            .remove()
    }

    private fun initDiscountInfoText(reductionToShow: PReductionInfo) {

        // The text color is picked to contrast with the app's primary color, and it is applied
        // whatever the reduction type turns out to be.
        val contrastColor =
            PUIKitToolbox.determineContrastedColor(ContextCompat.getColor(container.context, R.color.colorPrimary))

        // Only PERCENTAGE and SUBSTRACTION write the label, and both fill the same
        // LABEL_DISCOUNT_RIDE format from discountPercent. For example, 15.0 goes through
        // stringPercentage for PERCENTAGE and through stringFiat with the euro sign for
        // SUBSTRACTION. Any other type leaves the text unchanged.
        when (reductionToShow.reductionType) {
            PReduction.ReductionType.PERCENTAGE -> {
                container.findViewById<TextView>(R.id.tv_ride_proposition_discount).text = String.format(
                    container.context.getString(R.string.LABEL_DISCOUNT_RIDE),
                    (mProposition as PDRTProposition).discountPercent.stringPercentage()
                )
            }
            PReduction.ReductionType.SUBSTRACTION -> {
                container.findViewById<TextView>(R.id.tv_ride_proposition_discount).text = String.format(
                    container.context.getString(R.string.LABEL_DISCOUNT_RIDE),
                    (mProposition as PDRTProposition).discountPercent.stringFiat("\u20ac")
                )
            }
            else -> {
            }
        }

        container.findViewById<TextView>(R.id.tv_ride_proposition_discount)
            .setTextColor(contrastColor)
    }

    private fun showBookButton() {
        container.findViewById<PUIButtonSecondary>(R.id.btn_ride_proposition_book)
            .show()

        // The button is set up again on every selection, which replaces its text and its click
        // listener each time.
        initBookButton()
    }

    private fun hideBookButton() {
        container.findViewById<PUIButtonSecondary>(R.id.btn_ride_proposition_book)
            .remove()
    }

    private fun initBookButton() {
        container.findViewById<PUIButtonSecondary>(R.id.btn_ride_proposition_book)
            .show()

        // When isSelectMode is true the button reads ACTION_SELECT, otherwise ACTION_BOOK. The
        // click action is the same in both modes.
        container.findViewById<PUIButtonSecondary>(R.id.btn_ride_proposition_book).text =
            if (isSelectMode)
                container.context.getString(R.string.ACTION_SELECT)
            else
                container.context.getString(R.string.ACTION_BOOK)

        manageOnClickBookButton()
    }

    private fun manageOnClickBookButton() {
        val screenName = container.context.getString(R.string.BOOK)

        container.findViewById<PUIButtonSecondary>(R.id.btn_ride_proposition_book)
            .setOnClickListener {
                // Tracking is skipped when no analytics manager is set, but the listener call
                // below still runs.
                Ralbetia.analyticsManager?.trackClic(
                    PVXAnalyticsManager.Screen.PROPOSITIONS.rawValue(),
                    screenName
                )

                listener.propositionItemValidated(mProposition as PDRTProposition)
            }
    }
}
