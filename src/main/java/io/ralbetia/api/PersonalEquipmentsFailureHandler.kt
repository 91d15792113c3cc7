/*
 * Reports a request failure in the same map shape the equipment success path produces: a single
 * entry whose value is a PRestError carrying the message and code.
 */
package io.ralbetia.api

import io.ralbetia.models.backend.PPersonalEquipment
import io.ralbetia.models.backend.PRestError
import org.json.JSONObject

internal class PersonalEquipmentsFailureHandler(
        private val ready: (personalEquipments: HashMap<PPersonalEquipment, PRestError?>) -> Unit
) : (String, Int, JSONObject?) -> Unit {

    override fun invoke(error: String, code: Int, jsonObject: JSONObject?) {
        val resultMap = hashMapOf<PPersonalEquipment, PRestError?>()

        val restError = PRestError().apply {
            message = error
            this.code = code
        }
        // The key is a new default PPersonalEquipment, not one taken from a response, so the
        // failure is carried entirely by the value.
        resultMap[PPersonalEquipment()] = restError

        ready(resultMap)
    }

}
