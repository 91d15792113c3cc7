/*
 * Runs the SDK singletons end to end against an in-process backend, which TestBackend starts fresh
 * before each test and stops after it: the booking search service, the api, the wallet tool and
 * the login service. Every call is asynchronous, so results land in local variables from the
 * success or failure callbacks, and TestBackend.await idles the main looper until they are set.
 * The search helper fills every field the service needs, in a fixed order, before searchRequest.
 * Some tests stop the backend midway to check the codes the SDK reports when it cannot reach it.
 */
package io.ralbetia.sdk

import io.ralbetia.core.Ralbetia
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.backend.PCustomer
import io.ralbetia.models.backend.PDRTProposition
import io.ralbetia.models.backend.PFixedLineProposition
import io.ralbetia.models.backend.PWallet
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
import java.util.Calendar
import java.util.Date

/** The SDK's own jobs through the SDK against the backend stand-in, then the rules they rest on (a screen test runs the others). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SdkTest {
    private lateinit var backend: BackendStub
    /**
     * A getter, so every use reads Ralbetia.bookingSearchService afresh instead of keeping the
     * instance seen first.
     */
    private val service get() = Ralbetia.bookingSearchService

    @Before
    fun setUp() {
        // Parameters and the customer are loaded by default, and the search helper's passenger
        // profiles and the price assertions need both.
        backend = TestBackend.start()
    }

    @After
    fun tearDown() = TestBackend.stop()

    /**
     * Local time, daysAhead days from now at hour:00:00.000. Zeroing seconds and milliseconds
     * makes two calls with the same arguments equal, which the pickup-time assertion relies on.
     * For example, at(1, 10) is tomorrow at exactly 10:00.
     */
    private fun at(daysAhead: Int, hour: Int): Date = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, daysAhead); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time

    /** Fills the search (1 passenger, Gare Centrale → Hôpital Nord) and runs it; returns (success message, error). */
    private fun search(vararg dates: Date, type: RequestType = RequestType.SCHEDULED): Pair<String?, String?> {
        // cleanData first, so nothing from an earlier search in the same test carries over. The
        // passenger profiles come from the loaded territory parameters, so this only works after
        // start() has loaded them.
        service.cleanData()
        service.search.passengerProfiles = ParametersManager.currentTerritoryParams.passengerProfiles.map { it.copyObject() }
        service.search.resetPassengerProfile()
        service.setRequestType(type)
        service.setDates(dates.toList())
        service.setDeparture("Gare Centrale")
        service.setDestination("Hôpital Nord")
        var result: Pair<String?, String?>? = null
        // Success yields (message, null) and failure yields (null, "code message"). The code comes
        // first so assertions can match on a prefix such as "620 No ride" or "-1 ".
        service.searchRequest({ result = it to null }, { message, code -> result = null to "$code $message" })
        await { result != null }
        return result!!
    }

    /**
     * This fails unless the first proposition of the first date is a PDRTProposition.
     */
    private fun firstProposition() = service.search.responses.first().propositions.first() as PDRTProposition
    /**
     * One passenger on reduction 1, in the JSON shape the price call takes; as a getter it builds
     * a fresh array on each use.
     */
    private val passReduction get() = JSONArray().put(JSONObject().put("reduction_id", 1).put("passengers_number", 1))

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
        // With fixed lines enabled, the PDRTProposition entries come first and the fixed-line one,
        // on line T1, comes last.
        assertEquals("T1", (propositions.last() as PFixedLineProposition).firstLine!!.code)
        // back() from PROPOSITIONS steps back to PARAMETERS_SET rather than clearing the search.
        service.back()
        assertEquals(State.PARAMETERS_SET, service.state)
    }

    @Test
    fun multiDateSearchKeepsPerDateErrorsAndFailsWhenAllFail() {
        // 10:00 tomorrow finds rides while 23:00 the day after does not. As long as one date
        // succeeds, the success callback runs with an empty message, and the failing date keeps
        // its code 620.
        val (partial, _) = search(at(1, 10), at(2, 23))
        assertEquals("", partial)
        // Responses stay in date order, one per date, with a null errorCode where that date found
        // rides.
        assertEquals(listOf(null, 620), service.search.responses.map { it.errorCode })
        assertEquals(State.PROPOSITIONS, service.state)
        // With both dates at 23:00 every date fails, so the whole search goes to the failure
        // callback with code 620.
        val (_, error) = search(at(1, 23), at(2, 23))
        assertTrue(error!!.startsWith("620 No ride available"))
    }

    @Test
    fun propositionPriceAppliesReductionsAndPromoCode() {
        search(at(1, 10))
        val proposition = firstProposition()
        var breakdown: Int? = null
        // The call updates the proposition in place, and the assertions read it afterwards. Worked
        // numbers: 2.5 initial, less 0.5 for the 20 % pass on one passenger, leaves 2.0. WELCOME
        // then takes 1.0 of that, leaving a price of 1.0.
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
    fun walletToolFetchesTheBalanceOrFails() {
        var wallet: PWallet? = null
        Ralbetia.walletTool.getCustomerWallet(null, { wallet = it }, { error, _ -> throw AssertionError(error) })
        await { wallet != null }
        assertEquals(3.0, wallet!!.creditBalance, 0.001)
        // With the backend gone, the same call reaches the failure callback with code -1.
        TestBackend.stop()
        var code: Int? = null
        Ralbetia.walletTool.getCustomerWallet(null, { }, { _, c -> code = c })
        await { code != null }
        assertEquals(-1, code)
    }

    @Test
    fun loginServiceLoadsTheCustomerAndLogOutClearsIt() {
        // Logging out first means the user read afterwards can only come from getUserInfos. That
        // call sets Ralbetia.user as well as handing the customer to its callback.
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
        // With no departure the refusal comes synchronously, with code 3333 and no backend call,
        // which is why no await follows.
        service.searchRequest({ }, { _, c -> code = c })
        assertEquals(3333, code)
    }

    @Test
    fun aNextServiceSearchNeedsNoDate() {
        val before = Date()
        // NEXT_SERVICE is given no dates at all, yet still yields a single response dated no
        // earlier than the start of the test.
        search(type = RequestType.NEXT_SERVICE)
        assertTrue(!service.search.responses.single().date.before(before))
    }

    @Test
    fun fixedLinesAreLeftOutWhenTheTerritoryHasNone() {
        // The edited parameters, with fixed_lines disabled, are loaded into ParametersManager
        // directly, so every proposition found must be a PDRTProposition.
        ParametersManager.setParameters(backend.state.parameters().put("fixed_lines", JSONObject().put("enabled", false)))
        search(at(1, 10))
        assertTrue(service.search.responses.first().propositions.all { it is PDRTProposition })
    }

    @Test
    fun unreachableBackendFailsEveryDateAndEveryBooking() {
        search(at(1, 10), at(2, 10))
        val propositions = service.search.propositionsWithData
        // The propositions were obtained while the backend was up; booking them after the stop
        // must report false for each date instead of failing the whole call.
        TestBackend.stop()
        var status: HashMap<Date, Boolean>? = null
        Ralbetia.api.validateBookings(propositions, emptyList()) { s, _ -> status = s }
        await { status != null }
        assertEquals(listOf(false, false), status!!.values.toList())
        // Searching again now fails with -1 as the overall code, and each per-date response
        // carries -1 as well.
        val (_, error) = search(at(1, 10), at(2, 10))
        assertTrue(error!!.startsWith("-1 "))
        assertTrue(service.search.responses.all { it.errorCode == -1 })
    }
}
