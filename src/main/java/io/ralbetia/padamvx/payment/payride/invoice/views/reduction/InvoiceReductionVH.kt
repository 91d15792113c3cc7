/*
 * Binds one ride reduction row in an invoice list. The reduction type decides everything. A flat
 * fare (SUBSTRACTION) shows the discounted price in black with no remove button. A percentage row
 * shows the total discount as a negative amount in the discount colour, and can be removable.
 * Name, amount and button are each chosen again on every bind, so a recycled holder takes on the
 * new row's type fully.
 */
package io.ralbetia.padamvx.payment.payride.invoice.views.reduction

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.backend.PReduction
import io.ralbetia.models.backend.PRidePropositionReduction
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.payment.payride.invoice.views.InvoiceViewDelegate
import io.ralbetia.utils.Toolbox
import io.ralbetia.utils.remove
import io.ralbetia.utils.show

/**
 * When editable is false, no row offers removal. A null listener still shows the button when
 * editable, but clicks then do nothing.
 */
class InvoiceReductionVH(
    private val container: View,
    private val listener: InvoiceViewDelegate?,
    private val editable: Boolean
) : RecyclerView.ViewHolder(container) {



    fun bindView(propositionReduction: PRidePropositionReduction) {
        initView(propositionReduction)
    }

    private fun initView(propositionReduction: PRidePropositionReduction) {
        // The when covers both reduction types, and each branch sets the title, the amount, the
        // button and the colours.
        when(propositionReduction.reduction.reductionType){
            PReduction.ReductionType.SUBSTRACTION -> initFlatFareView(propositionReduction)
            PReduction.ReductionType.PERCENTAGE -> initDiscountView(propositionReduction)
        }
    }

    private fun initFlatFareView(propositionReduction: PRidePropositionReduction){
        hideDeleteReductionButton()
        initReductionName(propositionReduction)
        initReductionAmount(propositionReduction)
        // Both texts are set to black here, and the discount branch only resets the amount colour.
        container.findViewById<TextView>(R.id.tv_title).setTextColor(ContextCompat.getColor(container.context, R.color.ralbetiaColor2Black))
        container.findViewById<TextView>(R.id.tv_reduction_amount).setTextColor(ContextCompat.getColor(container.context, R.color.ralbetiaColor2Black))
    }

    private fun initDiscountView(propositionReduction: PRidePropositionReduction){
        // Only percentage reductions can be removed by the user, and only when the row is
        // editable. Otherwise the button is removed from the layout. A recycled holder shows it
        // again, and gets back the discount colour that a flat fare row replaced.
        if(editable){
            container.findViewById<ImageButton>(R.id.btn_remove).show()
            manageRemoveButton(propositionReduction.reduction.id)
        }else{
            hideDeleteReductionButton()
        }
        initReductionName(propositionReduction)
        initReductionAmount(propositionReduction)
        container.findViewById<TextView>(R.id.tv_reduction_amount).setTextColor(ContextCompat.getColor(container.context, R.color.payment_discount))
    }

    private fun hideDeleteReductionButton(){
        container.findViewById<ImageButton>(R.id.btn_remove).remove()
    }

    private fun initReductionName(propositionReduction: PRidePropositionReduction) {
        container.findViewById<TextView>(R.id.tv_title).text =
            when (propositionReduction.reduction.reductionType) {
                // The reduction name is used as a format string, so a placeholder in it receives
                // the passenger number. A name with no placeholder is shown as is.
                PReduction.ReductionType.SUBSTRACTION -> String.format(propositionReduction.reduction.name, propositionReduction.passengerNumber)
                // For example, a name "Student" with 2 passengers shows "Student x2".
                PReduction.ReductionType.PERCENTAGE -> propositionReduction.reduction.name + " x" + propositionReduction.passengerNumber
            }
    }

    private fun initReductionAmount(propositionReduction: PRidePropositionReduction) {
        container.findViewById<TextView>(R.id.tv_reduction_amount).text =
            when(propositionReduction.reduction.reductionType){
                // A flat fare shows the price after reduction with no minus sign.
                PReduction.ReductionType.SUBSTRACTION -> Toolbox.formatPrice(propositionReduction.discountedPrice.toString(), ParametersManager.currency)
                // The total discount is narrowed to Float before formatting and shown with a
                // leading minus.
                PReduction.ReductionType.PERCENTAGE -> "-" + Toolbox.formatPrice(propositionReduction.totalDiscount.toFloat().toString(), ParametersManager.currency)
            }
    }

    private fun manageRemoveButton(profileId: Int) {
        // The parameter name aside, the value sent is the reduction's id.
        container.findViewById<ImageButton>(R.id.btn_remove).setOnClickListener { listener?.onRemoveDiscountProfiles(profileId) }
    }
}
