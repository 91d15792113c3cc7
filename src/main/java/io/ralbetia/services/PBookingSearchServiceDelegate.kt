/*
 * An internal listener that is told each new state of PBookingSearchService.
 */
package io.ralbetia.services

internal interface PBookingSearchServiceDelegate {
    fun didUpdate(state: PBookingSearchService.State)
}
