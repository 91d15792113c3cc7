/*
 * Reads one saved card from the backend's JSON. id, number and expiration are required and throw
 * JSONException if absent, while name and the default flag fall back to empty and false.
 */
package io.ralbetia.models.backend

import org.json.JSONObject
import java.io.Serializable

/**
 * A saved payment card; number is masked by the backend, e.g. "**** **** **** 4242".
 */
class PCreditCard(json: JSONObject) : Serializable {
    val id: Int = json.getInt("id")
    val name: String = json.stringOrNull("name") ?: ""
    val number: String = json.getString("number")
    val expiration: String = json.getString("expiration")
    val isDefault: Boolean = json.optBoolean("is_default", false)
}
