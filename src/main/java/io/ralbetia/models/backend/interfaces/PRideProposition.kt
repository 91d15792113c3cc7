/*
 * Both proposition kinds expose their ends through this interface: an id, the pickup and drop-off
 * stops, and the time at each.
 */
package io.ralbetia.models.backend.interfaces

import io.ralbetia.models.backend.PNode
import java.io.Serializable
import java.util.Date

/**
 * A way to make the searched ride: an on-demand proposition or a fixed-line journey. Serializable
 * because proposition lists travel in intent extras.
 */
interface PRideProposition : Serializable {
    val id: Int
    val pickupNode: PNode
    val dropoffNode: PNode
    val pickupDateTime: Date
    val dropoffDateTime: Date
}
