/*
 * Keeps only the request's id from its JSON, which must contain it.
 */
package io.ralbetia.models.backend

import org.json.JSONObject
import java.io.Serializable

/**
 * The booking request the backend opened for one searched date; its proposed_datetimes are read
 * by RidesMultinodeResponseHandler.
 */
class PRequestInfo(json: JSONObject) : Serializable {
    val id: Int = json.getInt("id")
}
