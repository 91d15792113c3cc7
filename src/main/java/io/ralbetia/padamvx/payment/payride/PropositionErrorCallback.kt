/*
 * Marks one proposition as failed in the shared results map. When the map has an entry for each
 * proposition, it shows the error in a dialog and closes the loading dialog.
 */
package io.ralbetia.padamvx.payment.payride

import androidx.appcompat.app.AlertDialog
import io.ralbetia.models.backend.PDRTProposition
import io.ralbetia.padamvx.R
import io.ralbetia.utils.Toolbox

class PropositionErrorCallback(
        private val results: HashMap<PDRTProposition, Boolean>,
        private val proposition: PDRTProposition,
        private val propositions: List<PDRTProposition>,
        private val activity: PayRideActivity,
        private val loading: AlertDialog
) : (String, Int) -> Unit{
    override fun invoke(error: String, errorCode: Int) {
        results[proposition] = false
        // Only the error from the last response is shown. Earlier errors are recorded but never
        // displayed.
        if (results.size == propositions.size) {
            Toolbox.showErrorDialog(
                    activity,
                    error,
                    positiveButtonText = activity.getString(R.string.ACTION_OK)
            )
            loading.dismiss()
        }
    }
}
