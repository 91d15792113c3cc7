/*
 * Reads a fixed-line journey from backend JSON as ordered sections and answers the ride
 * proposition contract from its ends: pickup from the first section, drop-off from the last.
 * firstLine and firstMode skip leading walks by looking for the first section that has a line.
 */
package io.ralbetia.models.backend

import io.ralbetia.models.backend.interfaces.PRideProposition
import org.json.JSONObject
import java.util.Date

/**
 * A journey on fixed lines, made of at least one section.
 */
class PFixedLineProposition(json: JSONObject) : PRideProposition {
    override val id: Int = json.getInt("id")
    val sections: List<PFixedLineSection> = json.objectList("sections").map { PFixedLineSection(it) }

    /**
     * The first line ridden; null for a walk-only journey.
     */
    val firstLine: PFixedLine?
        get() = sections.firstOrNull { it.line != null }?.line

    /**
     * The mode of the first section with a line, else of the first section.
     */
    val firstMode: PFixedLineSection.PFixedLineMode
        get() = (sections.firstOrNull { it.line != null } ?: sections.first()).mode

    /**
     * An empty sections list makes these four getters and firstMode throw NoSuchElementException.
     */
    override val pickupNode: PNode
        get() = sections.first().departureNode
    override val dropoffNode: PNode
        get() = sections.last().arrivalNode
    override val pickupDateTime: Date
        get() = sections.first().departureDateTime
    override val dropoffDateTime: Date
        get() = sections.last().arrivalDateTime
}
