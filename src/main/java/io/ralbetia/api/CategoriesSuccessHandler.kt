/*
 * Turns a category response into a list of categories by matching each entry's category_name
 * against the categories already held by ParametersManager. Matched objects get the response's id
 * and seat count written into them in place, and are then passed to the success callback.
 */
package io.ralbetia.api

import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.backend.PPersonalEquipmentCategory
import org.json.JSONObject

internal class CategoriesSuccessHandler(
        private val success: (categories: List<PPersonalEquipmentCategory>) -> Unit
) : (JSONObject) -> Unit {

    override fun invoke(jsonObject: JSONObject) {
        val responseArray = jsonObject.getJSONArray("results")

        val peCategories = ParametersManager.personalEquipmentsCategories
        val categories = arrayListOf<PPersonalEquipmentCategory>()
        val length = responseArray.length()

        for (i in 0 until length) {
            val jsonCategory = responseArray[i] as JSONObject
            val id = jsonCategory.getInt("id")
            val nbSeats = jsonCategory.getInt("nb_seats")
            val categoryName = jsonCategory.getString("category_name")
            if (peCategories != null) {
                // The object from ParametersManager is the one updated and added, not a new one.
                // Entries whose name matches no known category are skipped, so the result can be
                // shorter than the response array.
                val category = peCategories.find { it.categoryName == categoryName }
                if (category != null) {
                    category.id = id
                    category.seatSize = nbSeats
                    categories.add(category)
                }
            }

        }

        // If ParametersManager holds no categories, this is still reached with an empty list.
        success(categories)
    }

}
