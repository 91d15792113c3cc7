/*
 * Callbacks from the proposition rows to the screen that lists them; RidePropositionAdapter hands
 * one instance to every holder it creates.
 */
package io.ralbetia.padamvx.bookingsearch.mapsearch.propositionsearch.views

import io.ralbetia.models.backend.PDRTProposition
import io.ralbetia.models.backend.PFixedLineProposition

/**
 * Hears the proposition rows: a row tapped, a DRT proposition booked, a fixed line to see.
 */
interface RidePropositionItemDelegate {
    fun propositionItemSelected(item: RidePropositionVH)
    fun propositionItemValidated(proposition: PDRTProposition)
    fun propositionItemSeeMore(proposition: PFixedLineProposition)
}
