/*
 * Models one personal equipment item that can be built from a JSON object, passed between Android
 * components as a Parcelable, or shallow-copied. The JSON constructor sets only id, name and
 * external identifier, and records read failures in errorOnReadable rather than throwing;
 * categories and requestedEquipment keep their defaults there. The Parcel constructor must read
 * fields in the same order writeToParcel writes them.
 */
package io.ralbetia.models.backend

import android.os.Parcel
import android.os.Parcelable
import io.ralbetia.models.frontend.PModel
import org.json.JSONException
import org.json.JSONObject

class PPersonalEquipment(): PModel {
    override var errorOnReadable:HashMap<String,String> = HashMap()
    override var json:JSONObject = JSONObject()
    /**
     * -1 marks an id that was missing, null or unreadable in the JSON.
     */
    override var id = -1
    var name              = ""
    var externalIdentifier= ""
    var categories: List<PPersonalEquipmentCategory> = ArrayList()

    var requestedEquipment = 0

    constructor(parcel: Parcel) : this() {
        parcel.run {
            id = readInt()
            readString()?.let { name = it }
            readString()?.let { externalIdentifier = it }
            requestedEquipment = readInt()
            // A null list from the parcel leaves categories as the empty default.
            createTypedArrayList(PPersonalEquipmentCategory.CREATOR)?.let { categories = it.toList() }
        }
    }

    constructor(json:JSONObject):this(){
        try {
            this.json = json

            // For example, a missing id or "id": null gives -1 with no error, while "id": "abc"
            // stores an entry under "id" in errorOnReadable and also gives -1.
            id                 = readOrNull("id") { getInt(it) } ?: -1
            name               = readOrNull("name") { getString(it) } ?: ""
            externalIdentifier = readOrNull("external_identifier") { getString(it) } ?: ""
        } catch (e: JSONException) {
            errorOnReadable[e.toString()] = e.stackTraceToString()
        }
    }

    // Returns null for missing/null fields; parse errors are recorded under the field key.
    private fun <T> readOrNull(key: String, read: JSONObject.(String) -> T): T? {
        return try {
            // isNull is true for a missing key as well as an explicit JSON null, so neither case
            // is logged as an error.
            if (json.isNull(key)) null else json.read(key)
        } catch (e: JSONException) {
            errorOnReadable[key] = e.toString()
            null
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            // Order is id, name, external identifier, requested count, categories; the Parcel
            // constructor relies on it.
            writeInt(id)
            writeString(name)
            writeString(externalIdentifier)
            writeInt(requestedEquipment)
            writeTypedList(categories)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The copy shares the same errorOnReadable map, JSONObject and categories list references, so
     * mutating one object's map or JSON shows through the other.
     */
    fun copyObject():PPersonalEquipment{
        return PPersonalEquipment().apply {
            errorOnReadable = this@PPersonalEquipment.errorOnReadable
            json      = this@PPersonalEquipment.json
            id   = this@PPersonalEquipment.id
            requestedEquipment = this@PPersonalEquipment.requestedEquipment
            name = this@PPersonalEquipment.name
            externalIdentifier = this@PPersonalEquipment.externalIdentifier
            categories = this@PPersonalEquipment.categories
        }
    }

    companion object CREATOR : Parcelable.Creator<PPersonalEquipment> {
        override fun createFromParcel(parcel: Parcel): PPersonalEquipment {
            return PPersonalEquipment(parcel)
        }

        override fun newArray(size: Int): Array<PPersonalEquipment?> {
            return arrayOfNulls(size)
        }
    }
}
