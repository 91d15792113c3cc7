/*
 * Each payment kind turns itself into the JSON the backend receives.
 */
package io.ralbetia.models.frontend.payment

import org.json.JSONObject

/**
 * How a booking or a credit purchase is paid, as sent to the backend under "payment".
 */
interface PaymentParams {
    fun toJSON(): JSONObject
}
