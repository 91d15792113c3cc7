/*
 * Marks one proposition's promo-code check as failed in the shared results map, keyed by
 * proposition id. Once every proposition has an entry, it hands the results and this error code to
 * the activity.
 */
package io.ralbetia.padamvx.payment.payride

import androidx.appcompat.app.AlertDialog
import io.ralbetia.models.backend.PDRTProposition

class PromoCodeErrorCallback(
        private val results: HashMap<Int, Boolean>,
        private val drtProposition: PDRTProposition,
        private val activity: PayRideActivity,
        private val propositionsToUpdate: ArrayList<PDRTProposition>,
        private val promoCode: String,
        private val loading: AlertDialog
) : (String, Int) -> Unit {
    override fun invoke(message: String, code: Int) {
        results[drtProposition.id] = false
        if (results.size == activity.propositions.size) {
            activity.checkPromoCodeResult(results, propositionsToUpdate, promoCode, loading, code)
        }
    }
}
