/*
 * Reads a territory's settings from one JSON object, each part through optional getters, so a
 * missing part gives -1, an empty string, 0, an empty list or a switched-off feature rather than
 * an error. The default argument builds the all-default instance, whose id of -1 the search screen
 * takes as no parameters yet. The nested classes read the payment part the same way, each handed
 * an object that may be null.
 */
package io.ralbetia.models.backend.parameters

import io.ralbetia.models.backend.PPassengerProfile
import io.ralbetia.models.backend.PPersonalEquipmentCategory
import io.ralbetia.models.backend.objectList
import io.ralbetia.models.backend.stringOrNull
import org.json.JSONObject

/**
 * The settings of one territory. Every part is optional: an absent part leaves its features off.
 */
class PTerritoryParameters(json: JSONObject = JSONObject()) {
    val id: Int = json.optInt("id", -1)
    val name: String = json.stringOrNull("name") ?: ""
    val currency: String = json.stringOrNull("currency") ?: ""
    val paymentFeatures: PaymentFeatures = PaymentFeatures(json.optJSONObject("payment_features"))
    val ticketing: PServerParameters.Feature = PServerParameters.Feature(json.optJSONObject("ticketing"))
    val fixedLines: PServerParameters.Feature = PServerParameters.Feature(json.optJSONObject("fixed_lines"))
    /**
     * Each profile needs passenger_type, age_min and age_max, or its constructor throws.
     */
    val passengerProfiles: List<PPassengerProfile> = json.objectList("passenger_profiles").map { PPassengerProfile(it) }

    /**
     * The most seats one search may ask for: standard seats (every profile but ACCESS), and
     * wheelchair (ACCESS) seats.
     */
    val maxStandardSeats: Int = json.optInt("max_standard_seats", 0)
    /**
     * Both seat maxima read 0 when their key is missing.
     */
    val maxAccessSeats: Int = json.optInt("max_access_seats", 0)

    /**
     * The categories are keyed by their category name, which also names their seat limit key.
     */
    val personalEquipmentCategories: List<PPersonalEquipmentCategory> =
        json.optJSONObject("personal_equipment_categories")?.let { categories ->
            categories.keys().asSequence().map { PPersonalEquipmentCategory(it, categories.getJSONObject(it)) }.toList()
        } ?: ArrayList()

    class PaymentFeatures(json: JSONObject?) {
        // Every part takes json?.optJSONObject, so a missing payment_features object leaves all
        // five parts off.
        val creditCard: CreditCard = CreditCard(json?.optJSONObject("credit_card"))
        val credit: PServerParameters.Feature = PServerParameters.Feature(json?.optJSONObject("credit"))
        val promoCode: PromoCode = PromoCode(json?.optJSONObject("promo_code"))
        val onBoard: PServerParameters.Feature = PServerParameters.Feature(json?.optJSONObject("on_board"))
        val referral: Referral = Referral(json?.optJSONObject("referral"))
    }

    /**
     * isEnable comes from the enabled key of the same credit_card object that holds provider_data.
     */
    class CreditCard(json: JSONObject?) : PServerParameters.Feature(json) {
        val providerData: ProviderData = ProviderData(json?.optJSONObject("provider_data"))

        /**
         * The card payment service: IN_APP ones take the card in the app, EXTERNAL ones on their
         * own page.
         */
        class ProviderData(json: JSONObject?) {
            val name: String = json?.stringOrNull("name") ?: ""
            val publicKey: String = json?.stringOrNull("public_key") ?: ""
            // Unlike name and public key, a missing client id stays null rather than empty.
            val clientID: String? = json?.stringOrNull("client_id")
            // A missing type means IN_APP; a type that names no constant makes valueOf throw
            // IllegalArgumentException.
            val type: Type = json?.stringOrNull("type")?.let { Type.valueOf(it) } ?: Type.IN_APP

            enum class Type {
                IN_APP,
                EXTERNAL
            }
        }
    }

    /**
     * Reads enabled itself instead of extending Feature, so callers use the isEnable() function
     * rather than a property.
     */
    class PromoCode(json: JSONObject?) {
        private val enabled: Boolean = json?.optBoolean("enabled", false) ?: false

        fun isEnable(): Boolean = enabled
    }

    /**
     * sponsorBalance is the credit amount a sponsorship earns.
     */
    class Referral(json: JSONObject?) : PServerParameters.Feature(json) {
        /**
         * A missing referral object or sponsor_balance key gives 0.0.
         */
        val sponsorBalance: Double = json?.optDouble("sponsor_balance", 0.0) ?: 0.0
    }
}
