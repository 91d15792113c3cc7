/*
 * Callback through which the invoice view requests removal of the applied promo code.
 */
package io.ralbetia.padamvx.payment.payride.multidatedetails.views

interface MultiDateInvoiceDelegate {
    fun onDeletePromoCode()
}
