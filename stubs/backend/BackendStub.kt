/*
 * STAND-IN for the operator's ride-booking backend, which can't be had. A small HTTP+JSON server
 * (JDK com.sun.net.httpserver, bound to 127.0.0.1 on the given port) serving every request the
 * app's SDK (io.ralbetia.api.PAPIManager, CardsAPI, PayzoneAPI) makes. State lives in memory
 * (BackendState), seeded from backend-data.json; answers are computed from each request.
 * Run alone: `BackendStubKt.main(port)`; tests start it in-process on a free port (TestBackend).
 */
package io.ralbetia.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class ApiError(val status: Int, val code: Int, message: String) : Exception(message)

class BackendStub(port: Int = 0, dataFile: File = defaultDataFile()) {

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"
    val gateway = PaymentGateway()
    val sms = SmsSender()
    val state = BackendState(JSONObject(dataFile.readText()), baseUrl, gateway, sms)

    init {
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start(): BackendStub {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        (server.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trimEnd('/')
        val query = parseQuery(exchange.requestURI.rawQuery)
        val text = exchange.requestBody.bufferedReader().readText()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        try {
            // The Payzone page stand-in: /payzone/<token>/page links to /payzone/<token>/result, the
            // URL end the app's web view waits for.
            val pageMatch = Regex("/payzone/([^/]+)/(page|result)").matchEntire(path)
            val (answer, type) = synchronized(state) {
                if (method == "GET" && pageMatch != null) {
                    val (token, page) = pageMatch.destructured
                    (if (page == "page") state.payzonePage(token) else state.payzoneResult(token)) to "text/html; charset=utf-8"
                } else {
                    route(method, path.split("/").filter { it.isNotEmpty() }, query, body).toString() to "application/json"
                }
            }
            send(exchange, 200, answer, type)
        } catch (e: ApiError) {
            send(exchange, e.status, JSONObject().put("message", e.message).put("code", e.code).toString(), "application/json")
        } catch (e: Exception) {
            e.printStackTrace()
            send(exchange, 400, JSONObject().put("message", "Bad request: ${e.message}").put("code", 400).toString(), "application/json")
        }
    }

    private fun route(method: String, p: List<String>, query: Map<String, String>, body: JSONObject): JSONObject {
        val s = state
        return when {
            method == "GET" && p == listOf("parameters") -> s.parameters()
            method == "GET" && p == listOf("customer") -> s.customerInfo()
            method == "POST" && p == listOf("customer", "phone", "code") -> s.sendPhoneCode(body)
            method == "POST" && p == listOf("customer", "phone", "validate") -> s.validatePhone(body)
            method == "POST" && p == listOf("rides", "search") -> s.search(body)
            method == "POST" && p == listOf("rides", "search", "multidate") -> s.searchMultidate(body)
            method == "POST" && p == listOf("fixed_lines") -> s.fixedLines(body)
            method == "GET" && p.size == 3 && p[0] == "propositions" && p[2] == "discounts" -> s.discounts(p[1].toInt())
            method == "POST" && p.size == 3 && p[0] == "propositions" && p[2] == "price" -> s.price(p[1].toInt(), body)
            method == "POST" && p == listOf("promo_codes", "check") -> s.checkPromoCode(body)
            method == "POST" && p == listOf("bookings", "validate") -> s.validateBooking(body)
            method == "POST" && p == listOf("bookings", "validate_multiple") -> s.validateBookings(body)
            method == "GET" && p == listOf("credits", "balance") -> s.creditBalance()
            method == "GET" && p == listOf("credits", "packs") -> s.creditPacks()
            method == "POST" && p == listOf("credits", "purchase") -> s.purchaseCredits(body)
            method == "GET" && p == listOf("personal_equipments") -> s.personalEquipments(query["territory_id"]?.toIntOrNull())
            method == "GET" && p.size == 3 && p[0] == "personal_equipments" && p[2] == "categories" ->
                s.equipmentCategories(p[1].toInt(), query["territory_id"]?.toIntOrNull())
            method == "GET" && p == listOf("cards") -> s.cards()
            method == "POST" && p == listOf("cards") -> s.addCard(body)
            method == "DELETE" && p.size == 2 && p[0] == "cards" -> s.deleteCard(p[1].toInt())
            method == "POST" && p.size == 3 && p[0] == "cards" && p[2] == "default" -> s.setDefaultCard(p[1].toInt())
            method == "POST" && p == listOf("payzone", "init") -> s.initPayzone(body)
            else -> throw ApiError(404, 404, "Unknown endpoint $method /${p.joinToString("/")}")
        }
    }

    private fun send(exchange: HttpExchange, status: Int, text: String, type: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw?.split("&")?.filter { it.contains("=") }?.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        } ?: emptyMap()

    companion object {
        /** The seed file, looked up from the project folder (Maven runs tests there). */
        fun defaultDataFile(): File =
            File(System.getProperty("backend.data") ?: "stubs/backend/backend-data.json")
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8080
    val stub = BackendStub(port).start()
    println("Backend stand-in on ${stub.baseUrl}")
}
