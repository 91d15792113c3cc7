/*
 * Callbacks from InvoiceView: the discount link tapped, or a reduction row's discount profile
 * removed.
 */
package io.ralbetia.padamvx.payment.payride.invoice.views

interface InvoiceViewDelegate {
    fun onClickReduction()
    fun onRemoveDiscountProfiles(discountProfileId: Int)
}
