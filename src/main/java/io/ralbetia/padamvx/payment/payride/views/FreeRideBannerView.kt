/*
 * A text view whose text also becomes its content description, so screen readers announce the same
 * words that are shown.
 */
package io.ralbetia.padamvx.payment.payride.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Banner shown on the pay page when the ride costs nothing; its text tells why.
 */
class FreeRideBannerView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    fun initToolTipText(text: String) {
        this.text = text
        contentDescription = text
    }
}
