/*
 * Shows a validated booking's pickup, drop-off, price and status, read from the JSON string held
 * under EXTRA_BOOKING in the navigation data. Everything is read once in onCreate. A missing data
 * map, a missing extra, or a JSON field that is absent or of the wrong type throws there.
 */
package io.ralbetia.padamvx.rides

import android.os.Bundle
import android.widget.TextView
import io.ralbetia.models.backend.parseApiDate
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.utils.DateFormatter
import io.ralbetia.utils.Toolbox
import org.json.JSONObject

/** The booking just validated, handed in as its JSON under "extra-booking". */
class CurrentRideActivity : ActivityNode() {

    override val name = "Activity_CURRENT_RIDE"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_current_ride)
        title = getString(R.string.PAGE_TITLE_CURRENT_RIDE)

        val booking = JSONObject(data!![EXTRA_BOOKING] as String)
        findViewById<TextView>(R.id.tv_ride_pickup).text = getString(R.string.LABEL_RIDE_PICKUP,
            booking.getJSONObject("pickup_node").getString("name"), formatDate(booking.getString("pickup_datetime")))
        findViewById<TextView>(R.id.tv_ride_dropoff).text = getString(R.string.LABEL_RIDE_DROPOFF,
            booking.getJSONObject("dropoff_node").getString("name"), formatDate(booking.getString("dropoff_datetime")))
        // The Double is turned into its text before formatting (12.5 becomes "12.5") and is paired
        // with the currency from ParametersManager.
        findViewById<TextView>(R.id.tv_ride_price).text = getString(R.string.LABEL_RIDE_PRICE,
            Toolbox.formatPrice(booking.getDouble("price").toString(), ParametersManager.currency))
        findViewById<TextView>(R.id.tv_ride_status).text = getString(R.string.LABEL_RIDE_STATUS,
            booking.getString("status"))
    }

    /**
     * Both datetimes go through the API parser and then one display format, so pickup and drop-off
     * read alike.
     */
    private fun formatDate(apiDate: String): String =
        DateFormatter.formatDateTime(parseApiDate(apiDate))

    companion object {
        private const val EXTRA_BOOKING = "extra-booking"
    }
}
