/*
 * Shared JSON helpers for the backend models: date parsing and formatting with one fixed pattern,
 * null-aware string reading, and conversion of an array to a list.
 */
package io.ralbetia.models.backend

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every date the backend sends or receives is ISO 8601 with its offset, e.g.
 * "2024-05-02T08:30:00+0200".
 */
internal const val API_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ"

/**
 * A fresh SimpleDateFormat is made per call, so no formatter is shared between pool and main
 * threads. Text that does not match the pattern throws ParseException.
 */
internal fun parseApiDate(text: String): Date = SimpleDateFormat(API_DATE_PATTERN, Locale.US).parse(text)!!

internal fun formatApiDate(date: Date): String = SimpleDateFormat(API_DATE_PATTERN, Locale.US).format(date)

/**
 * optString would turn a JSON null into the text "null"; this gives null for a null or absent key.
 */
internal fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)

/**
 * The objects of the array under key; an absent or null array gives an empty list.
 */
internal fun JSONObject.objectList(key: String): List<JSONObject> {
    val array = optJSONArray(key) ?: return ArrayList()
    return (0 until array.length()).map { array.getJSONObject(it) }
}
