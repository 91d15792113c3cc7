/*
 * Records one proposition's promo-code answer in the results map and update list shared with
 * sibling callbacks, and calls the activity once every proposition has an entry.
 */
package io.ralbetia.padamvx.payment.payride

import androidx.appcompat.app.AlertDialog
import io.ralbetia.models.backend.PDRTProposition

class PromoCodeUsageCallback(
        private val propositionsToUpdate: ArrayList<PDRTProposition>,
        private val results: HashMap<Int, Boolean>,
        private val drtProposition: PDRTProposition,
        private val activity: PayRideActivity,
        private val promoCode: String,
        private val loading: AlertDialog)
    : (Float, Int, String) -> Unit {
    override fun invoke(price: Float, remainingUsage: Int, message: String) {
        // A proposition is accepted only while its remaining uses exceed the propositions already
        // accepted. For example, a remainingUsage of 2 accepts the first two answers and rejects
        // the third.
        if (remainingUsage > propositionsToUpdate.size) {
            results[drtProposition.id] = true
            propositionsToUpdate.add(drtProposition)
        } else {
            results[drtProposition.id] = false
        }
        if (results.size == activity.propositions.size) {
            activity.checkPromoCodeResult(results, propositionsToUpdate, promoCode, loading)
        }
    }
}
