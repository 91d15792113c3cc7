package io.ralbetia.sdk

import io.ralbetia.core.Ralbetia
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.backend.PBooking
import io.ralbetia.models.backend.PCreditCard
import io.ralbetia.models.backend.PCustomer
import io.ralbetia.models.backend.PDRTProposition
import io.ralbetia.models.backend.PFixedLineProposition
import io.ralbetia.models.backend.PPersonalEquipment
import io.ralbetia.models.backend.PRestError
import io.ralbetia.models.backend.PWallet
import io.ralbetia.models.frontend.payment.CreditsPack
import io.ralbetia.models.frontend.payment.PaylinePaymentParams
import io.ralbetia.models.frontend.payment.PayzonePaymentParams
import io.ralbetia.models.frontend.payment.SimplePaymentParams
import io.ralbetia.services.PBookingSearchService.State
import io.ralbetia.services.RequestType
import io.ralbetia.stubs.backend.BackendStub
import io.ralbetia.testing.TestBackend
import io.ralbetia.testing.TestBackend.await
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.URL
import java.util.Calendar
import java.util.Date

/** One test per SDK job, through the SDK against the backend stand-in, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SdkTest {
    private lateinit var backend: BackendStub
    private val service get() = Ralbetia.bookingSearchService

    @Before
    fun setUp() {
        backend = TestBackend.start()
    }

    @After
    fun tearDown() = TestBackend.stop()

    private fun at(daysAhead: Int, hour: Int): Date = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, daysAhead); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time

    /** Fills the search (1 passenger, Gare Centrale → Hôpital Nord) and runs it; returns (success message, error). */
    private fun search(vararg dates: Date): Pair<String?, String?> {
        service.cleanData()
        service.search.passengerProfiles = ParametersManager.currentTerritoryParams.passengerProfiles.map { it.copyObject() }
        service.search.resetPassengerProfile()
        service.setRequestType(RequestType.SCHEDULED)
        service.setDates(dates.toList())
        service.setDeparture("Gare Centrale")
        service.setDestination("Hôpital Nord")
        var result: Pair<String?, String?>? = null
        service.searchRequest({ result = it to null }, { message, code -> result = null to "$code $message" })
        await { result != null }
        return result!!
    }

    private fun firstProposition() = service.search.responses.first().propositions.first() as PDRTProposition
    private fun requestId() = service.search.responses.first().bookingInfo!!.id
    private val passReduction get() = JSONArray().put(JSONObject().put("reduction_id", 1).put("passengers_number", 1))

    private fun book(payment: io.ralbetia.models.frontend.payment.PaymentParams): Pair<PBooking?, Int?> {
        var result: Pair<PBooking?, Int?>? = null
        Ralbetia.api.validateBooking(requestId(), firstProposition().id, emptyList(), payment, null, passReduction,
            { booking, _ -> result = booking to null }, { _, code -> result = null to code })
        await { result != null }
        return result!!
    }

    @Test
    fun singleDateSearchGoesThroughTheStatesAndBack() {
        service.cleanData()
        service.setDeparture("Gare Centrale")
        assertEquals(State.DEPARTURE_SET, service.state)
        val (message, error) = search(at(1, 10))
        assertNull(error)
        assertTrue(message!!.startsWith("3 rides found"))
        assertEquals(State.PROPOSITIONS, service.state)
        val propositions = service.search.responses.first().propositions
        assertEquals(at(1, 10), firstProposition().pickupDateTime)
        assertEquals(2.0, firstProposition().price, 0.001) // 2.5 less the customer's 20 % pass
        assertEquals("T1", (propositions.last() as PFixedLineProposition).firstLine!!.code)
        service.back()
        assertEquals(State.PARAMETERS_SET, service.state)
    }

    @Test
    fun multiDateSearchKeepsPerDateErrorsAndFailsWhenAllFail() {
        val (partial, _) = search(at(1, 10), at(2, 23))
        assertEquals("", partial)
        assertEquals(listOf(null, 620), service.search.responses.map { it.errorCode })
        assertEquals(State.PROPOSITIONS, service.state)
        val (_, error) = search(at(1, 23), at(2, 23))
        assertTrue(error!!.startsWith("620 No ride available"))
    }

    @Test
    fun propositionPriceAppliesReductionsAndPromoCode() {
        search(at(1, 10))
        val proposition = firstProposition()
        var breakdown: Int? = null
        Ralbetia.api.getCustomerPropositionPrice(proposition, passReduction, "WELCOME",
            { _, reductions -> breakdown = reductions.size }, { error, _ -> throw AssertionError(error) })
        await { breakdown != null }
        assertEquals(1, breakdown)
        assertEquals(2.5, proposition.initialPrice, 0.001)
        assertEquals(1.0, proposition.promoCodeDiscountPrice, 0.001)
        assertEquals(1.0, proposition.price, 0.001)
        assertEquals("WELCOME", proposition.promoCode!!.name)
    }

    @Test
    fun promoCodeCheckAnswersPriceOrErrorCode() {
        search(at(1, 10))
        var remaining: Int? = null
        var code: Int? = null
        Ralbetia.api.checkPromoCode("welcome", requestId(), firstProposition().id, { _, left, _ -> remaining = left }, { _, _ -> })
        Ralbetia.api.checkPromoCode("OLDIE", requestId(), firstProposition().id, { _, _, _ -> }, { _, c -> code = c })
        await { remaining != null && code != null }
        assertEquals(2, remaining)
        assertEquals(693, code)
    }

    @Test
    fun personalEquipmentsComeWithTheirCategories() {
        var result: HashMap<PPersonalEquipment, PRestError?>? = null
        Ralbetia.api.getPersonalEquipments(ParametersManager.currentTerritoryParams.id) { result = it }
        await { result != null }
        assertTrue(result!!.values.all { it == null })
        val bike = result!!.keys.first { it.name == "Folding bike" }
        assertEquals(listOf("stroller", "bike"), bike.categories.map { it.categoryName }.sorted().reversed())
        result = null
        Ralbetia.api.getPersonalEquipments(-1) { result = it }
        await { result != null }
        assertEquals(700, result!!.values.single()!!.code)
    }

    @Test
    fun walletToolFetchesTheBalanceOrFails() {
        var wallet: PWallet? = null
        Ralbetia.walletTool.getCustomerWallet(null, { wallet = it }, { error, _ -> throw AssertionError(error) })
        await { wallet != null }
        assertEquals(3.0, wallet!!.creditBalance, 0.001)
        TestBackend.stop()
        var code: Int? = null
        Ralbetia.walletTool.getCustomerWallet(null, { }, { _, c -> code = c })
        await { code != null }
        assertEquals(-1, code)
    }

    @Test
    fun singleBookingDebitsCreditsAndRefusesWhenShort() {
        search(at(1, 10))
        assertTrue(book(SimplePaymentParams.credit).first!!.json.getString("status") == "VALIDATED")
        assertEquals(1.0, backend.state.customer.getDouble("credit_balance"), 0.001)
        search(at(1, 12))
        assertEquals(652, book(SimplePaymentParams.credit).second)
    }

    @Test
    fun cardPaymentIsDeclinedUnlessTheGatewayPays() {
        search(at(1, 10))
        assertEquals(653, book(PaylinePaymentParams(1)).second)
        backend.gateway.payAccepted = true
        assertEquals("CARD", book(PaylinePaymentParams(1)).first!!.json.getString("payment_type"))
    }

    @Test
    fun multiDateBookingRefusesTheDatesCreditsCannotCover() {
        search(at(1, 10), at(2, 10))
        var status: HashMap<Date, Boolean>? = null
        var message: String? = null
        Ralbetia.api.validateBookings(service.search.propositionsWithData, emptyList()) { s, m -> status = s; message = m }
        await { status != null }
        assertEquals(listOf(false, true), status!!.values.sortedBy { it })
        assertTrue(message!!.startsWith("Not enough credits"))
    }

    @Test
    fun creditPacksAndPurchase() {
        var packs: List<CreditsPack>? = null
        Ralbetia.getApi().getCreditPurchaseConditions({ p, _ -> packs = p }, { e, _ -> throw AssertionError(e) })
        await { packs != null }
        val pack = packs!!.first { it.price == 20.0 }
        assertEquals(2.0, pack.promoValue, 0.001)
        var code: Int? = null
        Ralbetia.api.purchaseCredits(pack.value.toFloat(), pack.price.toFloat(), PaylinePaymentParams(1), { _, _ -> }, { _, c -> code = c })
        await { code != null }
        assertEquals(653, code)
        backend.gateway.payAccepted = true
        var wallet: PWallet? = null
        Ralbetia.api.purchaseCredits(pack.value.toFloat(), pack.price.toFloat(), PaylinePaymentParams(1), { w, _ -> wallet = w }, { _, _ -> })
        await { wallet != null }
        assertEquals(25.0, wallet!!.creditBalance, 0.001)
    }

    @Test
    fun phoneCodeRequestAndValidation() {
        val phone = "+33698765432"
        var sent = false
        Ralbetia.api.getPhoneNumberValidationCode(phone, { sent = true }, { e, _ -> throw AssertionError(e) })
        await { sent }
        var code: Int? = null
        Ralbetia.api.validatePhoneNumber(phone, "wrong", { _, _ -> }, { _, c -> code = c })
        await { code != null }
        assertEquals(723, code)
        var validated = false
        Ralbetia.api.validatePhoneNumber(phone, backend.sms.lastCodeFor(phone)!!, { _, _ -> validated = true }, { e, _ -> throw AssertionError(e) })
        await { validated }
        assertEquals(phone, Ralbetia.user!!.phoneNumber)
        assertTrue(Ralbetia.getUser()!!.isPhoneValidated)
    }

    @Test
    fun cardsAreAddedMadeDefaultAndDeleted() {
        var message: String? = null
        Ralbetia.paylineAPI.addCreditCard("4111 1111 1111 1111", "12/39", "123", "C MARTIN", { message = it.toString() }, { e, _ -> throw AssertionError(e) })
        await { message != null }
        fun cards(): List<PCreditCard> {
            var list: List<PCreditCard>? = null
            Ralbetia.paylineAPI.getPaymentMethods({ list = it }, { e, _ -> throw AssertionError(e) })
            await { list != null }
            return list!!
        }
        val added = cards().last()
        assertEquals("**** **** **** 1111", added.number)
        message = null
        Ralbetia.paylineAPI.setDefaultMethod(added.id, { message = it }, { e, _ -> throw AssertionError(e) })
        await { message != null }
        assertEquals(listOf(added.id), cards().filter { it.isDefault }.map { it.id })
        message = null
        Ralbetia.paylineAPI.deletePaymentMethod(added.id, { message = it }, { e, _ -> throw AssertionError(e) })
        await { message != null }
        assertTrue(cards().single().isDefault)
    }

    @Test
    fun payzonePagePaysOnceReachedAndGatewayPays() {
        search(at(1, 10))
        var page: Pair<String, String>? = null
        Ralbetia.payzoneAPI.initializePayment(200, completion = { url, token -> page = url to token }, failure = { e, _ -> throw AssertionError(e) })
        await { page != null }
        assertEquals(653, book(PayzonePaymentParams(page!!.second)).second) // page not completed yet
        val result = URL(page!!.first).readText().substringAfter("href=\"").substringBefore("\"")
        URL(backend.baseUrl + result).readText()
        backend.gateway.payAccepted = true
        assertEquals("PAYZONE", book(PayzonePaymentParams(page!!.second)).first!!.json.getString("payment_type"))
    }

    @Test
    fun loginServiceLoadsTheCustomerAndLogOutClearsIt() {
        Ralbetia.loginService.logOut()
        assertNull(Ralbetia.user)
        var customer: PCustomer? = null
        Ralbetia.loginService.getUserInfos({ customer = it }, { e, _ -> throw AssertionError(e) })
        await { customer != null }
        assertEquals("Student pass", (Ralbetia.user as PCustomer).reductions!!.single().name)
        assertEquals("CAMILLE7", customer!!.referralCode!!.name)
    }

    // ---- rules and branches ----

    @Test
    fun searchIsRefusedUntilBothEndsAreSet() {
        service.cleanData()
        service.setDestination("Hôpital Nord")
        var code: Int? = null
        service.searchRequest({ }, { _, c -> code = c })
        assertEquals(3333, code)
    }

    @Test
    fun fixedLinesAreLeftOutWhenTheTerritoryHasNone() {
        ParametersManager.setParameters(backend.state.parameters().put("fixed_lines", JSONObject().put("enabled", false)))
        search(at(1, 10))
        assertTrue(service.search.responses.first().propositions.all { it is PDRTProposition })
    }

    @Test
    fun unreachableBackendFailsEveryDateAndEveryBooking() {
        search(at(1, 10), at(2, 10))
        val propositions = service.search.propositionsWithData
        TestBackend.stop()
        var status: HashMap<Date, Boolean>? = null
        Ralbetia.api.validateBookings(propositions, emptyList()) { s, _ -> status = s }
        await { status != null }
        assertEquals(listOf(false, false), status!!.values.toList())
        val (_, error) = search(at(1, 10), at(2, 10))
        assertTrue(error!!.startsWith("-1 "))
        assertTrue(service.search.responses.all { it.errorCode == -1 })
    }
}
