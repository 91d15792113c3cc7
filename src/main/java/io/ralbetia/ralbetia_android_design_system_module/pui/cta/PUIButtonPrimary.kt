package io.ralbetia.ralbetia_android_design_system_module.pui.cta

import android.content.Context
import android.util.AttributeSet
import io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton.PUIButtonPrimary as PUI2ButtonPrimary

/** The same primary button under the older pui package. */
class PUIButtonPrimary(context: Context, attrs: AttributeSet?) : PUI2ButtonPrimary(context, attrs)
