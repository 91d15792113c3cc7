/*
 * Base list row for a ride proposition. bindView stores the proposition and makes a tap anywhere
 * on the row report this holder through propositionItemSelected. setSelected and setUnselected
 * only toggle the row view's selected state, and subclasses extend them.
 */
package io.ralbetia.padamvx.bookingsearch.mapsearch.propositionsearch.views

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.models.backend.PDRTProposition
import io.ralbetia.models.backend.interfaces.PRideProposition

open class RidePropositionVH(private val container: View, private val listener: RidePropositionItemDelegate) : RecyclerView.ViewHolder(container) {

    open fun bindView(proposition: PRideProposition, passengerNumber : Int, personalEquipmentNumber: Int) {
        mProposition = proposition

        manageOnClickItem()
    }

    /**
     * Until the first bindView this holds an empty PDRTProposition, so getProposition never
     * returns null.
     */
    internal var mProposition : PRideProposition = PDRTProposition()

    fun getProposition() : PRideProposition = mProposition

    fun getView() : View = container

    private fun manageOnClickItem() {
        container.setOnClickListener { listener.propositionItemSelected(this) }
    }

    open fun setUnselected() {
        container.isSelected = false
    }

    open fun setSelected() {
        container.isSelected = true
    }
}
