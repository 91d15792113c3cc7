/*
 * Keeps one process-wide copy of the territory parameters and notifies listeners when it is
 * replaced. setParameters is the only writer. The read-only properties below derive from
 * currentTerritoryParams on every read, so they reflect the latest call without caching. Before
 * the first call they read a default PTerritoryParameters.
 */
package io.ralbetia.managers.parameters

import io.ralbetia.interfaces.TerritoryListenerDelegate
import io.ralbetia.models.backend.PPersonalEquipmentCategory
import io.ralbetia.models.backend.parameters.PServerParameters
import io.ralbetia.models.backend.parameters.PTerritoryParameters
import org.json.JSONObject

/**
 * The parameters of the current territory, as the backend's "parameters" request gives them.
 * Until they are set, every feature is off.
 */
object ParametersManager {

    /**
     * Holds each listener at most once, because addTerritoryListener refuses duplicates.
     */
    private val territoryListeners = ArrayList<TerritoryListenerDelegate>()

    /**
     * Replaced as a whole by setParameters and never changed in place here, so holders of an old
     * reference keep the old values.
     */
    var currentTerritoryParams: PTerritoryParameters = PTerritoryParameters()
        private set

    /**
     * Replaces the current parameters with those read from json, then tells every territory
     * listener.
     */
    fun setParameters(json: JSONObject) {
        currentTerritoryParams = PTerritoryParameters(json)
        // Iterates over a copy, so a listener may add or remove listeners during its callback
        // without a ConcurrentModificationException.
        territoryListeners.toList().forEach { it.onTerritoryChange(currentTerritoryParams.name, currentTerritoryParams) }
    }

    fun addTerritoryListener(listener: TerritoryListenerDelegate) {
        if (!territoryListeners.contains(listener)) territoryListeners.add(listener)
    }

    fun removeTerritoryListener(listener: TerritoryListenerDelegate) {
        territoryListeners.remove(listener)
    }

    /**
     * The same objects on every read, so ids and seat sizes written onto them stay.
     */
    val personalEquipmentsCategories: List<PPersonalEquipmentCategory>?
        get() = currentTerritoryParams.personalEquipmentCategories

    val currency: String
        get() = currentTerritoryParams.currency

    val currentTerritoryPromoCodeParam: PTerritoryParameters.PromoCode
        get() = currentTerritoryParams.paymentFeatures.promoCode

    val currentTerritoryCreditCardParam: PTerritoryParameters.CreditCard
        get() = currentTerritoryParams.paymentFeatures.creditCard

    val currentTerritoryCreditParam: PServerParameters.Feature
        get() = currentTerritoryParams.paymentFeatures.credit

    val currentTerritoryOnBoardParam: PServerParameters.Feature
        get() = currentTerritoryParams.paymentFeatures.onBoard

    /**
     * True when paying on board is the only way to pay: neither credits nor cards are on.
     */
    val isOnlyOnboardPaymentEnabled: Boolean
        get() = currentTerritoryOnBoardParam.isEnable && !currentTerritoryCreditParam.isEnable && !currentTerritoryCreditCardParam.isEnable

    fun isTicketingEnabled(): Boolean = currentTerritoryParams.ticketing.isEnable

    fun isFixedLinesEnabled(): Boolean = currentTerritoryParams.fixedLines.isEnable
}
