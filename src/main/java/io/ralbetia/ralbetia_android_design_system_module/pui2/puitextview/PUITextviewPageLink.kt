/*
 * A text view in the page-link text appearance, underlined by adding the underline flag to the
 * paint flags it already has.
 */
package io.ralbetia.ralbetia_android_design_system_module.pui2.puitextview

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import io.ralbetia.ralbetia_android_design_system_module.R
import io.ralbetia.ralbetia_android_design_system_module.puitextview.PUITextView

class PUITextviewPageLink(context: Context, attrs: AttributeSet?) : PUITextView(context, attrs, R.style.PUITextAppearance_PageLink) {
    init {
        paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }
}
