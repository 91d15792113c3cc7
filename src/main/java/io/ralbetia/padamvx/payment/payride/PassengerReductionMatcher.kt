/*
 * A predicate that matches an applied reduction to a proposition reduction by comparing their
 * reduction ids.
 */
package io.ralbetia.padamvx.payment.payride

import io.ralbetia.models.backend.PReductionInfo
import io.ralbetia.models.backend.PRidePropositionReduction

class PassengerReductionMatcher(
        private val reduction: PRidePropositionReduction
) : (PReductionInfo) -> Boolean {
    override fun invoke(reductionApplied: PReductionInfo) = reduction.reduction.id == reductionApplied.reductionId
}
