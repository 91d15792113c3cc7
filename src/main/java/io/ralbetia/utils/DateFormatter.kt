/*
 * A stateless object. Every call builds a new DateFormat from the current default locale, so the
 * output follows locale changes and uses the default time zone.
 */
package io.ralbetia.utils

import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * style is a java.text.DateFormat style: SHORT, MEDIUM, LONG or FULL.
 */
object DateFormatter {

    fun formatTime(date: Date, style: Int): String =
        DateFormat.getTimeInstance(style, Locale.getDefault()).format(date)

    fun formatDate(date: Date, style: Int): String =
        DateFormat.getDateInstance(style, Locale.getDefault()).format(date)

    /** A medium date then a short time. */
    fun formatDateTime(date: Date): String = "${formatDate(date, DateFormat.MEDIUM)} ${formatTime(date, DateFormat.SHORT)}"
}
