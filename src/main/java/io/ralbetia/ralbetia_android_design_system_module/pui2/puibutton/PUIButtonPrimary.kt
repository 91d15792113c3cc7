/*
 * A primary-style button. It applies the primary text appearance and background after the XML
 * attributes are read, so it replaces those set in layout. It is open so the pui package's button
 * can extend it.
 */
package io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.widget.TextViewCompat
import io.ralbetia.ralbetia_android_design_system_module.R

open class PUIButtonPrimary(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {
    init {
        TextViewCompat.setTextAppearance(this, R.style.PUITextAppearance_ButtonPrimary)
        setBackgroundResource(R.drawable.pui_bg_button_primary)
    }
}
