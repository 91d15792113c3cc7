/*
 * Inflates the ride layout with the parent's context and sets the departure and arrival lines. A
 * null string shows as empty text.
 */
package io.ralbetia.ralbetia_android_design_system_module.pui.ride.component

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import io.ralbetia.ralbetia_android_design_system_module.R

/**
 * Fills parent with a departure line and an arrival line. The parent is cleared first, since it
 * is built again on every bind of a recycled row.
 */
class PUIRideComponentView(parent: ViewGroup, departure: String?, arrival: String?) {
    init {
        parent.removeAllViews()
        // Inflated with attachToRoot false, so the texts are set before the view is added to the
        // parent.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_ralbetia_ride_component, parent, false)
        view.findViewById<TextView>(R.id.pui_ride_departure).text = departure
        view.findViewById<TextView>(R.id.pui_ride_arrival).text = arrival
        parent.addView(view)
    }
}
