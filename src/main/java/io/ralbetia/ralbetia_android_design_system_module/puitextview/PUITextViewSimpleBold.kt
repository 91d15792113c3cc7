package io.ralbetia.ralbetia_android_design_system_module.puitextview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import io.ralbetia.ralbetia_android_design_system_module.R

class PUITextViewSimpleBold(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    init {
        TextViewCompat.setTextAppearance(this, R.style.PUITextAppearance_SimpleBold)
    }
}
