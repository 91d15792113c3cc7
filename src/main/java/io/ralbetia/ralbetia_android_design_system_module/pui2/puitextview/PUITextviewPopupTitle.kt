/*
 * A text view in the popup title text appearance, which PUITextView applies after reading the XML
 * attributes.
 */
package io.ralbetia.ralbetia_android_design_system_module.pui2.puitextview

import android.content.Context
import android.util.AttributeSet
import io.ralbetia.ralbetia_android_design_system_module.R
import io.ralbetia.ralbetia_android_design_system_module.puitextview.PUITextView

class PUITextviewPopupTitle(context: Context, attrs: AttributeSet?) : PUITextView(context, attrs, R.style.PUITextAppearance_PopupTitle)
