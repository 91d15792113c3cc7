/*
 * A searched place with an address and coordinates, usable wherever a LocationPosition is asked
 * for.
 */
package io.ralbetia.models.backend

import io.ralbetia.services.LocationPosition
import java.io.Serializable

/**
 * A searched place: either a typed address, or a point when address stays empty.
 */
class PPosition() : LocationPosition, Serializable {
    var address: String = ""
    var latitude: Double = 0.0
    var longitude: Double = 0.0

    constructor(latitude: Double, longitude: Double) : this() {
        this.latitude = latitude
        this.longitude = longitude
    }

    /**
     * Returns the object itself, so changes made through position change this place.
     */
    override val position: PPosition?
        get() = this

    /**
     * A free position is no stop of the network.
     */
    override val locationId: Int?
        get() = null
}
