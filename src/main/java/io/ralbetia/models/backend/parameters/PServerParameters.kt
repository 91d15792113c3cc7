/*
 * A namespace for settings shared by the territory parameters; a Feature is off when its object or
 * its enabled key is missing.
 */
package io.ralbetia.models.backend.parameters

import org.json.JSONObject

object PServerParameters {

    /**
     * A feature the backend switches on or off per territory, from its "enabled" key.
     */
    open class Feature() {
        open var isEnable: Boolean = false

        constructor(json: JSONObject?) : this() {
            isEnable = json?.optBoolean("enabled", false) ?: false
        }
    }
}
