/*
 * Lists ride propositions as rows and keeps one selected position. Each proposition's concrete
 * type picks its layout: a fixed-line row or a DRT row. select records the new position and asks
 * RecyclerView to rebind only the old and the new row. onBindViewHolder then fills the row with
 * the passenger and equipment counts and applies the selected or unselected look. Every holder
 * gets the same listener, so taps and actions from any row reach one place.
 */
package io.ralbetia.padamvx.bookingsearch.mapsearch.propositionsearch

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.models.backend.PFixedLineProposition
import io.ralbetia.models.backend.interfaces.PRideProposition
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.bookingsearch.mapsearch.propositionsearch.views.DRTPropositionVH
import io.ralbetia.padamvx.bookingsearch.mapsearch.propositionsearch.views.FixedLinePropositionVH
import io.ralbetia.padamvx.bookingsearch.mapsearch.propositionsearch.views.RidePropositionItemDelegate
import io.ralbetia.padamvx.bookingsearch.mapsearch.propositionsearch.views.RidePropositionVH

/** Proposition rows; the selected position is kept so a recycled row binds in the right state. */
class RidePropositionAdapter(
    val propositions: List<PRideProposition>,
    private val passengerNumber: Int,
    private val personalEquipmentNumber: Int,
    private val listener: RidePropositionItemDelegate
) : RecyclerView.Adapter<RidePropositionVH>() {

    /**
     * NO_POSITION means nothing is selected. The field is public, and setting it directly instead
     * of through select leaves bound rows showing their old state until they are rebound.
     */
    var selectedPosition = RecyclerView.NO_POSITION

    /** The payload lets the rows be bound again in place, without a change animation. */
    fun select(position: Int) {
        val previous = selectedPosition
        selectedPosition = position
        // The old row is refreshed only if one was selected. For example, select(2) from nothing
        // refreshes row 2 alone, and a later select(5) refreshes row 2 and then row 5.
        if (previous != RecyclerView.NO_POSITION) notifyItemChanged(previous, SELECTION)
        notifyItemChanged(position, SELECTION)
    }

    /**
     * Any proposition that is not a PFixedLineProposition is shown as a DRT row.
     */
    override fun getItemViewType(position: Int): Int =
        if (propositions[position] is PFixedLineProposition) TYPE_FIXED_LINE else TYPE_DRT

    /**
     * viewType comes from getItemViewType, so any value other than TYPE_FIXED_LINE builds a DRT
     * holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RidePropositionVH {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_FIXED_LINE) {
            FixedLinePropositionVH(inflater.inflate(R.layout.item_fixed_line_proposition, parent, false), listener)
        } else {
            DRTPropositionVH(inflater.inflate(R.layout.item_drt_proposition, parent, false), listener, false)
        }
    }

    override fun getItemCount(): Int = propositions.size

    override fun onBindViewHolder(holder: RidePropositionVH, position: Int) {
        holder.bindView(propositions[position], passengerNumber, personalEquipmentNumber)
        // Both branches are needed because a recycled holder may still carry the selected look of
        // the row it showed before.
        if (position == selectedPosition) holder.setSelected() else holder.setUnselected()
    }

    /**
     * The two view types only need to differ. SELECTION is the payload sent by select.
     */
    companion object {
        private const val TYPE_DRT = 0
        private const val TYPE_FIXED_LINE = 1
        private const val SELECTION = "selection"
    }
}
