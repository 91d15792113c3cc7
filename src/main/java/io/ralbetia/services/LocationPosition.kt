/*
 * The shape shared by the searched ride ends: an optional position and an optional stop id.
 */
package io.ralbetia.services

import io.ralbetia.models.backend.PPosition

/**
 * A searched end of a ride: a free position, or a stop (locationId set).
 */
interface LocationPosition {
    val position: PPosition?
    val locationId: Int?
}
