/*
 * Builds an equipment category from a server JSON object and passes it between Android components
 * as a Parcel. The JSON constructor reads each field separately and falls back to a default (-1,
 * false or "") when the key is missing or null. A value of the wrong type is recorded in
 * errorOnReadable under its key instead of being thrown. The Parcel constructor and writeToParcel
 * are a pair that must handle the same fields in the same order, and CREATOR lets Android rebuild
 * instances through that pair.
 */
package io.ralbetia.models.backend

import android.os.Parcel
import android.os.Parcelable
import io.ralbetia.models.backend.parameters.PServerParameters
import io.ralbetia.models.frontend.PModel
import org.json.JSONException
import org.json.JSONObject

class PPersonalEquipmentCategory() : PModel, PServerParameters.Feature() {
    override var errorOnReadable: HashMap<String,String> = HashMap()
    override var json: JSONObject = JSONObject()
    override var id: Int = -1
    override var isEnable: Boolean = false
    var categoryName: String = ""
    var name: String = ""
    var alias: String = ""
    var seatMax: Int = -1
    var seatSize: Int = -1
    var display: String = ""
    var requireStandardSeat: Boolean = false
    /**
     * isNull is true both for an absent key and for a JSON null, so neither case is logged. Only a
     * value of the wrong type lands in errorOnReadable, and that field still gets its default.
     */
    constructor(categoryName: String, json: JSONObject) : this() {
        try {
            this.categoryName = categoryName
            this.json = json

            //For all fields : set to a default value if unable to read the json

            this.id = try { if (!json.isNull("id")) json.getInt("id") else null } catch (e: JSONException) { errorOnReadable["id"] = e.toString(); null } ?: -1
            this.isEnable = try { if (!json.isNull("enabled")) json.getBoolean("enabled") else null } catch (e: JSONException) { errorOnReadable["enabled"] = e.toString(); null } ?: false

            this.name = try { if (!json.isNull("name")) json.getString("name") else null } catch (e: JSONException) { errorOnReadable["name"] = e.toString(); null } ?: ""
            this.alias = try { if (!json.isNull("alias")) json.getString("alias") else null } catch (e: JSONException) { errorOnReadable["alias"] = e.toString(); null } ?: ""

            // The seat limit key depends on the category: for example, categoryName "bike" reads
            // "max_bike_seats_in_bus".
            val keyMaxSeats = "max_${categoryName}_seats_in_bus"
            this.seatMax = try { if (!json.isNull(keyMaxSeats)) json.getInt(keyMaxSeats) else null } catch (e: JSONException) { errorOnReadable[keyMaxSeats] = e.toString(); null } ?: -1
            this.seatSize = try { if (!json.isNull("nb_seats")) json.getInt("nb_seats") else null } catch (e: JSONException) { errorOnReadable["nb_seats"] = e.toString(); null } ?: -1

            this.requireStandardSeat = try { if (!json.isNull("requires_standard_seat")) json.getBoolean("requires_standard_seat") else null } catch (e: JSONException) { errorOnReadable["requires_standard_seat"] = e.toString(); null } ?: false

            this.display = try { if (!json.isNull("display")) json.getString("display") else null } catch (e: JSONException) { errorOnReadable["display"] = e.toString(); null } ?: ""

        } catch (e: JSONException) {
            // Any exception escaping the per-field handlers is stored under its own text rather
            // than under a field name.
            errorOnReadable[e.toString()] = e.stackTraceToString()
        }
    }


    /**
     * Fields are read in exactly the order writeToParcel writes them, so moving one read or write
     * misaligns every later field. A null string leaves the property at its default.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        // Booleans travel as a byte, 1 for true and 0 for false.
        isEnable = parcel.readByte() != 0.toByte()
        parcel.readString()?.let { categoryName = it }
        parcel.readString()?.let { name = it }
        parcel.readString()?.let { alias = it }
        seatMax = parcel.readInt()
        seatSize = parcel.readInt()
        requireStandardSeat = parcel.readByte() != 0.toByte()
        parcel.readString()?.let { display = it }
    }

    companion object CREATOR : Parcelable.Creator<PPersonalEquipmentCategory> {
        override fun createFromParcel(parcel: Parcel): PPersonalEquipmentCategory {
            return PPersonalEquipmentCategory(parcel)
        }

        override fun newArray(size: Int): Array<PPersonalEquipmentCategory?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Only these nine values are written, so json and errorOnReadable come back empty on the
     * receiving side.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeByte(if (isEnable) 1 else 0)
        parcel.writeString(categoryName)
        parcel.writeString(name)
        parcel.writeString(alias)
        parcel.writeInt(seatMax)
        parcel.writeInt(seatSize)
        parcel.writeByte(if (requireStandardSeat) 1 else 0)
        parcel.writeString(display)
    }

    override fun describeContents(): Int {
        return 0
    }
}
