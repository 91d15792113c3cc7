/*
 * Callbacks a promo code view uses to report taps, ask for a code to be checked against
 * propositions, and remove a code.
 */
package io.ralbetia.padamvx.payment.payride.promocode

import io.ralbetia.models.backend.PDRTProposition
import io.ralbetia.models.backend.PRequestInfo

import java.util.HashMap

interface PromoCodeViewDelegate {
    fun onPromoCodeClicked()
    fun checkPromoCodes(propositionsInfos: HashMap<PRequestInfo, PDRTProposition>, promoCode: String)
    fun deletePromoCode(totalPrice: Float)
}
