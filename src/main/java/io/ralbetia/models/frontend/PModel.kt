/*
 * A contract for parcelable models that keep their source JSON, an id and an errorOnReadable map
 * from string to string.
 */
package io.ralbetia.models.frontend

import android.os.Parcelable
import org.json.JSONObject

/**
 * A model read from backend JSON that screens pass on through parcels.
 */
interface PModel : Parcelable {
    var errorOnReadable: HashMap<String, String>
    var json: JSONObject
    var id: Int
}
