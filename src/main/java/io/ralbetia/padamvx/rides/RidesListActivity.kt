/*
 * Lists the dates of a multi-date booking from a Date-to-Boolean map in the navigation data, one
 * plain text row per date.
 */
package io.ralbetia.padamvx.rides

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.utils.DateFormatter
import java.util.Date

/** The dates of a multi-date booking ("extra-bookings-list"), each shown as booked or not, in date order. */
class RidesListActivity : ActivityNode() {

    override val name = "Activity_RIDES_LIST"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rides_list)
        title = getString(R.string.PAGE_TITLE_MY_RIDES)

        @Suppress("UNCHECKED_CAST")
        val bookingsStatus = data!![EXTRA_BOOKINGS_LIST] as Map<Date, Boolean>
        // toSortedMap orders the entries by Date, so the rows run earliest first whatever order
        // the map had. Each date is formatted into the booked or the not-booked label.
        val rows = bookingsStatus.toSortedMap().map { (date, isBooked) ->
            getString(if (isBooked) R.string.LABEL_RIDE_BOOKED else R.string.LABEL_RIDE_NOT_BOOKED, DateFormatter.formatDateTime(date))
        }
        findViewById<ListView>(R.id.list_rides).adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
    }

    companion object {
        private const val EXTRA_BOOKINGS_LIST = "extra-bookings-list"
    }
}
