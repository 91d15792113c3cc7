/*
 * Told the territory name and its full parameters each time the parameters are replaced.
 */
package io.ralbetia.interfaces

import io.ralbetia.models.backend.parameters.PTerritoryParameters

interface TerritoryListenerDelegate {
    fun onTerritoryChange(territoryName: String, currentTerritoryParameters: PTerritoryParameters)
}
