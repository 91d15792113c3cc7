package io.ralbetia.padamvx.payment.payride.discounts

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import io.ralbetia.models.backend.PReduction
import io.ralbetia.models.backend.PReductionInfo
import io.ralbetia.padamvx.R

/**
 * Bottom sheet laid over parent: the customer's reductions that apply to the ride, each with a
 * passenger count. The counts together never exceed maxReductions. Confirm hands the edited
 * reductionsInfo to the listener; a tap outside the sheet drops the edits.
 */
class ReductionSelectionView(
    private val context: Context,
    private val parent: ViewGroup,
    reductions: List<PReduction>,
    private val reductionsInfo: ArrayList<PReductionInfo>,
    private val maxReductions: Int,
    private val listener: ReductionSelectionViewDelegate
) {
    val VIEW_NAME: String = "BottomSheet_REDUCTION_SELECTION"

    private val view: View = LayoutInflater.from(context).inflate(R.layout.view_reduction_selection, parent, false)

    init {
        val block = view.findViewById<LinearLayout>(R.id.block_reductions)
        reductions.forEach { reduction ->
            reductionsInfo.firstOrNull { it.reductionId == reduction.id }?.let { info ->
                val row = LayoutInflater.from(context).inflate(R.layout.item_reduction_selection, block, false)
                row.findViewById<TextView>(R.id.tv_reduction_name).text = reduction.name
                row.findViewById<ImageButton>(R.id.btn_minus).setOnClickListener { changeCount(info, -1) }
                row.findViewById<ImageButton>(R.id.btn_plus).setOnClickListener { changeCount(info, 1) }
                row.tag = info
                block.addView(row)
            }
        }
        view.findViewById<View>(R.id.btn_confirm_reductions).setOnClickListener {
            dismiss()
            listener.onConfirmClick(reductionsInfo)
        }
        view.setOnClickListener { dismiss() }
        refreshRows(block)
    }

    fun showBottomSheet() {
        parent.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private fun dismiss() = parent.removeView(view)

    private fun changeCount(info: PReductionInfo, delta: Int) {
        val total = reductionsInfo.sumOf { it.passengersNumber }
        if (delta > 0 && total >= maxReductions) return
        info.passengersNumber = (info.passengersNumber + delta).coerceAtLeast(0)
        refreshRows(view.findViewById(R.id.block_reductions))
    }

    private fun refreshRows(block: LinearLayout) {
        val isFull = reductionsInfo.sumOf { it.passengersNumber } >= maxReductions
        for (i in 0 until block.childCount) {
            val row = block.getChildAt(i)
            val info = row.tag as PReductionInfo
            row.findViewById<TextView>(R.id.tv_passengers_number).text = info.passengersNumber.toString()
            row.findViewById<ImageButton>(R.id.btn_minus).isEnabled = info.passengersNumber > 0
            row.findViewById<ImageButton>(R.id.btn_plus).isEnabled = !isFull
        }
    }
}
