/*
 * A network stop: id -1 when built empty, else read from JSON, where id and name are required and
 * a missing coordinate becomes 0.0.
 */
package io.ralbetia.models.backend

import io.ralbetia.services.LocationPosition
import org.json.JSONObject
import java.io.Serializable

/**
 * A stop of the network.
 */
class PNode() : LocationPosition, Serializable {
    var id: Int = -1
    var name: String = ""
    var latitude: Double = 0.0
    var longitude: Double = 0.0

    constructor(json: JSONObject) : this() {
        id = json.getInt("id")
        name = json.getString("name")
        latitude = json.optDouble("latitude", 0.0)
        longitude = json.optDouble("longitude", 0.0)
    }

    /**
     * A new PPosition on every call, its address set to the stop name, so changing it leaves the
     * node untouched.
     */
    override val position: PPosition?
        get() = PPosition(latitude, longitude).also { it.address = name }

    override val locationId: Int?
        get() = id
}
