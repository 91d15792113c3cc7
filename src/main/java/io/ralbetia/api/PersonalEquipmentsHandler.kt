/*
 * Parses the equipment list from a response, then asks PAPIManager for each equipment's categories
 * in the given territory. Each callback writes into the shared resultMap, with null for success or
 * a PRestError for failure. ready fires once the map holds one entry per equipment. With no
 * equipment in the response, it fires at once with an empty map.
 */
package io.ralbetia.api

import io.ralbetia.models.backend.PPersonalEquipment
import io.ralbetia.models.backend.PRestError
import org.json.JSONObject

internal class PersonalEquipmentsHandler(
        private val ready: (personalEquipments: HashMap<PPersonalEquipment, PRestError?>) -> Unit,
        private val manager: PAPIManager,
        private val territoryId: Int
) : (JSONObject) -> Unit {

    override fun invoke(jsonObject: JSONObject) {
        val responseArray = jsonObject.getJSONArray("results")

        val pEquipments = arrayListOf<PPersonalEquipment>()
        val length = responseArray.length()

        for (i in 0 until length) {
            val jsonPE = responseArray[i] as JSONObject
            pEquipments.add(PPersonalEquipment(jsonPE))
        }

        val resultMap = hashMapOf<PPersonalEquipment, PRestError?>()
        if (pEquipments.size > 0) {
            for (pEquipment in pEquipments) {
                // Completion order is not assumed: every callback writes to the same map and
                // re-checks the count itself.
                manager.getCategoriesOfPersonalEquipment(territoryId, pEquipment.id, success = { categories ->
                    if (categories != null) {
                        // A null category list leaves the equipment's categories unchanged but
                        // still counts as success below.
                        pEquipment.categories = categories
                    }
                    resultMap[pEquipment] = null
                    if (resultMap.size >= pEquipments.size) {
                        ready(resultMap)
                    }
                }, failure = { error, code ->
                    val restError = PRestError().apply {
                        message = error
                        this.code = code
                    }
                    resultMap[pEquipment] = restError

                    if (resultMap.size >= pEquipments.size) {
                        ready(resultMap)
                    }
                })
            }
        } else {
            ready(resultMap)
        }


    }

}
