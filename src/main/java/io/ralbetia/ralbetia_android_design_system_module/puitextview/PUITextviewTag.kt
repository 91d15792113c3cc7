/*
 * A tag-styled text view. It sets the tag text appearance and tag background, with small
 * horizontal and tiny vertical padding that replaces any padding set in XML.
 */
package io.ralbetia.ralbetia_android_design_system_module.puitextview

import android.content.Context
import android.util.AttributeSet
import io.ralbetia.ralbetia_android_design_system_module.R

class PUITextviewTag(context: Context, attrs: AttributeSet?) : PUITextView(context, attrs, R.style.PUITextAppearance_Tag) {
    init {
        setBackgroundResource(R.drawable.pui_bg_tag)
        val horizontal = resources.getDimensionPixelSize(R.dimen.pui_spacing_small)
        val vertical = resources.getDimensionPixelSize(R.dimen.pui_spacing_tiny)
        setPadding(horizontal, vertical, horizontal, vertical)
    }
}
