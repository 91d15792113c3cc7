/*
 * Shows one row per personal equipment, binding each row from the list by its position. Every
 * holder gets the same context and PlusOrMinusDelegate, so count changes from any row reach one
 * listener.
 */
package io.ralbetia.padamvx.bookingsearch.personalequipments

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.models.backend.PPersonalEquipment
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.utils.views.plusorminusview.PlusOrMinusDelegate

class PersonalEquipmentAdapter(
    private val context: Context,
    private val personalEquipments: List<PPersonalEquipment>,
    private val listener: PlusOrMinusDelegate
) : RecyclerView.Adapter<PersonalEquipmentItemVH>() {

    /**
     * Inflates through the adapter's own context rather than the parent's, and leaves attaching
     * the row to RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonalEquipmentItemVH =
        PersonalEquipmentItemVH(LayoutInflater.from(context).inflate(R.layout.item_personal_equipment, parent, false), context, listener)

    override fun getItemCount(): Int = personalEquipments.size

    override fun onBindViewHolder(holder: PersonalEquipmentItemVH, position: Int) {
        holder.bindView(personalEquipments[position])
    }
}
