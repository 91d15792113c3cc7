/*
 * Builds the rows once, in init, only for reductions that have a matching entry in reductionsInfo,
 * and stores that entry as each row's tag. Every stepper change writes the new count straight into
 * the given reductionsInfo list. It then rebuilds all the steppers, so each row's maximum follows
 * what the other rows use.
 */
package io.ralbetia.padamvx.payment.payride.discounts

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import io.ralbetia.models.backend.PReduction
import io.ralbetia.models.backend.PReductionInfo
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.utils.views.plusorminusview.PlusOrMinusDelegate
import io.ralbetia.padamvx.utils.views.plusorminusview.PlusOrMinusView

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
) : PlusOrMinusDelegate {
    val VIEW_NAME: String = "BottomSheet_REDUCTION_SELECTION"

    private val view: View = LayoutInflater.from(context).inflate(R.layout.view_reduction_selection, parent, false)
    private val block = view.findViewById<LinearLayout>(R.id.block_reductions)

    init {
        // Reductions with no entry in reductionsInfo get no row. If several entries share an id,
        // only the first is used.
        reductions.forEach { reduction ->
            reductionsInfo.firstOrNull { it.reductionId == reduction.id }?.let { info ->
                val row = LayoutInflater.from(context).inflate(R.layout.item_reduction_selection, block, false)
                row.findViewById<TextView>(R.id.tv_reduction_name).text = reduction.name
                row.tag = info
                block.addView(row)
            }
        }
        // The sheet is removed before the listener runs.
        view.findViewById<View>(R.id.btn_confirm_reductions).setOnClickListener {
            dismiss()
            listener.onConfirmClick(reductionsInfo)
        }
        // Taps on the sheet's root reach this listener; views with their own click listeners, such
        // as the confirm button, handle their taps themselves.
        view.setOnClickListener { dismiss() }
        initPlusOrMinusViews()
    }

    fun showBottomSheet() {
        // MATCH_PARENT makes the root cover the whole parent, so taps around the sheet land on it.
        parent.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private fun dismiss() = parent.removeView(view)

    override fun onValueChanged(tag: String, value: Int) {
        // The tag always comes from reductionId.toString() in initPlusOrMinusViews, so a matching
        // entry is found. first would throw if none matched.
        reductionsInfo.first { it.reductionId.toString() == tag }.passengersNumber = value
        initPlusOrMinusViews()
    }

    // Each row may go up by what is left of maxReductions.
    private fun initPlusOrMinusViews() {
        // Worked example: with maxReductions 3 and two rows at 1 and 1, left is 1. Each row may
        // then reach 2, and together the rows can never pass 3.
        val left = maxReductions - reductionsInfo.sumOf { it.passengersNumber }
        for (i in 0 until block.childCount) {
            val row = block.getChildAt(i)
            val info = row.tag as PReductionInfo
            // A new PlusOrMinusView is built over each row's stepper every time. Its bounds run
            // from 0 to the current count plus what is left.
            PlusOrMinusView(context, row.findViewById(R.id.view_plus_or_minus_reduction), 0, info.passengersNumber + left,
                    info.passengersNumber, info.reductionId.toString(), this)
        }
    }
}
