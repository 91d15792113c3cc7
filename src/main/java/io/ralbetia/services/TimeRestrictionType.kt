/*
 * Tells a search how its requested time should be read.
 */
package io.ralbetia.services

/**
 * Whether the searched time is the time to leave or the time to arrive.
 */
enum class TimeRestrictionType {
    DEPARTURE,
    ARRIVAL
}
