/*
 * Static helpers for tinting drawables, showing toast-style status messages, building a custom
 * alert dialog and picking black or white for contrast. The tint overloads resolve a resource or
 * color id through ContextCompat, wrap the drawable with DrawableCompat, optionally mutate it and
 * apply the tint. The dialog helpers inflate library layouts, fill in their views and show the
 * result. Contrast choice is a chain: each channel is linearized, the channels are combined into a
 * luminance, two luminances give a contrast ratio, and the higher ratio picks black or white.
 */
package io.ralbetia.ralbetia_android_design_system_module.puiutils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import io.ralbetia.ralbetia_android_design_system_module.R
import io.ralbetia.ralbetia_android_design_system_module.pui.cta.PUIButtonPrimary
import io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton.PUIButtonPrimaryOutlined
import io.ralbetia.ralbetia_android_design_system_module.pui2.puitextview.PUITextviewCardSecondary
import io.ralbetia.ralbetia_android_design_system_module.pui2.puitextview.PUITextviewPopupTitle

class PUIKitToolbox {

    companion object {
        /**
         * The shorter overloads below delegate with mutate = true, so tinting one drawable does
         * not also recolor other drawables that share its state.
         */
        fun tint(context: Context, drawableId:Int, colorId:Int): Drawable {
            return tint(context,drawableId,colorId,true)
        }
        fun tint(context: Context, drawable:Drawable, colorId:Int): Drawable {
            return tint(context,drawable,colorId,true)
        }
        fun tintWithColor(context: Context, drawable:Drawable, color:Int): Drawable {
            return tintWithColor(context,drawable,color,true)
        }

        /**
         * Receives a color value rather than a color resource id, and hands back the drawable it
         * was given, not the wrapped one.
         */
        fun tintWithColor(context: Context, drawable:Drawable, color:Int, mutate:Boolean): Drawable {
            var icon = DrawableCompat.wrap(drawable)
            if (mutate) icon = icon.mutate()
            DrawableCompat.setTint(icon,color)
            return drawable
        }

        /**
         * Loads the drawable from its resource id and tints it with the color resource resolved
         * against the context.
         */
        fun tint(context: Context, drawableId:Int, colorId:Int, mutate:Boolean): Drawable {
            val base = ContextCompat.getDrawable(context, drawableId)
            // The !! throws if getDrawable returns null for the resource.
            var icon = DrawableCompat.wrap(base!!)
            if (mutate) icon = icon.mutate()
            DrawableCompat.setTint(icon,ContextCompat.getColor(context,colorId))
            return base
        }

        fun tint(context: Context, drawable:Drawable, colorId:Int, mutate:Boolean): Drawable {
            var icon = DrawableCompat.wrap(drawable)
            if (mutate) icon = icon.mutate()
            DrawableCompat.setTint(icon,ContextCompat.getColor(context,colorId))
            return drawable
        }

        /**
         * The view is inflated with the caller's context but shown in a Toast built on the
         * application context, centered, for the long duration.
         */
        fun showSuccessTempDialog(context: Context, successMessage:String) {
            val toast = Toast(context.applicationContext)
            val v = LayoutInflater.from(context).inflate(R.layout.view_ralbetia_temp_dialog,null)
            v.findViewById<ImageView>(R.id.imageView_icon).setImageDrawable(context.getDrawable(R.drawable.ic_success))
            v.findViewById<TextView>(R.id.tv_message).text = successMessage
            toast.setGravity(Gravity.CENTER,0,0)
            toast.duration = Toast.LENGTH_LONG
            toast.setView(v)
            toast.show()
        }

        /**
         * Same as the success variant except for the error icon.
         */
        fun showErrorTempDialog(context: Context, errorMessage:String) {
            val toast = Toast(context.applicationContext)
            val v = LayoutInflater.from(context).inflate(R.layout.view_ralbetia_temp_dialog,null)
            v.findViewById<ImageView>(R.id.imageView_icon).setImageDrawable(context.getDrawable(R.drawable.ic_error))
            v.findViewById<TextView>(R.id.tv_message).text = errorMessage
            toast.setGravity(Gravity.CENTER,0,0)
            toast.duration = Toast.LENGTH_LONG
            toast.setView(v)
            toast.show()
        }

        /**
         * Only negativeText is required; each optional piece changes the layout or the click
         * behavior as described below.
         */
        fun showRalbetiaCustomDialog(context: Context, title:String? = null, message:String? = null, positiveText:String? = null, negativeText:String, validate:((alertDialog:AlertDialog) -> Unit) ?= null, cancel:((alertDialog:AlertDialog) -> Unit)? = null) {
            val alert = AlertDialog.Builder(context).create()
            val v = LayoutInflater.from(context).inflate(R.layout.view_ralbetia_dialog_custom,null)
            // A non-null title is shown and filled in; a null title calls remove() on the title
            // view instead.
            title?.also {
                v.findViewById<PUITextviewPopupTitle>(R.id.tv_custom_dialog_title).show()
                v.findViewById<PUITextviewPopupTitle>(R.id.tv_custom_dialog_title).text = it
            } ?: v.findViewById<PUITextviewPopupTitle>(R.id.tv_custom_dialog_title).remove()
            message?.also {
                v.findViewById<PUITextviewCardSecondary>(R.id.tv_custom_dialog_message).show()
                v.findViewById<PUITextviewCardSecondary>(R.id.tv_custom_dialog_message).text = it
            } ?: v.findViewById<PUITextviewCardSecondary>(R.id.tv_custom_dialog_message).remove()
            v.findViewById<PUIButtonPrimaryOutlined>(R.id.btn_negative).text = negativeText
            // When cancel is given it receives the dialog and must dismiss it itself; with no
            // cancel the click simply dismisses.
            v.findViewById<PUIButtonPrimaryOutlined>(R.id.btn_negative).setOnClickListener {
                cancel?.also {
                    it(alert)
                } ?: alert.dismiss()
            }
            // The positive button is only shown and wired when positiveText is set; otherwise it
            // keeps whatever state the layout gives it.
            if (positiveText != null) {
                v.findViewById<PUIButtonPrimary>(R.id.btn_positive).show()
                v.findViewById<PUIButtonPrimary>(R.id.btn_positive).text = positiveText
                v.findViewById<PUIButtonPrimary>(R.id.btn_positive).setOnClickListener {
                    validate?.also {
                        it(alert)
                    } ?: alert.dismiss()
                }
            }
            // A transparent window background inset by 38 pixels on every side lets the layout's
            // own background show, with a margin around it.
            alert.window?.setBackgroundDrawable(InsetDrawable(ColorDrawable(Color.TRANSPARENT),38))
            alert.setView(v)
            alert.show()
        }

        fun determineContrastedColor(color:Int): Int {
            // Black or white, whichever has the higher contrast ratio with the given color
            val compareBlack = compareColorContrast(color,Color.BLACK)
            val compareWhite = compareColorContrast(color,Color.WHITE)
            // On a tie the result is white.
            return if (compareBlack > compareWhite) {
                Color.BLACK
            } else {
                Color.WHITE
            }
        }

        /**
         * Returns the ratio (L1 + 0.05) / (L2 + 0.05), turned so that it is at least 1 and does
         * not depend on argument order. White (1.0) against black (0.0) gives 1.05 / 0.05 = 21.
         */
        fun compareColorContrast(colorA:Int, colorB:Int):Double {
            val luminanceA = colorLuminance(colorA)
            val luminanceB = colorLuminance(colorB)
            val contrast = (luminanceA + 0.05) / (luminanceB + 0.05)
            return if (contrast < 1) 1 / contrast else contrast
        }

        /**
         * Each channel is scaled into 0..1 and linearized, then the channels are weighted 0.2126,
         * 0.7152 and 0.0722, so white gives 1.0 and black gives 0.0.
         */
        fun colorLuminance(color:Int):Double {
            val r = colorLuminance(percentageOf(Color.red(color),255))
            val g = colorLuminance(percentageOf(Color.green(color),255))
            val b = colorLuminance(percentageOf(Color.blue(color),255))
            return (0.2126 * r) + (0.7152 * g) + (0.0722 * b)
        }

        /**
         * Expects a component in 0..1; small values are scaled linearly, larger ones follow the
         * 2.4 power curve.
         */
        fun colorLuminance(component:Float):Float {
            return if (component <= 0.03928) component / 12.92f else Math.pow(((component + 0.055F) / 1.055F).toDouble(),2.4F.toDouble()).toFloat()
        }
        /**
         * Rescales a value against maxValue onto 0..255, e.g. 50f with maxValue 100 gives 127.5. A
         * maxValue of 0 returns 0 instead of dividing by zero.
         */
        fun Float.transformPercentageTo255(maxValue: Int):Float {
            if (maxValue == 0) return 0f
            return ((255f*this)  / maxValue)
        }
    }
}
