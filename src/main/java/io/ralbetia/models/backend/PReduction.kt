/*
 * A reduction offered on a price, with id -1, empty names and PERCENTAGE when built empty.
 */
package io.ralbetia.models.backend

import org.json.JSONObject
import java.io.Serializable

class PReduction() : Serializable {
    var id: Int = -1
    var name: String = ""
    var externalIdentifier: String = ""
    var reductionType: ReductionType = ReductionType.PERCENTAGE

    enum class ReductionType {
        SUBSTRACTION,
        PERCENTAGE
    }

    constructor(id: Int, name: String, reductionType: ReductionType) : this() {
        this.id = id
        this.name = name
        this.reductionType = reductionType
    }

    constructor(json: JSONObject) : this() {
        id = json.getInt("id")
        name = json.getString("name")
        externalIdentifier = json.stringOrNull("external_identifier") ?: ""
        // reduction_type must match an enum constant name exactly or valueOf throws
        // IllegalArgumentException, while a missing external_identifier becomes an empty string.
        reductionType = ReductionType.valueOf(json.getString("reduction_type"))
    }
}
