/*
 * A text input with the input text appearance and background, plus equal small-spacing padding on
 * all four sides. All of these are set after the XML attributes are read, so they replace those
 * given in layout.
 */
package io.ralbetia.ralbetia_android_design_system_module.puiedittext

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.widget.TextViewCompat
import io.ralbetia.ralbetia_android_design_system_module.R

class PUIEdittextSimple(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    init {
        TextViewCompat.setTextAppearance(this, R.style.PUITextAppearance_Input)
        setBackgroundResource(R.drawable.pui_bg_input)
        val padding = resources.getDimensionPixelSize(R.dimen.pui_spacing_small)
        setPadding(padding, padding, padding, padding)
    }
}
