/*
 * A predicate that matches a proposition whose id equals the updated proposition's id.
 */
package io.ralbetia.padamvx.payment.payride

import io.ralbetia.models.backend.PDRTProposition

class PropositionIdMatcher(
        private val propositionUpdated: PDRTProposition
) : (PDRTProposition) -> Boolean {
    override fun invoke(proposition: PDRTProposition) = proposition.id == propositionUpdated.id
}
