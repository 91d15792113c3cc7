/*
 * Parses one leg of a journey. Every key but line must be present, or the JSON getters throw,
 * while an absent or non-object line leaves it null, which marks a walk.
 */
package io.ralbetia.models.backend

import org.json.JSONObject
import java.io.Serializable
import java.util.Date

/**
 * One leg of a fixed-line journey: a walk (no line) or a ride on one line.
 */
class PFixedLineSection(json: JSONObject) : Serializable {
    /**
     * Any mode string is accepted; nothing checks it against a known set.
     */
    val mode: PFixedLineMode = PFixedLineMode(json.getString("mode"))
    val line: PFixedLine? = json.optJSONObject("line")?.let { PFixedLine(it) }
    val departureNode: PNode = PNode(json.getJSONObject("departure_node"))
    val arrivalNode: PNode = PNode(json.getJSONObject("arrival_node"))
    val departureDateTime: Date = parseApiDate(json.getString("departure_datetime"))
    val arrivalDateTime: Date = parseApiDate(json.getString("arrival_datetime"))

    /**
     * The means of transport, e.g. walk or bus; title is the name the backend gives it.
     */
    class PFixedLineMode(val title: String) : Serializable
}
