/*
 * Records analytics events by logging them at info level under one tag. Every method is open, so a
 * subclass can send events elsewhere.
 */
package io.ralbetia.managers.analytics

import android.util.Log

/**
 * Stand-in for the outside analytics service: each event is written to the log under the tag
 * "PAnalytics". The app subclasses it to name its screens.
 */
open class PAnalyticsManager {

    /**
     * content is the lowercase key text for a data entry.
     */
    enum class DataType(val content: String) {
        ITEM("item"),
        FROM("from")
    }

    enum class EventType {
        SELECT,
        APPEAR
    }

    open fun track(screenName: String, eventType: EventType, params: HashMap<String, Any?> = HashMap()) {
        Log.i(TAG, "$screenName ${eventType.name} $params")
    }

    open fun trackClic(screenName: String, tag: String) {
        Log.i(TAG, "$screenName CLICK $tag")
    }

    companion object {
        private const val TAG = "PAnalytics"
    }
}
