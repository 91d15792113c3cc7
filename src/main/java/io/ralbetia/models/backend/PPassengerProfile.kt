/*
 * A passenger profile from the territory settings plus the seat count a search asks for.
 * requestedSeat is never read from JSON and stays 0 until the search sets it, and copyObject lets
 * a search hold its own copies.
 */
package io.ralbetia.models.backend

import org.json.JSONObject

/**
 * A kind of passenger the territory offers seats for, with the seats asked in the current search.
 */
class PPassengerProfile() {
    var passengerType: PassengerType = PassengerType.PASSENGER
    var requestedSeat: Int = 0
    var enabled: Boolean = true
    var ageMin: Int = 0
    var ageMax: Int = 0
    var isDefault: Boolean = false

    /**
     * value is the wire name, and names the "LABEL_<value>" string of the types without a label of
     * their own.
     */
    enum class PassengerType(val value: String) {
        ACCESS("ACCESS"),
        PASSENGER("PASSENGER"),
        CHILD("CHILD"),
        SENIOR("SENIOR");

        companion object {
            /**
             * Throws NoSuchElementException for a wire name that is not one of the four.
             */
            fun fromValue(value: String): PassengerType = values().first { it.value == value }
        }
    }

    constructor(json: JSONObject) : this() {
        // passenger_type, age_min and age_max are required; enabled defaults to true and
        // is_default to false.
        passengerType = PassengerType.fromValue(json.getString("passenger_type"))
        enabled = json.optBoolean("enabled", true)
        ageMin = json.getInt("age_min")
        ageMax = json.getInt("age_max")
        isDefault = json.optBoolean("is_default", false)
    }

    fun copyObject(): PPassengerProfile {
        return PPassengerProfile().also {
            it.passengerType = passengerType
            it.requestedSeat = requestedSeat
            it.enabled = enabled
            it.ageMin = ageMin
            it.ageMax = ageMax
            it.isDefault = isDefault
        }
    }
}
