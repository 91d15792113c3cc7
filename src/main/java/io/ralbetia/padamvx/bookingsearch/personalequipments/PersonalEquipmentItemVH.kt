/*
 * A RecyclerView row that shows one personal equipment: bindView sets a title, preferring a
 * translated label keyed by the external identifier over the raw name, then builds a
 * PlusOrMinusView counter. The counter runs from zero up to a cap taken from the equipment's
 * categories, or 5 when it has none. The listener passed in at construction goes to every counter
 * this holder builds.
 */
package io.ralbetia.padamvx.bookingsearch.personalequipments

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import io.ralbetia.models.backend.PPersonalEquipment
import io.ralbetia.ralbetia_android_design_system_module.puitextview.PUITextViewSimpleBold
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.utils.views.plusorminusview.PlusOrMinusDelegate
import io.ralbetia.padamvx.utils.views.plusorminusview.PlusOrMinusView
import io.ralbetia.utils.getString
import io.ralbetia.utils.isNotNullOrEmpty

class PersonalEquipmentItemVH(
        private val container: View,
        private val context: Context,
        private val listener: PlusOrMinusDelegate
) : RecyclerView.ViewHolder(container) {

    private val DEFAULT_MAX_PERSONAL_EQUIPMENT = 5
    private var MIN_PERSONAL_EQUIPMENT = 0

    fun bindView(personalEquipment: PPersonalEquipment) {
        initEquipmentTitle(personalEquipment)
        initPlusOrMinusView(personalEquipment)
    }

    private fun initEquipmentTitle(personalEquipment: PPersonalEquipment) {
        var equipmentTitle = personalEquipment.name

        // When there is an identifier, the key is "LABEL_" plus that identifier. If the lookup
        // throws Resources.NotFoundException, the title stays as the equipment name.
        if (personalEquipment.externalIdentifier.isNotNullOrEmpty()) {
            val key = "LABEL_${personalEquipment.externalIdentifier}"
            try {
                equipmentTitle = context.getString(key)
            } catch (e: Resources.NotFoundException) {
                // No translated label: keep the equipment name
            }
        }
        container.findViewById<PUITextViewSimpleBold>(R.id.tv_personal_equipment_title).text = equipmentTitle
    }

    private fun initPlusOrMinusView(personalEquipment: PPersonalEquipment) {

        // The cap comes from the category with the smallest seatMax, in whole units of its
        // seatSize. For example, categories (seatMax 6, seatSize 2) and (seatMax 9, seatSize 1)
        // pick the first, giving 6 / 2 = 3.
        val maxCountFromCategories = if (personalEquipment.categories.isEmpty()) {
            DEFAULT_MAX_PERSONAL_EQUIPMENT
        } else {
            personalEquipment.categories
                    .minByOrNull { category -> category.seatMax }
                    ?.let { categoryWithMinTotalSeat ->
                        (categoryWithMinTotalSeat.seatMax / categoryWithMinTotalSeat.seatSize)
                    } ?: 0
        }

        // Each bind builds a fresh counter over the row's layout. It gets the requested count as
        // its current value and the equipment name as its label.
        PlusOrMinusView(context, container.findViewById<LinearLayout>(R.id.view_plus_or_minus_personal_equipments), MIN_PERSONAL_EQUIPMENT, maxCountFromCategories,
                personalEquipment.requestedEquipment, personalEquipment.name, listener)
    }
}
