/*
 * The base of the design system's text views. Subclasses pass a style resource, which is applied
 * after the XML attributes, so it overrides matching ones set in layout.
 */
package io.ralbetia.ralbetia_android_design_system_module.puitextview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat

/** A text view in one of the design system's text appearances. */
open class PUITextView(context: Context, attrs: AttributeSet?, style: Int) : AppCompatTextView(context, attrs) {
    init {
        TextViewCompat.setTextAppearance(this, style)
    }
}
