/*
 * Applies one refreshed proposition to the activity by replacing the proposition with the same id
 * and copying passenger counts onto applied reductions with matching reduction ids. Once every
 * proposition has an entry in the shared results map, it rebuilds the multi-date or mono-date view
 * and closes the loading dialog.
 */
package io.ralbetia.padamvx.payment.payride

import androidx.appcompat.app.AlertDialog
import io.ralbetia.core.Ralbetia
import io.ralbetia.models.backend.PDRTProposition
import io.ralbetia.models.backend.PRidePropositionReduction
import io.ralbetia.utils.findFirstElementMatching
import io.ralbetia.utils.replaceItem

class PropositionUpdatedCallback(
        private val results: HashMap<PDRTProposition, Boolean>,
        private val proposition: PDRTProposition,
        private val activity: PayRideActivity,
        private val propositions: List<PDRTProposition>,
        private val loading: AlertDialog
) : (PDRTProposition, ArrayList<PRidePropositionReduction>) -> Unit {
    override fun invoke(propositionUpdated: PDRTProposition, reductions: ArrayList<PRidePropositionReduction>) {
        results[proposition] = true
        activity.propositions.replaceItem(propositionUpdated, PropositionIdMatcher(propositionUpdated))
        // Reductions that have no matching applied reduction are skipped.
        reductions.forEach { reduction ->
            activity.reductionsApplied.findFirstElementMatching(PassengerReductionMatcher(reduction))?.let { reductionApplied ->
                reductionApplied.passengersNumber = reduction.passengerNumber
            }
        }
        if (results.size == propositions.size) {
            if (Ralbetia.bookingSearchService.search.isSucessfulMultidate) {
                activity.initMultiDateView()
            } else {
                // Only the reductions from the last response to complete reach the mono-date view.
                activity.initMonoDateView(activity.propositions, activity.customerWallet, reductions)
            }
            loading.dismiss()
        }
    }
}
