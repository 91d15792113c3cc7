/*
 * Validates a free ride as soon as the screen is created, and sets no layout of its own. onCreate
 * reads the shared booking search state in Ralbetia.bookingSearchService and picks the multidate
 * or the single-booking path. Each path shows a loading dialog during its API call and dismisses
 * it in the callbacks. A successful result leads to the rides menu or the current-ride funnel
 * through navigateFromMainPage, and a failed one simply finishes the activity.
 */
package io.ralbetia.padamvx.bookingvalidation

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import io.ralbetia.core.Ralbetia
import io.ralbetia.models.backend.PBooking
import io.ralbetia.models.backend.interfaces.PRideProposition
import io.ralbetia.models.frontend.payment.SimplePaymentParams
import io.ralbetia.padamvx.navigation.navigateFromMainPage
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.padamvx.navigation.nodes.Nodes
import io.ralbetia.utils.Toolbox
import java.util.Date

class FreeRideActivity : ActivityNode(true) {

    override val name: String
        get() = "Activity_FREERIDE"

    companion object {

        /**
         * Keys of the HashMaps exchanged between screens under the "extra-hashmap" intent extra.
         */
        private const val EXTRA_BOOKING = "extra-booking"
        private const val EXTRA_PROPOSITIONS_LIST = "extra-propositions-list"
        private const val EXTRA_BOOKINGS_LIST = "extra-bookings-list"
    }

    /**
     * 1) - Lock the screen orientation to portrait if the API version is NOT 26
     *
     * 2) - Send the booking validation to the API, through the multidate validation when the search is a successful multidate one
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initScreenOrientation()

        // Sent once, when the screen is created, not again on each resume.
        if(Ralbetia.bookingSearchService.search.isSucessfulMultidate ) {

            validateFreeRideMultiDate()
        } else {

            validateFreeRide()
        }
    }

    /**
     * Validate a ride in case of multidate
     */
    private fun validateFreeRideMultiDate() {

        val loadingDialog: AlertDialog = Toolbox.showLoadingDialog(this)
        Ralbetia.api.validateBookings(
                Ralbetia.bookingSearchService.search.propositionsWithData,
                Ralbetia.bookingSearchService.search.requestedPersonalEquipment,
                { bookingsStatusList, _ ->
                    loadingDialog.dismiss()
                    // Any true value counts: for example, {d1=false, d2=true} goes to the rides
                    // menu, while all-false or empty results just close the screen.
                    if (isABookingValidated(bookingsStatusList)) {
                        goToMenuRides(bookingsStatusList)
                    } else {
                        finish()
                    }
                }
        )
    }

    /**
     * Validate the booking
     */
    @Suppress("UNCHECKED_CAST")
    private fun validateFreeRide() {
        // Precondition: the launching intent must carry a HashMap under "extra-hashmap", or the
        // hard cast throws.
        val dataFromIntent: HashMap<String, Any> = intent.getSerializableExtra("extra-hashmap") as HashMap<String, Any>
        // Requires at least one successful search response with non-null bookingInfo. Only the
        // first one is used, and the !! throws otherwise.
        val bookingId: Int = Ralbetia.bookingSearchService.search.onlySuccessfulResponses[0].bookingInfo!!.id
        val propositions = dataFromIntent[EXTRA_PROPOSITIONS_LIST] as List<PRideProposition>
        // Only the first proposition is validated, and first() throws if the list is empty.
        val propositionId = propositions.first().id
        val loadingDialog = Toolbox.showLoadingDialog(this)
        Ralbetia.api.validateBooking(bookingId,
                propositionId, Ralbetia.bookingSearchService.search.requestedPersonalEquipment,
                SimplePaymentParams.free, null, null,
                { validatedBooking, _ ->
                    loadingDialog.dismiss()
                    goToCurrentRideFunnel(validatedBooking)
                },
                { _, _ ->
                    loadingDialog.dismiss()
                    // On failure nothing is shown or navigated to, so the user just returns to the
                    // previous screen.
                    finish()
                })
    }

    internal fun goToCurrentRideFunnel(validatedBooking: PBooking) {
        val bundle = HashMap<String, Any>()
        // The booking travels as its JSON text rather than as the object.
        bundle[EXTRA_BOOKING] = validatedBooking.json.toString()

        navigateFromMainPage(bundle, Nodes.currentrideFunnel)
    }

    internal fun isABookingValidated(bookingsStatusList: HashMap<Date, Boolean>): Boolean {
        return bookingsStatusList.values.contains(true)
    }

    internal fun goToMenuRides(bookingsStatusList: HashMap<Date, Boolean>) {
        val bundle = HashMap<String, Any>()
        // The whole date-to-status map is passed on, failed dates included.
        bundle[EXTRA_BOOKINGS_LIST] = bookingsStatusList

        navigateFromMainPage(bundle, Nodes.menuRides)
    }

    /**
     * Lock the orientation of the activity to portrait if the API version is not 26
     */
    private fun initScreenOrientation() {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            @Suppress("SourceLockedOrientationActivity")
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

}
