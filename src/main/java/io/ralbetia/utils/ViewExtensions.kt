package io.ralbetia.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import java.util.Locale

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.INVISIBLE
}

fun View.remove() {
    visibility = View.GONE
}

fun View.changeVisibility(visible: Boolean) {
    if (visible) show() else remove()
}

fun View.stringTag(): String = tag?.toString() ?: ""

fun TextView.setUpperBoldText() {
    text = text.toString().uppercase(Locale.getDefault())
    setTypeface(typeface, Typeface.BOLD)
}

/**
 * Looks a string resource up by its name.
 *
 * @throws Resources.NotFoundException when no string has that name.
 */
fun Context.getString(key: String): String {
    val id = resources.getIdentifier(key, "string", packageName)
    if (id == 0) throw Resources.NotFoundException("No string resource named $key")
    return getString(id)
}
