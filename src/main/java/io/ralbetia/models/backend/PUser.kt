/*
 * Reads the user: id is required, a missing phone number stays null and the phone counts as
 * unvalidated.
 */
package io.ralbetia.models.backend

import org.json.JSONObject

/**
 * The signed-in user.
 */
open class PUser(json: JSONObject) {
    val id: Int = json.getInt("id")
    var phoneNumber: String? = json.stringOrNull("phone_number")
    var isPhoneValidated: Boolean = json.optBoolean("phone_validated", false)
}
