/*
 * Extends the shared analytics manager with an enum of screen names, each giving its label through
 * rawValue.
 */
package io.ralbetia.padamvx.managers

import io.ralbetia.managers.analytics.PAnalyticsManager

/** The app's analytics: the SDK's manager with the app's screen names. */
class PVXAnalyticsManager : PAnalyticsManager() {

    enum class Screen(private val value: String) {
        PAYMENT("Payment"),
        PROPOSITIONS("Propositions");

        fun rawValue(): String = value
    }
}
