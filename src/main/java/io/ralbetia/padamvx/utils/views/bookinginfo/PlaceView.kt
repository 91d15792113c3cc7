/*
 * Fills a stop row with a short-format time and a place name. The place layout is inflated
 * straight into parent only when it is not already there.
 */
package io.ralbetia.padamvx.utils.views.bookinginfo

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import io.ralbetia.padamvx.R
import io.ralbetia.utils.DateFormatter
import java.text.DateFormat
import java.util.Date

/**
 * A stop's time and name, filled into the parent.
 */
class PlaceView(context: Context, parent: ViewGroup, placeName: String, dateTime: Date) {

    init {
        // Rows are recycled: the layout is inflated only the first time, both texts are set every time.
        if (parent.findViewById<TextView>(R.id.tv_place_name) == null) {
            LayoutInflater.from(context).inflate(R.layout.view_place, parent, true)
        }
        // Both lookups search the whole of parent, so findViewById takes the first view with each
        // id.
        parent.findViewById<TextView>(R.id.tv_place_time).text = DateFormatter.formatTime(dateTime, DateFormat.SHORT)
        parent.findViewById<TextView>(R.id.tv_place_name).text = placeName
    }
}
