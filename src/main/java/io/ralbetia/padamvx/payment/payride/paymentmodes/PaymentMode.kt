/*
 * Each mode builds its own view inside the parent given to setupView. pay reports its outcome
 * through the success or failure callback.
 */
package io.ralbetia.padamvx.payment.payride.paymentmodes

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import io.ralbetia.models.frontend.payment.PaymentParams

/**
 * A way to pay, shown in PaymentModesView and compared by name.
 */
interface PaymentMode {
    var name: String
    var icon: Drawable?
    var tag: String
    /**
     * Set by setupView, which implementations run before anything reads the view.
     */
    var view: View

    fun setupView(parent: ViewGroup)

    fun pay(amount: Int, onSuccess: (PaymentParams) -> Unit, onFailure: (title: String?, body: String?) -> Unit)
}
