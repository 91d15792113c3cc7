package io.ralbetia.padamvx.bookingsearch

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.core.Ralbetia
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.backend.PDRTProposition
import io.ralbetia.padamvx.App
import io.ralbetia.padamvx.MainActivity
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.bookingsearch.mapsearch.propositionsearch.views.DRTPropositionVH
import io.ralbetia.padamvx.bookingsearch.mapsearch.propositionsearch.views.FixedLinePropositionVH
import io.ralbetia.padamvx.bookingsearch.mapsearch.propositionsearch.views.RidePropositionVH
import io.ralbetia.padamvx.payment.payride.PayRideActivity
import io.ralbetia.services.PBookingSearchService
import io.ralbetia.testing.TestBackend
import io.ralbetia.utils.DateFormatter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MapSearchFragmentTest {

    private lateinit var main: ActivityController<MainActivity>
    private val activity get() = main.get()

    @Before
    fun setUp() {
        TestBackend.start()
        Ralbetia.user!!.isPhoneValidated = true
    }

    /** The tab's view goes with its screen, so it no longer follows the parameters of the next test. */
    @After
    fun tearDown() {
        if (::main.isInitialized) main.destroy()
        TestBackend.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun <T : View> find(id: Int): T = activity.findViewById(id)

    private fun openSearchTab() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestBackend.await { find<RecyclerView>(R.id.recycler_personal_equipments).adapter != null }
        idle()
    }

    private fun addDate(daysAhead: Int, hour: Int = 10) {
        find<Button>(R.id.btn_add_date).performClick()
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, daysAhead) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(hour, 0)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
    }

    private fun search(): List<RidePropositionVH> {
        find<EditText>(R.id.edit_departure).setText("Campus Sud")
        find<EditText>(R.id.edit_destination).setText("Gare Centrale")
        find<Button>(R.id.btn_search).performClick()
        TestBackend.await { !ShadowDialog.getLatestDialog().isShowing }
        idle()
        return rows()
    }

    private fun rows(): List<RidePropositionVH> {
        val recycler = find<RecyclerView>(R.id.recycler_propositions)
        return (0 until (recycler.adapter?.itemCount ?: 0)).map { recycler.findViewHolderForAdapterPosition(it) as RidePropositionVH }
    }

    /** The plus or minus button of the row whose title (seat type or equipment) is [title]. */
    private fun button(recyclerId: Int, title: String, buttonId: Int = R.id.btn_plus): Button {
        val recycler = find<RecyclerView>(recyclerId)
        val titleId = if (recyclerId == R.id.recycler_seats) R.id.tv_seat_title else R.id.tv_personal_equipment_title
        val row = (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .first { row -> row.findViewById<TextView>(titleId).text == title }
        return row.findViewById(buttonId)
    }

    private fun click(recyclerId: Int, title: String, times: Int, buttonId: Int = R.id.btn_plus) = repeat(times) {
        button(recyclerId, title, buttonId).performClick()
        idle()
    }

    private fun openedPropositions(): List<PDRTProposition> {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PayRideActivity::class.java.name, intent.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val data = intent.getSerializableExtra("extra-hashmap") as HashMap<String, Any?>
        @Suppress("UNCHECKED_CAST")
        return data["extra-propositions-list"] as List<PDRTProposition>
    }

    @Test
    fun aColdStartEndsWithSeatsEquipmentsAWorkingSearchAndThePhoneEntry() {
        // The launcher comes up before the App's two answers: no territory, no user yet.
        ParametersManager.setParameters(JSONObject())
        Ralbetia.loginService.logOut()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        (RuntimeEnvironment.getApplication() as App).loadParametersAndUser()
        TestBackend.await { Ralbetia.bookingSearchService.search.requestedPersonalEquipment.isNotEmpty() }
        idle()
        assertEquals(4, find<RecyclerView>(R.id.recycler_seats).childCount)
        assertTrue(find<RecyclerView>(R.id.recycler_personal_equipments).childCount > 0)
        // No request went out for the unknown territory, so no error dialog.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        val actionBar = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar)
        assertTrue(actionBar.menu.findItem(R.id.action_phone_number).isVisible)
        addDate(1)
        assertTrue(search().isNotEmpty())
    }

    @Test
    fun aMultiDateSearchTellsWhyADateOutsideServiceFailed() {
        openSearchTab()
        addDate(1)
        addDate(2, hour = 23)
        assertTrue(search().isNotEmpty())
        val late = Ralbetia.bookingSearchService.search.responses.single { !it.isSuccess }
        assertEquals("${DateFormatter.formatDateTime(late.date)}: No ride available at this time (service from 6:00 to 21:00)",
            find<TextView>(R.id.tv_search_message).text.toString())
    }

    @Test
    fun swapThenASearchOfTheServiceShowsTheSwappedPlacesAndTheNewRows() {
        openSearchTab()
        addDate(1)
        search()
        find<Button>(R.id.btn_swap).performClick()
        assertEquals("Gare Centrale", find<EditText>(R.id.edit_departure).text.toString())
        assertEquals("Campus Sud", find<EditText>(R.id.edit_destination).text.toString())
        var done = false
        Ralbetia.bookingSearchService.searchRequest({ done = true }, { message, _ -> throw AssertionError(message) })
        TestBackend.await { done }
        idle()
        val propositions = Ralbetia.bookingSearchService.search.onlySuccessfulResponses.flatMap { it.propositions }
        assertEquals(propositions, rows().map { it.getProposition() })
    }

    @Test
    fun hiddenAccessSeatsHaveNoRow() {
        Ralbetia.bookingSearchService.search.apply {
            passengerProfiles = ParametersManager.currentTerritoryParams.passengerProfiles.map { it.copyObject() }
            setAccessSeatVisibility(false)
        }
        openSearchTab()
        assertEquals(3, find<RecyclerView>(R.id.recycler_seats).adapter!!.itemCount)
    }

    @Test
    fun bookingADrtPropositionOpensThePaymentWithIt() {
        openSearchTab()
        addDate(1)
        val (first, second) = search().filterIsInstance<DRTPropositionVH>()
        first.getView().performClick()
        idle()
        second.getView().performClick()
        idle()
        // Selecting one row unselects the other, whose book button goes.
        assertFalse(first.getView().isSelected)
        assertEquals(View.GONE, first.getView().findViewById<View>(R.id.btn_ride_proposition_book).visibility)
        second.getView().findViewById<Button>(R.id.btn_ride_proposition_book).performClick()
        assertEquals(listOf(second.getProposition().id), openedPropositions().map { it.id })
    }

    @Test
    fun multiDateSearchLeadsToTheMultiDatePayment() {
        openSearchTab()
        addDate(1)
        addDate(2)
        val row = search().first() as DRTPropositionVH
        row.getView().performClick()
        idle()
        row.getView().findViewById<Button>(R.id.btn_ride_proposition_book).performClick()
        val search = Ralbetia.bookingSearchService.search
        assertTrue(search.isSucessfulMultidate)
        // One proposition per date, the booked one for its own date.
        val propositions = openedPropositions()
        assertEquals(2, propositions.size)
        assertTrue(propositions.any { it.id == row.getProposition().id })
    }

    @Test
    fun seatCountsRespectTheirCapsAndReachTheRequest() {
        openSearchTab()
        // Territory caps: 8 standard seats for all standard profiles together, 2 wheelchair places.
        click(R.id.recycler_seats, "Children", 7)
        assertFalse(button(R.id.recycler_seats, "Seats").isEnabled)
        assertFalse(button(R.id.recycler_seats, "Seniors").isEnabled)
        click(R.id.recycler_seats, "Wheelchair places", 3)
        assertEquals(2, Ralbetia.bookingSearchService.search.getRequestedAccessSeats())
        click(R.id.recycler_seats, "Children", 1, R.id.btn_minus)
        addDate(1)
        val proposition = search().first().getProposition() as PDRTProposition
        // The stand-in prices 2.5 a seat: 7 standard seats and, on top, 2 wheelchair places.
        assertEquals(22.5, proposition.initialPrice, 0.001)
    }

    @Test
    fun personalEquipmentsLoadWithCategoriesAndTheirCountsReachTheRequest() {
        openSearchTab()
        val equipments = Ralbetia.bookingSearchService.search.requestedPersonalEquipment
        assertEquals(listOf("stroller", "bike"), equipments.first { it.name == "Folding bike" }.categories.map { it.categoryName })
        // The bike category holds 1 per vehicle, so one folding bike is the most.
        click(R.id.recycler_personal_equipments, "Folding bike", 2)
        assertFalse(button(R.id.recycler_personal_equipments, "Folding bike").isEnabled)
        click(R.id.recycler_personal_equipments, "Pushchair", 2)
        addDate(1)
        search()
        // The bike also counts as a stroller: 3 strollers go in the request, one more than a vehicle takes.
        assertEquals("At most 2 stroller per vehicle", find<TextView>(R.id.tv_search_message).text.toString())
    }

    @Test
    fun aFailedPersonalEquipmentsLoadShowsTheErrorDialog() {
        TestBackend.stop()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestBackend.await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.isNotEmpty() == true }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(Ralbetia.bookingSearchService.search.requestedPersonalEquipment.isEmpty())
    }

    @Test
    fun seeMoreOnAFixedLineSelectsItAndBackStepsOut() {
        openSearchTab()
        addDate(1)
        val row = search().first { it is FixedLinePropositionVH }
        row.getView().performClick()
        idle()
        row.getView().findViewById<Button>(R.id.btn_fixed_line_proposition_see_more).performClick()
        val service = Ralbetia.bookingSearchService
        assertEquals(PBookingSearchService.State.FIXED_LINES_DETAILS, service.state)
        assertEquals(row.getProposition(), service.getSelectedSearchResponse().propositionSelected)
        val sections = find<LinearLayout>(R.id.block_fixed_line_sections)
        assertTrue(sections.childCount > 0)
        // Back closes the sections, then the propositions.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, sections.childCount)
        assertEquals(PBookingSearchService.State.PROPOSITIONS, service.state)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, find<RecyclerView>(R.id.recycler_propositions).adapter?.itemCount ?: 0)
        // Nothing left to close: back goes on as usual.
        assertFalse(activity.onBackPressedDispatcher.hasEnabledCallbacks())
    }
}
