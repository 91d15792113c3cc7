/*
 * A text view in the page-title text appearance, applied by PUITextView.
 */
package io.ralbetia.ralbetia_android_design_system_module.puitextview

import android.content.Context
import android.util.AttributeSet
import io.ralbetia.ralbetia_android_design_system_module.R

class PUITextviewTitlePage(context: Context, attrs: AttributeSet?) : PUITextView(context, attrs, R.style.PUITextAppearance_TitlePage)
