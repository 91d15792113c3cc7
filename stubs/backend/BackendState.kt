/*
 * STAND-IN backend's in-memory state and rules (see BackendStub). Seeded from backend-data.json;
 * every answer is computed here from the request: stops, ride slots, seats against capacity,
 * prices with reductions and promo codes, bookings paid by credits / card / Payzone (through the
 * PaymentGateway stand-in), credits, cards, phone codes (through the SmsSender stand-in).
 */
package io.ralbetia.stubs.backend

import io.ralbetia.stubs.stripe.StripeClient
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

fun formatDate(date: Date): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date)

fun parseDate(text: String): Date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(text)!!

private fun round2(value: Double) = (value * 100).roundToLong() / 100.0

class BackendState(private val data: JSONObject, private val baseUrl: String, private val gateway: PaymentGateway, private val sms: SmsSender) {

    class RideRequest(val seatsNeeded: Int, var validated: Boolean = false)

    class Proposition(
        val id: Int, val requestId: Int, val pickup: Date, val dropoff: Date,
        val from: JSONObject, val to: JSONObject, val seats: Int, val unitPrice: Double, val reductionsInfo: JSONArray
    )

    private class PayzoneSession(val amount: Double, var paid: Boolean = false, var used: Boolean = false)

    val territory: JSONObject = data.getJSONObject("territory")
    private val parameters = data.getJSONObject("parameters")
    private val capacity = parameters.getInt("max_standard_seats")
    private val accessCapacity = parameters.getInt("max_access_seats")

    /** The equipment categories of the parameters: id, category_name, nb_seats, max_in_bus. */
    private val equipmentCategories = parameters.getJSONObject("personal_equipment_categories").let { all ->
        all.keys().asSequence().map { name ->
            val category = all.getJSONObject(name)
            JSONObject().put("id", category.getInt("id")).put("category_name", name)
                .put("nb_seats", category.getInt("nb_seats")).put("max_in_bus", category.getInt("max_${name}_seats_in_bus"))
        }.toList()
    }
    val customer: JSONObject = data.getJSONObject("customer")
    private val stops = data.getJSONArray("stops").objects()
    private val reductions = data.getJSONArray("reductions").objects()
    private val promoCodes = data.getJSONArray("promo_codes").objects()
    private val promoUsage = HashMap<String, Int>()
    private val requests = HashMap<Int, RideRequest>()
    private val propositions = HashMap<Int, Proposition>()
    private val bookedSeats = HashMap<Long, Int>()
    val bookings = mutableListOf<JSONObject>()
    private val cards = data.getJSONArray("cards").objects().toMutableList()
    private val payzoneSessions = HashMap<String, PayzoneSession>()
    private val phoneCodes = HashMap<String, String>()
    private val random = Random()
    private var nextId = 100

    private fun newId() = ++nextId

    // ---- parameters, customer, phone ----

    fun parameters(): JSONObject = parameters

    private fun customerReductions(): List<JSONObject> {
        val ids = customer.getJSONArray("reductions")
        return (0 until ids.length()).mapNotNull { i -> reductions.find { it.getInt("id") == ids.getInt(i) } }
    }

    /** Sign-in: a number not validated yet, with no code pending, is sent one, as sign-up would. */
    fun customerInfo(): JSONObject {
        val phone = customer.getString("phone_number")
        if (!customer.getBoolean("phone_validated") && phone !in phoneCodes) sendPhoneCode(JSONObject().put("phone_number", phone))
        return JSONObject(customer.toString())
            .put("reductions", JSONArray(customerReductions().map { JSONObject(it.toString()) }))
            .put("referral_code", JSONObject().put("name", customer.getString("referral_code")))
    }

    fun sendPhoneCode(body: JSONObject): JSONObject {
        val phone = body.getString("phone_number").replace(" ", "")
        if (!Regex("\\+?[0-9]{8,15}").matches(phone)) throw ApiError(400, 720, "Invalid phone number")
        val code = String.format(Locale.US, "%04d", random.nextInt(10000))
        phoneCodes[phone] = code
        sms.sendCode(phone, code)
        return JSONObject().put("message", "A validation code was sent to $phone")
    }

    fun validatePhone(body: JSONObject): JSONObject {
        val phone = body.getString("phone_number").replace(" ", "")
        val expected = phoneCodes[phone] ?: throw ApiError(404, 722, "No code was requested for this number")
        if (body.getString("code").trim() != expected) throw ApiError(400, 723, "Wrong validation code")
        phoneCodes.remove(phone)
        customer.put("phone_number", phone).put("phone_validated", true)
        return JSONObject().put("message", "Phone number validated").put("phone_number", phone)
    }

    // ---- stops and ride search ----

    private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        return 6371 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    private fun stopDistance(a: JSONObject, b: JSONObject) =
        distanceKm(a.getDouble("latitude"), a.getDouble("longitude"), b.getDouble("latitude"), b.getDouble("longitude"))

    /** The stop given by id, else the one matching the address, else the nearest within walking distance. */
    private fun resolveStop(position: JSONObject?, label: String): JSONObject {
        position ?: throw ApiError(400, 610, "Missing $label")
        if (!position.isNull("location_id")) {
            return stops.find { it.getInt("id") == position.getInt("location_id") }
                ?: throw ApiError(404, 611, "Unknown $label stop")
        }
        val address = position.optString("address", "").trim()
        if (address.isNotEmpty()) {
            return stops.find { stop ->
                stop.getString("name").contains(address, true) || stop.getString("address").contains(address, true) ||
                    address.contains(stop.getString("name"), true)
            } ?: throw ApiError(404, 612, "No stop found for the $label address \"$address\"")
        }
        val lat = position.optDouble("latitude", Double.NaN)
        val lng = position.optDouble("longitude", Double.NaN)
        if (lat.isNaN() || lng.isNaN()) throw ApiError(400, 610, "Missing $label")
        val nearest = stops.minByOrNull { distanceKm(lat, lng, it.getDouble("latitude"), it.getDouble("longitude")) }!!
        if (distanceKm(lat, lng, nearest.getDouble("latitude"), nearest.getDouble("longitude")) > territory.getDouble("max_walk_km")) {
            throw ApiError(404, 612, "No stop near the $label")
        }
        return nearest
    }

    private fun equipmentSeats(requested: JSONArray?): Int {
        var seats = 0
        val categories = equipmentCategories
        requested?.objects()?.forEach { item ->
            val count = item.getInt("count")
            val category = categories.find { it.getString("category_name") == item.optString("category_name") }
                ?: categories.find { it.getInt("id") == item.optInt("category_id", -1) }
                ?: throw ApiError(400, 619, "Unknown equipment category")
            if (count > category.getInt("max_in_bus")) {
                throw ApiError(400, 618, "At most ${category.getInt("max_in_bus")} ${category.getString("category_name")} per vehicle")
            }
            seats += count * category.getInt("nb_seats")
        }
        return seats
    }

    private fun rideMinutes(from: JSONObject, to: JSONObject): Int =
        ceil(stopDistance(from, to) / territory.getDouble("speed_kmh") * 60).toInt() + territory.getInt("boarding_minutes")

    private fun hasRoom(pickup: Date, seatsNeeded: Int) =
        (bookedSeats[pickup.time] ?: 0) + seatsNeeded <= capacity

    private fun perPassengerDiscount(reduction: JSONObject, unitPrice: Double): Double =
        if (reduction.getString("reduction_type") == "PERCENTAGE") round2(unitPrice * reduction.getDouble("value") / 100)
        else min(reduction.getDouble("value"), unitPrice)

    fun search(body: JSONObject): JSONObject = computeSearch(body, parseDate(body.getString("datetime")))

    fun searchMultidate(body: JSONObject): JSONObject {
        val results = JSONArray()
        body.getJSONArray("datetimes").let { dates ->
            for (i in 0 until dates.length()) {
                val result = JSONObject().put("datetime", dates.getString(i))
                try {
                    result.put("response", computeSearch(body, parseDate(dates.getString(i))))
                } catch (e: ApiError) {
                    result.put("error", JSONObject().put("message", e.message).put("code", e.code))
                }
                results.put(result)
            }
        }
        return JSONObject().put("results", results)
    }

    private fun computeSearch(body: JSONObject, requested: Date): JSONObject {
        val from = resolveStop(body.optJSONObject("departure"), "departure")
        val to = resolveStop(body.optJSONObject("destination"), "destination")
        if (from.getInt("id") == to.getInt("id")) throw ApiError(400, 613, "Departure and destination are the same stop")
        val seats = body.getInt("total_seats")
        if (seats < 1) throw ApiError(400, 614, "At least one seat must be requested")
        val access = body.optInt("access_seats", 0)
        if (access > accessCapacity) {
            throw ApiError(400, 615, "At most ${accessCapacity} wheelchair places per vehicle")
        }
        // Wheelchair places come on top of the standard seats: each kind has its own capacity.
        val seatsNeeded = seats - access + equipmentSeats(body.optJSONArray("personal_equipments"))
        if (seatsNeeded > capacity) {
            throw ApiError(400, 616, "Not enough room: $seatsNeeded seats needed, a vehicle has ${capacity}")
        }
        val rideMs = rideMinutes(from, to) * 60_000L
        val slot = territory.getInt("slot_minutes")
        val slotMs = slot * 60_000L
        val arrival = body.optString("time_restriction") == "ARRIVAL"
        val first = if (arrival) ((requested.time - rideMs) / slotMs) * slotMs
        else ((requested.time + slotMs - 1) / slotMs) * slotMs
        val day = Calendar.getInstance().apply { time = requested }.get(Calendar.DAY_OF_YEAR)
        val pickups = (0 until 24 * 60 / slot).asSequence()
            .map { k -> Date(if (arrival) first - k * slotMs else first + k * slotMs) }
            .filter { Calendar.getInstance().apply { time = it }.get(Calendar.DAY_OF_YEAR) == day }
            .filter { inService(it, rideMs) && it.time >= System.currentTimeMillis() - 60_000L }
            .filter { hasRoom(it, seatsNeeded) }
            .take(territory.getInt("propositions_per_search"))
            .sortedBy { it.time }
            .toList()
        if (pickups.isEmpty()) {
            throw ApiError(404, 620, "No ride available at this time (service from " +
                "${territory.getInt("service_start_hour")}:00 to ${territory.getInt("service_end_hour")}:00)")
        }
        val requestId = newId()
        val unitPrice = territory.getDouble("unit_price")
        // The customer's own pass applies to one passenger.
        val pass = customerReductions().firstOrNull()
        val reductionsInfo = JSONArray()
        pass?.let {
            reductionsInfo.put(JSONObject().put("reduction_id", it.getInt("id")).put("passengers_number", 1)
                .put("reduction_type", it.getString("reduction_type")))
        }
        val propositionsJson = JSONArray()
        pickups.forEach { pickup ->
            val proposition = Proposition(newId(), requestId, pickup, Date(pickup.time + rideMs), from, to,
                seats, unitPrice, reductionsInfo)
            propositions[proposition.id] = proposition
            propositionsJson.put(propositionJson(proposition, pass))
        }
        requests[requestId] = RideRequest(seatsNeeded)
        val info = JSONObject().put("id", requestId).put("requested_datetime", formatDate(requested))
            .put("seats", seats).put("proposed_datetimes", propositionsJson)
        return JSONObject()
            .put("message", "${pickups.size} rides found from ${from.getString("name")} to ${to.getString("name")}")
            .put("reservation_info", info)
            .put("standard_node", propositionsJson.getJSONObject(0))
    }

    /** The time of [date]'s day at [hour]:[minute]. */
    private fun dayAt(date: Date, hour: Int, minute: Int = 0): Long = Calendar.getInstance().apply {
        time = date; set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun inService(pickup: Date, rideMs: Long): Boolean =
        pickup.time >= dayAt(pickup, territory.getInt("service_start_hour")) &&
            pickup.time + rideMs <= dayAt(pickup, territory.getInt("service_end_hour"))

    private fun nodeJson(stop: JSONObject) = JSONObject(stop.toString())

    private fun propositionJson(p: Proposition, pass: JSONObject?): JSONObject {
        val discount = pass?.let { perPassengerDiscount(it, p.unitPrice) } ?: 0.0
        val initial = round2(p.unitPrice * p.seats)
        return JSONObject().put("id", p.id)
            .put("pickup_datetime", formatDate(p.pickup)).put("dropoff_datetime", formatDate(p.dropoff))
            .put("pickup_node", nodeJson(p.from)).put("dropoff_node", nodeJson(p.to))
            .put("seats", p.seats).put("initial_unit_price", p.unitPrice).put("initial_price", initial)
            .put("price", round2(initial - discount)).put("promo_code_discount_price", 0.0)
            .put("discount_percent", pass?.getDouble("value") ?: 0.0)
            .put("reductions_info", p.reductionsInfo)
    }

    fun fixedLines(body: JSONObject): JSONObject {
        val from = resolveStop(body.optJSONObject("departure"), "departure")
        val to = resolveStop(body.optJSONObject("destination"), "destination")
        val requested = parseDate(body.getString("datetime"))
        val results = JSONArray()
        data.getJSONArray("fixed_lines").objects().forEach { line ->
            val lineStops = line.getJSONArray("stops").let { s -> (0 until s.length()).map { s.getInt(it) } }
            val iFrom = lineStops.indexOf(from.getInt("id"))
            val iTo = lineStops.indexOf(to.getInt("id"))
            if (iFrom < 0 || iTo <= iFrom) return@forEach
            val step = line.getInt("minutes_between_stops") * 60_000L
            val departures = line.getJSONArray("departures")
            val start = (0 until departures.length()).map { i ->
                val (h, m) = departures.getString(i).split(":").map { it.toInt() }
                dayAt(requested, h, m)
            }.firstOrNull { it + iFrom * step >= requested.time } ?: return@forEach
            val pickup = Date(start + iFrom * step)
            val dropoff = Date(start + iTo * step)
            val lineJson = JSONObject().put("id", line.getInt("id")).put("code", line.getString("code"))
                .put("name", line.getString("name")).put("hex_color", line.getString("color"))
                .put("hex_text_color", line.getString("text_color"))
            val section = JSONObject().put("mode", line.getString("mode")).put("line", lineJson)
                .put("departure_node", nodeJson(from)).put("arrival_node", nodeJson(to))
                .put("departure_datetime", formatDate(pickup)).put("arrival_datetime", formatDate(dropoff))
            results.put(JSONObject().put("id", newId())
                .put("pickup_datetime", formatDate(pickup)).put("dropoff_datetime", formatDate(dropoff))
                .put("pickup_node", nodeJson(from)).put("dropoff_node", nodeJson(to))
                .put("sections", JSONArray().put(section)))
        }
        return JSONObject().put("results", results)
    }

    // ---- reductions, prices, promo codes ----

    private fun proposition(id: Int) = propositions[id] ?: throw ApiError(404, 630, "Unknown proposition")

    private fun weekday(date: Date) = Calendar.getInstance().apply { time = date }.get(Calendar.DAY_OF_WEEK)

    private fun applicable(reduction: JSONObject, p: Proposition): Boolean {
        val holds = customerReductions().any { it.getInt("id") == reduction.getInt("id") }
        val days = reduction.optJSONArray("weekdays")
        val dayOk = days == null || (0 until days.length()).any { days.getInt(it) == weekday(p.pickup) }
        return (holds || !reduction.getBoolean("requires_pass")) && dayOk
    }

    fun discounts(propositionId: Int): JSONObject {
        val p = proposition(propositionId)
        return JSONObject().put("results", JSONArray(reductions.filter { applicable(it, p) }.map { JSONObject(it.toString()) }))
    }

    /** Checks a promo code for a proposition whose price before the code is [price]; throws 691–696. */
    private fun checkPromo(name: String, p: Proposition, price: Double): JSONObject {
        val code = findPromo(name)
        if (p.pickup.after(parseDate(code.getString("expires")))) throw ApiError(400, 693, "This promo code has expired")
        if (remainingUses(code) <= 0) throw ApiError(400, 694, "This promo code has been used up")
        if (p.seats < code.getInt("min_seats")) {
            throw ApiError(400, 692, "This promo code needs at least ${code.getInt("min_seats")} passengers")
        }
        val days = code.optJSONArray("weekdays")
        if (days != null && (0 until days.length()).none { days.getInt(it) == weekday(p.pickup) }) {
            throw ApiError(400, 695, "This promo code is not valid on that day")
        }
        if (price < code.getDouble("min_price")) {
            throw ApiError(400, 696, "This promo code needs a ride of at least ${code.getDouble("min_price")}")
        }
        return code
    }

    private fun findPromo(name: String) =
        promoCodes.find { it.getString("name").equals(name.trim(), true) } ?: throw ApiError(404, 691, "Unknown promo code")

    private fun remainingUses(code: JSONObject) = code.getInt("usage_limit") - (promoUsage[code.getString("name")] ?: 0)

    /** The price of [p] with the reductions requested; none requested (null): the proposition's own. */
    private fun quote(p: Proposition, reductionsRequested: JSONArray?, promoCode: String?): JSONObject {
        val breakdown = JSONArray()
        var passengers = 0
        var totalDiscount = 0.0
        (reductionsRequested ?: p.reductionsInfo).objects().forEach { item ->
            val count = item.getInt("passengers_number")
            if (count <= 0) return@forEach
            val reduction = reductions.find { it.getInt("id") == item.getInt("reduction_id") }
                ?: throw ApiError(400, 631, "Unknown reduction")
            if (!applicable(reduction, p)) throw ApiError(400, 632, "${reduction.getString("name")} does not apply to this ride")
            passengers += count
            if (passengers > p.seats) throw ApiError(400, 633, "More reduced passengers than booked seats")
            val perPassenger = perPassengerDiscount(reduction, p.unitPrice)
            totalDiscount += perPassenger * count
            breakdown.put(JSONObject().put("reduction", JSONObject(reduction.toString())).put("passenger_number", count)
                .put("discounted_price", round2(p.unitPrice - perPassenger)).put("total_discount", round2(perPassenger * count)))
        }
        val initial = round2(p.unitPrice * p.seats)
        val price = round2(initial - totalDiscount)
        val result = JSONObject().put("initial_unit_price", p.unitPrice).put("initial_price", initial)
            .put("price_breakdown", breakdown)
        var promoDiscount = 0.0
        if (!promoCode.isNullOrBlank()) {
            val code = checkPromo(promoCode, p, price)
            promoDiscount = round2(
                if (code.getString("discount_type") == "PERCENTAGE") price * code.getDouble("value") / 100
                else min(code.getDouble("value"), price)
            )
            result.put("promo_code", JSONObject().put("name", code.getString("name"))
                .put("discount_type", code.getString("discount_type")).put("value", code.getDouble("value")))
        }
        return result.put("promo_code_discount_price", promoDiscount).put("price", round2(price - promoDiscount))
    }

    fun price(propositionId: Int, body: JSONObject): JSONObject =
        quote(proposition(propositionId), body.optJSONArray("reductions"), body.optString("promo_code").takeIf { !body.isNull("promo_code") })

    fun checkPromoCode(body: JSONObject): JSONObject {
        val p = proposition(body.getInt("proposition_id"))
        if (p.requestId != body.getInt("request_id")) throw ApiError(404, 630, "This proposition does not belong to that request")
        val name = body.getString("promo_code")
        val quote = quote(p, p.reductionsInfo, name)
        val code = findPromo(name)
        return JSONObject().put("reduced_price", quote.getDouble("price"))
            .put("remaining_usage_count", remainingUses(code))
            .put("message", "Promo code ${code.getString("name")} applied: -${quote.getDouble("promo_code_discount_price")}")
    }

    // ---- bookings ----

    private fun book(requestId: Int, propositionId: Int, promoCode: String?, reductionsRequested: JSONArray?, payment: JSONObject?): JSONObject {
        val request = requests[requestId] ?: throw ApiError(404, 640, "Unknown booking request")
        if (request.validated) throw ApiError(409, 641, "This booking is already validated")
        val p = proposition(propositionId)
        if (p.requestId != requestId) throw ApiError(404, 642, "This proposition does not belong to that request")
        if (!hasRoom(p.pickup, request.seatsNeeded)) throw ApiError(409, 643, "This ride is now full")
        val quote = quote(p, reductionsRequested, promoCode)
        val amount = quote.getDouble("price")
        // No payment given: paid on board, or free when nothing is due.
        val type = payment?.getString("type") ?: if (amount > 0) "ON_BOARD" else "FREE"
        when (type) {
            "FREE" -> if (amount > 0) throw ApiError(402, 650, "This ride is not free: $amount to pay")
            "ON_BOARD" -> if (!parameters.getJSONObject("payment_features").getJSONObject("on_board").getBoolean("enabled")) throw ApiError(400, 651, "Payment on board is not available")
            "CREDIT" -> {
                val balance = customer.getDouble("credit_balance")
                if (balance < amount) throw ApiError(402, 652, "Not enough credits: $amount needed, $balance available")
                customer.put("credit_balance", round2(balance - amount))
            }
            "CARD", "PAYZONE", "STRIPE" -> charge(payment!!, amount)
            else -> throw ApiError(400, 654, "Unknown payment type $type")
        }
        request.validated = true
        bookedSeats[p.pickup.time] = (bookedSeats[p.pickup.time] ?: 0) + request.seatsNeeded
        quote.optJSONObject("promo_code")?.let { promoUsage[it.getString("name")] = (promoUsage[it.getString("name")] ?: 0) + 1 }
        val booking = JSONObject().put("id", newId()).put("request_id", requestId).put("proposition_id", propositionId)
            .put("status", "VALIDATED").put("price", amount).put("payment_type", type)
            .put("pickup_datetime", formatDate(p.pickup)).put("dropoff_datetime", formatDate(p.dropoff))
            .put("pickup_node", nodeJson(p.from)).put("dropoff_node", nodeJson(p.to))
        bookings.add(booking)
        return booking
    }

    /**
     * Takes [amount]: a Stripe payment the Stripe stand-in (stubs/stripe) confirmed for it, a Payzone page paid
     * for it, or a card checked here, then charged through the gateway stand-in. Each is taken once.
     */
    private fun charge(payment: JSONObject, amount: Double) {
        val cents = (amount * 100).roundToInt()
        when {
            payment.getString("type") == "STRIPE" ->
                if (!StripeClient.capture(payment.optString("payment_intent_id"), cents)) throw ApiError(402, 653, "Payment not completed")
            payment.getString("type") == "PAYZONE" -> {
                val session = payzoneSessions[payment.getString("customer_token")]
                if (session == null || !session.paid || session.used || (session.amount * 100).roundToInt() != cents) {
                    throw ApiError(402, 653, "Payment not completed")
                }
                session.used = true
            }
            !payment.isNull("card_id") -> {
                if (cards.none { it.getInt("id") == payment.getInt("card_id") }) throw ApiError(404, 674, "Unknown card")
                if (!gateway.charge()) throw ApiError(402, 653, "Payment declined")
            }
            else -> {
                val card = payment.getJSONObject("card").also { checkCard(it) }
                if (!gateway.charge()) throw ApiError(402, 653, "Payment declined")
                if (payment.optBoolean("save_card", false)) saveCard(card)
            }
        }
    }

    fun validateBooking(body: JSONObject): JSONObject = JSONObject().put("message", "Booking confirmed").put("booking",
        book(body.getInt("request_id"), body.getInt("proposition_id"),
            body.optString("promo_code").takeIf { !body.isNull("promo_code") },
            body.optJSONArray("reductions"), body.getJSONObject("payment")))

    /** Several dates at once, each paid on board (or free when nothing is due); each date stands alone. */
    fun validateBookings(body: JSONObject): JSONObject {
        val results = JSONArray()
        var firstError: String? = null
        body.getJSONArray("bookings").objects().forEach { item ->
            val result = JSONObject().put("request_id", item.getInt("request_id")).put("proposition_id", item.getInt("proposition_id"))
            try {
                val booking = book(item.getInt("request_id"), item.getInt("proposition_id"),
                    item.optString("promo_code").takeIf { !item.isNull("promo_code") }, item.optJSONArray("reductions"), null)
                results.put(result.put("validated", true).put("booking", booking))
            } catch (e: ApiError) {
                if (firstError == null) firstError = e.message
                results.put(result.put("validated", false).put("message", e.message))
            }
        }
        return JSONObject().put("results", results).put("message", firstError ?: JSONObject.NULL)
    }

    // ---- credits ----

    fun creditBalance(): JSONObject = JSONObject().put("credit_balance", customer.getDouble("credit_balance"))

    fun creditPacks(): JSONObject = JSONObject().put("results", JSONArray(data.getJSONArray("credit_packs").objects().map {
        JSONObject(it.toString()).put("promo_value", round2(it.getDouble("value") - it.getDouble("price")))
    })).put("message", "Choose a credit pack")

    fun purchaseCredits(body: JSONObject): JSONObject {
        val value = body.getDouble("value")
        val price = body.getDouble("price")
        val pack = data.getJSONArray("credit_packs").objects().find {
            round2(it.getDouble("value")) == round2(value) && round2(it.getDouble("price")) == round2(price)
        } ?: throw ApiError(400, 660, "No credit pack of $value credits for $price")
        val payment = body.optJSONObject("payment") ?: throw ApiError(400, 661, "A card or Payzone payment is needed")
        when (payment.getString("type")) {
            "CARD", "PAYZONE", "STRIPE" -> charge(payment, pack.getDouble("price"))
            else -> throw ApiError(400, 661, "Credits can only be bought by card")
        }
        customer.put("credit_balance", round2(customer.getDouble("credit_balance") + value))
        return JSONObject().put("credit_balance", customer.getDouble("credit_balance"))
            .put("credit_cards", cards().getJSONArray("results")).put("message", "$value credits added")
    }

    // ---- personal equipments ----

    private fun checkTerritory(territoryId: Int?) {
        if (territoryId != parameters.getInt("id")) throw ApiError(404, 700, "Unknown territory")
    }

    fun personalEquipments(territoryId: Int?): JSONObject {
        checkTerritory(territoryId)
        return JSONObject().put("results", JSONArray(data.getJSONArray("personal_equipments").objects().map {
            JSONObject().put("id", it.getInt("id")).put("name", it.getString("name"))
                .put("external_identifier", it.getString("external_identifier"))
        }))
    }

    fun equipmentCategories(equipmentId: Int, territoryId: Int?): JSONObject {
        checkTerritory(territoryId)
        val equipment = data.getJSONArray("personal_equipments").objects().find { it.getInt("id") == equipmentId }
            ?: throw ApiError(404, 701, "Unknown personal equipment")
        val ids = equipment.getJSONArray("categories")
        val categories = equipmentCategories
            .filter { c -> (0 until ids.length()).any { ids.getInt(it) == c.getInt("id") } }
        return JSONObject().put("results", JSONArray(categories.map {
            JSONObject().put("id", it.getInt("id")).put("nb_seats", it.getInt("nb_seats")).put("category_name", it.getString("category_name"))
        }))
    }

    // ---- cards ----

    fun cards(): JSONObject = JSONObject().put("results", JSONArray(cards.map { JSONObject(it.toString()) }))

    private fun luhn(number: String) = number.reversed().mapIndexed { i, c ->
        val d = c - '0'
        if (i % 2 == 1) (if (d * 2 > 9) d * 2 - 9 else d * 2) else d
    }.sum() % 10 == 0

    private fun checkCard(card: JSONObject) {
        val number = card.getString("number").replace(" ", "")
        if (!Regex("[0-9]{13,19}").matches(number) || !luhn(number)) throw ApiError(400, 670, "Invalid card number")
        val match = Regex("(\\d{2})/(\\d{2})").matchEntire(card.getString("expiration").trim())
            ?: throw ApiError(400, 671, "Invalid expiration date")
        val (month, year) = match.destructured
        val now = Calendar.getInstance()
        val expiry = (2000 + year.toInt()) * 12 + month.toInt()
        if (month.toInt() !in 1..12 || expiry < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            throw ApiError(400, 671, "This card has expired")
        }
        if (!Regex("[0-9]{3,4}").matches(card.getString("security_code"))) throw ApiError(400, 672, "Invalid security code")
    }

    fun addCard(body: JSONObject): JSONObject {
        checkCard(body)
        return saveCard(body)
    }

    /** Saves a card already checked by checkCard; the holder name may be left out. */
    private fun saveCard(body: JSONObject): JSONObject {
        val number = body.getString("number").replace(" ", "")
        val card = JSONObject().put("id", newId()).put("number", "**** **** **** ${number.takeLast(4)}")
            .put("expiration", body.getString("expiration")).put("name", body.optString("name"))
            .put("is_default", cards.isEmpty())
        cards.add(card)
        return JSONObject().put("id", card.getInt("id")).put("message", "Card ending ${number.takeLast(4)} added")
    }

    private fun card(id: Int) = cards.find { it.getInt("id") == id } ?: throw ApiError(404, 674, "Unknown card")

    fun deleteCard(id: Int): JSONObject {
        val card = card(id)
        cards.remove(card)
        if (card.getBoolean("is_default")) cards.firstOrNull()?.put("is_default", true)
        return JSONObject().put("message", "Card deleted")
    }

    fun setDefaultCard(id: Int): JSONObject {
        val card = card(id)
        cards.forEach { it.put("is_default", it === card) }
        return JSONObject().put("message", "Default card changed")
    }

    // ---- Payzone page ----

    fun initPayzone(body: JSONObject): JSONObject {
        val amount = body.getInt("amount")
        if (amount <= 0) throw ApiError(400, 680, "Nothing to pay")
        val token = UUID.randomUUID().toString()
        payzoneSessions[token] = PayzoneSession(amount / 100.0)
        return JSONObject().put("url", "$baseUrl/payzone/$token/page").put("customer_token", token)
    }

    fun payzonePage(token: String): String {
        val session = payzoneSessions[token] ?: throw ApiError(404, 681, "Unknown payment")
        return "<html><head><title>Payment</title></head><body><p>Amount: ${session.amount}</p>" +
            "<a id=\"pay\" href=\"/payzone/$token/result\">Pay</a></body></html>"
    }

    /** The page paid: the gateway answers here, once a payment is taken, and the page says what it answered. */
    fun payzoneResult(token: String): String {
        val session = payzoneSessions[token] ?: throw ApiError(404, 681, "Unknown payment")
        if (!session.paid) session.paid = gateway.charge()
        val title = if (session.paid) "Payment received" else "Payment declined"
        return "<html><head><title>$title</title></head><body><p>You can go back to the app.</p></body></html>"
    }
}
