package io.ralbetia.models.backend

import org.json.JSONObject

/**
 * A validated booking; the app passes its JSON on to the current-ride screens.
 */
class PBooking(val json: JSONObject)
