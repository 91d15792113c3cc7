/*
 * Writes the price fields of an existing PDRTProposition from a price response and attaches a
 * promo code when the response contains one. It also builds the list of price breakdown
 * reductions. The same proposition object, now updated, is handed to the success callback together
 * with that list.
 */
package io.ralbetia.api

import io.ralbetia.models.backend.PDRTProposition
import io.ralbetia.models.backend.PPromoCode
import io.ralbetia.models.backend.PRidePropositionReduction
import org.json.JSONObject

internal class PropositionPriceSuccessHandler(
        private val proposition: PDRTProposition,
        private val success: (proposition: PDRTProposition, ridePropositionReductions: ArrayList<PRidePropositionReduction>) -> Unit
) : (JSONObject) -> Unit {

    override fun invoke(jsonResponse: JSONObject) {
        proposition.initialPrice = jsonResponse.getDouble("initial_price")
        proposition.unitInitialPrice = jsonResponse.getDouble("initial_unit_price")
        proposition.price = jsonResponse.getDouble("price")
        proposition.promoCodeDiscountPrice = jsonResponse.getDouble("promo_code_discount_price")

        // optJSONObject returns null when promo_code is absent or not an object. In that case any
        // promo code already on the proposition stays as it was.
        val promoCodeResponse = jsonResponse.optJSONObject("promo_code")
        if (promoCodeResponse != null) {
            proposition.promoCode = PPromoCode(promoCodeResponse)
        }

        // Unlike promo_code, price_breakdown is required: getJSONArray throws if it is missing.
        // That happens before success is called, and after the price fields above were already
        // written.
        val priceBreakdownResponse = jsonResponse.getJSONArray("price_breakdown")
        val ridePropositionReductions = arrayListOf<PRidePropositionReduction>()
        val length = priceBreakdownResponse.length()

        for (i in 0 until length) {
            val jsonReduction = priceBreakdownResponse.getJSONObject(i)
            ridePropositionReductions.add(PRidePropositionReduction(jsonReduction))
        }

        success(proposition, ridePropositionReductions)
    }

}
