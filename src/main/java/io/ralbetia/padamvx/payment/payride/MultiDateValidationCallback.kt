/*
 * Handles the result of validating bookings across several dates by closing the loading dialog,
 * then either opening the rides menu or showing an error dialog.
 */
package io.ralbetia.padamvx.payment.payride

import androidx.appcompat.app.AlertDialog
import io.ralbetia.ralbetia_android_design_system_module.puiutils.PUIKitToolbox
import io.ralbetia.padamvx.R
import io.ralbetia.utils.Toolbox
import java.util.Date
import java.util.HashMap

class MultiDateValidationCallback(
        private val loading: AlertDialog,
        private val activity: PayRideActivity
) : (HashMap<Date, Boolean>, String?) -> Unit {

    override fun invoke(bookingsDate: HashMap<Date, Boolean>, message: String?) {
        loading.dismiss()
        // Each date maps to whether its booking was validated. The rides menu opens whenever
        // isABookingValidated accepts the map, even if some dates are false, but the success
        // dialog needs every value to be true.
        if (activity.isABookingValidated(bookingsDate)) {
            if (!bookingsDate.containsValue(false)) {
                PUIKitToolbox.showSuccessTempDialog(
                        activity,
                        activity.getString(R.string.FLOW_HELPER_BOOKING_SUCCESS)
                )
            }
            activity.goToMenuRides(bookingsDate)
        } else {
            // A null message falls back to the generic no-rides text.
            val msg = message
                    ?: activity.getString(R.string.FLOW_HELPER_MD_NO_RIDES)
            Toolbox.showErrorDialog(
                    activity,
                    msg,
                    positiveButtonText = activity.getString(R.string.ACTION_OK)
            )
        }
    }
}
