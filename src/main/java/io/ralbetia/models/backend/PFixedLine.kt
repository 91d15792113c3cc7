/*
 * Reads a line's code and badge colours. All three keys are required, and a missing one throws
 * JSONException.
 */
package io.ralbetia.models.backend

import org.json.JSONObject
import java.io.Serializable

/**
 * A bus, tram or train line, with its badge colours as "#RRGGBB".
 */
class PFixedLine(json: JSONObject) : Serializable {
    val code: String = json.getString("code")
    val hexColor: String = json.getString("hex_color")
    val hexTextColor: String = json.getString("hex_text_color")
}
