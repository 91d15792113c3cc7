/*
 * Sends every backend call as a JSON-over-HTTP request and hands results back on the main thread.
 * request is the single path: on a shared pool it writes an optional JSON body, reads the success
 * or error stream, parses it into a JSONObject, then posts either the success or the failure
 * callback to the main looper. The public methods build bodies with positionJson, searchJson and
 * equipmentsJson, then map the answer into models inline or through handler objects. The pool is
 * shared by all instances and has two threads, so at most two requests run at once and answers may
 * arrive in any order.
 */
package io.ralbetia.api

import android.os.Handler
import android.os.Looper
import io.ralbetia.core.Ralbetia
import io.ralbetia.models.backend.PBooking
import io.ralbetia.models.backend.PDRTProposition
import io.ralbetia.models.backend.PFixedLineProposition
import io.ralbetia.models.backend.PPersonalEquipment
import io.ralbetia.models.backend.PPersonalEquipmentCategory
import io.ralbetia.models.backend.PPosition
import io.ralbetia.models.backend.PReduction
import io.ralbetia.models.backend.PRequestInfo
import io.ralbetia.models.backend.PRestError
import io.ralbetia.models.backend.PRidePropositionReduction
import io.ralbetia.models.backend.PWallet
import io.ralbetia.models.backend.formatApiDate
import io.ralbetia.models.backend.interfaces.PRideProposition
import io.ralbetia.models.backend.objectList
import io.ralbetia.models.backend.stringOrNull
import io.ralbetia.models.frontend.payment.CreditsPack
import io.ralbetia.models.frontend.payment.PaymentParams
import io.ralbetia.services.RequestType
import io.ralbetia.services.TimeRestrictionType
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.concurrent.Executors

/**
 * The HTTP+JSON client of the backend. Requests run on a small background executor; every
 * callback is posted to the main thread. A failure gets the backend's message and code, or code -1
 * when the backend could not be reached or answered something unreadable.
 */
class PAPIManager(baseUrl: String) {

    /**
     * Trailing slashes are cut, so a base ending in '/' followed by a path such as "/cards" gives
     * one slash, not two.
     */
    private val baseUrl = baseUrl.trimEnd('/')
    /**
     * Posting through the main looper makes every callback run on the UI thread, whichever pool
     * thread did the work.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Performs one call. success only sees a 2xx answer. A status of 400 or more, or a 3xx the
     * connection did not follow, reaches failure with the body's message (else "Error <status>"),
     * its code field (else the HTTP status) and the parsed body. Any exception while connecting,
     * writing, reading or parsing becomes failure with code -1 and no JSON.
     */
    internal fun request(
        method: String,
        path: String,
        body: JSONObject?,
        success: (JSONObject) -> Unit,
        failure: (String, Int, JSONObject?) -> Unit
    ) {
        // The whole exchange runs off the main thread. Its outcome is captured as a closure and
        // only invoked after posting, so callbacks never run on a pool thread.
        executor.execute {
            // try is used as an expression here: each branch yields the lambda to post, so exactly
            // one callback is chosen per request.
            val answer: () -> Unit = try {
                val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
                connection.requestMethod = method
                // Ten seconds to connect and thirty to read. A timeout throws and ends in the
                // outer catch with code -1.
                connection.connectTimeout = 10_000
                connection.readTimeout = 30_000
                connection.setRequestProperty("Accept", "application/json")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The body is written before responseCode is read, because reading the code
                    // sends the request, after which the output stream can no longer be written.
                    connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val status = connection.responseCode
                // Error statuses put their body on errorStream, and inputStream would throw for
                // them. errorStream may be null when there is no body, which the next line turns
                // into empty text.
                val stream = if (status < 400) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
                connection.disconnect()
                // A blank body becomes an empty object. A body that is not JSON throws
                // JSONException here and goes to the outer catch as code -1.
                val json = if (text.isBlank()) JSONObject() else JSONObject(text)
                // Example: a 404 answering {"message":"Unknown card"} gives failure("Unknown
                // card", 404, json); a 500 with an empty body gives failure("Error 500", 500, {}).
                if (status in 200..299) {
                    {
                        // Success callbacks read with getString, getInt and the like, which throw
                        // JSONException on a missing key. Catching it here turns that into a
                        // failure with code -1 and the raw JSON instead of an exception on the
                        // main thread.
                        try {
                            success(json)
                        } catch (e: JSONException) {
                            failure("Unreadable answer: ${e.message}", -1, json)
                        }
                    }
                } else {
                    { failure(json.stringOrNull("message") ?: "Error $status", json.optInt("code", status), json) }
                }
            } catch (e: Exception) {
                { failure(e.message ?: e.toString(), -1, null) }
            }
            mainHandler.post(answer)
        }
    }

    /**
     * Adapts a two-argument failure callback to request's three-argument form by ignoring the raw
     * error JSON.
     */
    internal fun failureOf(failure: (String, Int) -> Unit): (String, Int, JSONObject?) -> Unit =
        { message, code, _ -> failure(message, code) }

    /**
     * Builds one place for a request. location_id is always present, as JSON null when none is
     * given. A non-empty address wins over coordinates, and a null position sends only
     * location_id. Example: address "" at 48.1, -1.6 with id 7 gives {location_id:7,
     * latitude:48.1, longitude:-1.6}.
     */
    private fun positionJson(position: PPosition?, locationId: Int?): JSONObject {
        val json = JSONObject().put("location_id", locationId ?: JSONObject.NULL)
        if (position != null) {
            if (position.address.isNotEmpty()) json.put("address", position.address)
            else json.put("latitude", position.latitude).put("longitude", position.longitude)
        }
        return json
    }

    /**
     * Shared body of the single-date and multi-date searches; callers add datetime or datetimes
     * afterwards. Enums travel by their name. Each equipment category becomes one entry with its
     * id, name and count, and an empty map sends an empty array.
     */
    private fun searchJson(
        requestType: RequestType,
        totalSeats: Int,
        accessSeats: Int,
        personalEquipments: HashMap<PPersonalEquipmentCategory, Int>,
        timeRestriction: TimeRestrictionType,
        departurePosition: PPosition?,
        departureLocationId: Int?,
        destinationPosition: PPosition?,
        destinationLocationId: Int?
    ): JSONObject {
        val equipments = JSONArray()
        personalEquipments.forEach { (category, count) ->
            equipments.put(JSONObject().put("category_id", category.id).put("category_name", category.categoryName).put("count", count))
        }
        return JSONObject()
            .put("request_type", requestType.name)
            .put("total_seats", totalSeats)
            .put("access_seats", accessSeats)
            .put("personal_equipments", equipments)
            .put("time_restriction", timeRestriction.name)
            .put("departure", positionJson(departurePosition, departureLocationId))
            .put("destination", positionJson(destinationPosition, destinationLocationId))
    }

    /**
     * One entry per equipment, with its id and requested flag, in list order.
     */
    private fun equipmentsJson(personalEquipments: List<PPersonalEquipment>): JSONArray {
        val equipments = JSONArray()
        personalEquipments.forEach { equipments.put(JSONObject().put("id", it.id).put("requested", it.requestedEquipment)) }
        return equipments
    }

    fun getParameters(success: (parameters: JSONObject) -> Unit, failure: (error: String, errorCode: Int) -> Unit) {
        request("GET", "/parameters", null, success, failureOf(failure))
    }

    /**
     * Takes no separate failure callback: both handlers report through ready, whose map pairs each
     * equipment with an error or null. The territory id goes in the query string and is also
     * handed to the success handler.
     */
    fun getPersonalEquipments(territoryId: Int, ready: (personalEquipments: HashMap<PPersonalEquipment, PRestError?>) -> Unit) {
        request("GET", "/personal_equipments?territory_id=$territoryId", null,
            PersonalEquipmentsHandler(ready, this, territoryId), PersonalEquipmentsFailureHandler(ready))
    }

    fun getCategoriesOfPersonalEquipment(
        territoryId: Int,
        personalEquipmentId: Int,
        success: (categories: List<PPersonalEquipmentCategory>?) -> Unit,
        failure: (errorMessage: String, errorCode: Int?) -> Unit
    ) {
        // A null error message from the failure handler is passed on as an empty string, while the
        // code stays nullable.
        request("GET", "/personal_equipments/$personalEquipmentId/categories?territory_id=$territoryId", null,
            CategoriesSuccessHandler(success), CategoriesFailureHandler { error, code -> failure(error ?: "", code) })
    }

    fun getFixedLines(
        dateTime: Date,
        departure: PPosition,
        destination: PPosition,
        success: (fixedLines: List<PFixedLineProposition>) -> Unit,
        failure: (errorMessage: String?, errorCode: Int?) -> Unit
    ) {
        // The positions are sent without a location id, so each location_id is JSON null.
        val body = JSONObject()
            .put("datetime", formatApiDate(dateTime))
            .put("departure", positionJson(departure, null))
            .put("destination", positionJson(destination, null))
        request("POST", "/fixed_lines", body, { json ->
            success(json.objectList("results").map { PFixedLineProposition(it) })
        }, failureOf(failure))
    }

    /**
     * Searches one date. Absent positions reach the response handler as empty PPosition objects,
     * and null entries are removed from the propositions before onSuccess. The handler's own
     * failure path and request's failure path both end in onFailure.
     */
    fun getRidesMultinode(
        requestType: RequestType,
        totalSeats: Int,
        accessSeats: Int,
        personalEquipments: HashMap<PPersonalEquipmentCategory, Int>,
        date: Date,
        timeRestriction: TimeRestrictionType,
        departurePosition: PPosition?,
        departureLocationId: Int?,
        destinationPosition: PPosition?,
        destinationLocationId: Int?,
        includeFixedLines: Boolean,
        onSuccess: (info: PRequestInfo, standardNodeProposition: PRideProposition, propositions: List<PRideProposition>, message: String) -> Unit,
        onFailure: (message: String, code: Int?) -> Unit
    ) {
        val body = searchJson(requestType, totalSeats, accessSeats, personalEquipments, timeRestriction,
            departurePosition, departureLocationId, destinationPosition, destinationLocationId)
            .put("datetime", formatApiDate(date))
        request("POST", "/rides/search", body,
            RidesMultinodeResponseHandler(includeFixedLines, this, date,
                departurePosition ?: PPosition(), destinationPosition ?: PPosition(),
                success = { info, standard, propositions, message -> onSuccess(info, standard, propositions.filterNotNull(), message) },
                failure = { error, code -> onFailure(error ?: "", code) }),
            failureOf(onFailure))
    }

    /**
     * One search for several dates. Each date of [completion]'s map (in the order given) holds
     * either a PRestError or a list: propositions, request info, standard-node proposition, message.
     */
    fun getRidesMultinodeForMultidate(
        requestType: RequestType,
        totalSeats: Int,
        accessSeats: Int,
        personalEquipments: HashMap<PPersonalEquipmentCategory, Int>,
        dates: List<Date>,
        timeRestriction: TimeRestrictionType,
        departurePosition: PPosition?,
        departureLocationId: Int?,
        destinationPosition: PPosition?,
        destinationLocationId: Int?,
        completion: (results: HashMap<Date, Any>) -> Unit
    ) {
        // Dates are sent in list order and the answer is read back by index, so result i belongs
        // to dates[i]. If there are fewer results than dates, the extra dates are left out of the
        // map.
        val datetimes = JSONArray()
        dates.forEach { datetimes.put(formatApiDate(it)) }
        val body = searchJson(requestType, totalSeats, accessSeats, personalEquipments, timeRestriction,
            departurePosition, departureLocationId, destinationPosition, destinationLocationId)
            .put("datetimes", datetimes)
        request("POST", "/rides/search/multidate", body, { json ->
            val results = LinkedHashMap<Date, Any>()
            // Each result holds either an error object, stored as a PRestError, or a response. A
            // response is parsed synchronously by the same handler as the single-date search, with
            // fixed lines off.
            json.objectList("results").forEachIndexed { index, result ->
                val date = dates[index]
                val error = result.optJSONObject("error")
                if (error != null) {
                    // getString and getInt throw for an error object without a message or code.
                    // request catches that JSONException, so every date then gets the same
                    // PRestError with code -1.
                    results[date] = PRestError(error.getString("message"), error.getInt("code"))
                } else {
                    RidesMultinodeResponseHandler(false, this, date,
                        departurePosition ?: PPosition(), destinationPosition ?: PPosition(),
                        success = { info, standard, propositions, message ->
                            results[date] = arrayListOf(propositions.filterNotNull(), info, standard, message)
                        },
                        failure = { error, code -> results[date] = PRestError(error ?: "", code) }
                    ).invoke(result.getJSONObject("response"))
                }
            }
            completion(results)
        }, { error, code, _ ->
            val results = LinkedHashMap<Date, Any>()
            // A failed call, whether network, HTTP error or unreadable answer, marks every date
            // with the same PRestError, so completion still gets one entry per date.
            dates.forEach { date -> results[date] = PRestError(error, code) }
            completion(results)
        })
    }

    fun checkPromoCode(
        promoCode: String,
        requestId: Int,
        propositionId: Int,
        success: (price: Float, remainingUsageCount: Int, message: String) -> Unit,
        failure: (error: String, code: Int) -> Unit
    ) {
        val body = JSONObject().put("promo_code", promoCode).put("request_id", requestId).put("proposition_id", propositionId)
        request("POST", "/promo_codes/check", body, PromoCodeResponseHandler(success), failureOf(failure))
    }

    fun getApplicableDiscountForProposition(
        propositionId: Int,
        success: (reductions: List<PReduction>) -> Unit,
        failure: (error: String, code: Int) -> Unit
    ) {
        request("GET", "/propositions/$propositionId/discounts", null, { json ->
            success(json.objectList("results").map { PReduction(it) })
        }, failureOf(failure))
    }

    fun getCustomerPropositionPrice(
        proposition: PDRTProposition,
        reductions: JSONArray?,
        promoCode: String?,
        success: (proposition: PDRTProposition, reductions: ArrayList<PRidePropositionReduction>) -> Unit,
        failure: (error: String, code: Int) -> Unit
    ) {
        // An absent reductions array or promo code is sent as an explicit JSON null, not omitted.
        val body = JSONObject()
            .put("reductions", reductions ?: JSONObject.NULL)
            .put("promo_code", promoCode ?: JSONObject.NULL)
        // The proposition object itself is given to the success handler, which hands it back with
        // its prices. A missing error code becomes -1.
        request("POST", "/propositions/${proposition.id}/price", body,
            PropositionPriceSuccessHandler(proposition, success),
            CustomerPropositionFailureHandler { error, code -> failure(error ?: "", code ?: -1) })
    }

    fun validateBooking(
        bookingId: Int,
        propositionId: Int,
        personalEquipments: List<PPersonalEquipment>,
        paymentParams: PaymentParams,
        promoCode: String?,
        reductions: JSONArray?,
        success: (booking: PBooking, message: String?) -> Unit,
        failure: (error: String, code: Int) -> Unit
    ) {
        // bookingId travels under the request_id key.
        val body = JSONObject()
            .put("request_id", bookingId)
            .put("proposition_id", propositionId)
            .put("personal_equipments", equipmentsJson(personalEquipments))
            .put("payment", paymentParams.toJSON())
            .put("promo_code", promoCode ?: JSONObject.NULL)
            .put("reductions", reductions ?: JSONObject.NULL)
        // booking is required in the answer; if it is missing, getJSONObject throws and the caller
        // sees failure code -1. message may be absent or null.
        request("POST", "/bookings/validate", body, { json ->
            success(PBooking(json.getJSONObject("booking")), json.stringOrNull("message"))
        }, failureOf(failure))
    }

    /**
     * Validates one booking per request id (the map's key); the status map is keyed by each
     * proposition's pickup date. When the call itself fails, every date is false.
     */
    fun validateBookings(
        propositions: HashMap<Int, PDRTProposition>,
        personalEquipments: List<PPersonalEquipment>,
        completion: (bookingsStatus: HashMap<Date, Boolean>, message: String?) -> Unit
    ) {
        // One entry per map pair. The promo code is sent by its name, or as JSON null.
        val bookings = JSONArray()
        propositions.forEach { (requestId, proposition) ->
            bookings.put(JSONObject().put("request_id", requestId).put("proposition_id", proposition.id)
                .put("promo_code", proposition.promoCode?.name ?: JSONObject.NULL))
        }
        val body = JSONObject().put("bookings", bookings).put("personal_equipments", equipmentsJson(personalEquipments))
        request("POST", "/bookings/validate_multiple", body, { json ->
            val status = HashMap<Date, Boolean>()
            // Answers are matched back through request_id, and an id not in the map is skipped.
            // Two propositions with the same pickup date share one status entry, and the later
            // result wins.
            json.objectList("results").forEach { result ->
                propositions[result.getInt("request_id")]?.let { status[it.pickupDateTime] = result.getBoolean("validated") }
            }
            completion(status, json.stringOrNull("message"))
        }, { error, _, _ ->
            val status = HashMap<Date, Boolean>()
            // On failure every pickup date is set to false, and the error text is passed in place
            // of the message.
            propositions.values.forEach { status[it.pickupDateTime] = false }
            completion(status, error)
        })
    }

    fun getCreditBalance(success: (creditAmount: Double) -> Unit, failure: (error: String, errorCode: Int) -> Unit) {
        // getDouble throws when credit_balance is missing, which request turns into failure code
        // -1.
        request("GET", "/credits/balance", null, { json -> success(json.getDouble("credit_balance")) }, failureOf(failure))
    }

    fun getCreditPurchaseConditions(
        success: (creditsPacks: List<CreditsPack>, message: String?) -> Unit,
        failure: (errorMessage: String, errorCode: Int) -> Unit
    ) {
        request("GET", "/credits/packs", null, { json ->
            success(json.objectList("results").map { CreditsPack(it) }, json.stringOrNull("message"))
        }, failureOf(failure))
    }

    fun purchaseCredits(
        value: Float,
        price: Float,
        paymentParams: PaymentParams?,
        onSuccessListener: (wallet: PWallet, successMessage: String?) -> Unit,
        onErrorListener: (errorMessage: String, errorCode: Int) -> Unit
    ) {
        // The floats are widened to Double for the JSON. A null paymentParams sends payment as
        // JSON null.
        val body = JSONObject()
            .put("value", value.toDouble())
            .put("price", price.toDouble())
            .put("payment", paymentParams?.toJSON() ?: JSONObject.NULL)
        // The whole answer object is read as the wallet.
        request("POST", "/credits/purchase", body, { json ->
            onSuccessListener(PWallet(json), json.stringOrNull("message"))
        }, failureOf(onErrorListener))
    }

    fun getPhoneNumberValidationCode(
        phoneNumber: String,
        success: (message: String) -> Unit,
        failure: (error: String, errorCode: Int) -> Unit
    ) {
        request("POST", "/customer/phone/code", JSONObject().put("phone_number", phoneNumber),
            { json -> success(json.getString("message")) }, failureOf(failure))
    }

    /**
     * On success the signed-in user's number is the validated one.
     */
    fun validatePhoneNumber(
        phoneNumber: String,
        code: String,
        success: (phoneNumber: String, message: String) -> Unit,
        failure: (error: String, errorCode: Int) -> Unit
    ) {
        request("POST", "/customer/phone/validate", JSONObject().put("phone_number", phoneNumber).put("code", code), { json ->
            val validatedNumber = json.getString("phone_number")
            // The signed-in user, if any, is updated before success runs, using the number the
            // backend returns rather than the one sent.
            Ralbetia.user?.let {
                it.phoneNumber = validatedNumber
                it.isPhoneValidated = true
            }
            success(validatedNumber, json.getString("message"))
        }, failureOf(failure))
    }

    companion object {
        /**
         * Shared by every PAPIManager, so a new manager from another setup call still uses this
         * pool. Its two threads cap concurrent requests.
         */
        private val executor = Executors.newFixedThreadPool(2)
    }
}
