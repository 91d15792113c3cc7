/*
 * Drives the booking search from one screen that mirrors the shared booking search service. Inputs
 * go straight to the service: typed addresses through follow, dates through pickDate and
 * setNextService, seats and equipments through the plus-or-minus listeners. The service answers
 * through searchDelegate.didUpdate, which redraws the addresses, the dates, the proposition list
 * and the fixed-line sections, and turns the back callback on or off. Seats and equipments are
 * built from the territory parameters, and again on each territory change while the view lives. A
 * validated proposition leads to the paying or the free ride page.
 */
package io.ralbetia.padamvx.bookingsearch.mapsearch

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.core.Ralbetia
import io.ralbetia.interfaces.TerritoryListenerDelegate
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.backend.PDRTProposition
import io.ralbetia.models.backend.PFixedLineProposition
import io.ralbetia.models.backend.PPassengerProfile
import io.ralbetia.models.backend.parameters.PTerritoryParameters
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.bookingsearch.mapsearch.propositionsearch.RidePropositionAdapter
import io.ralbetia.padamvx.bookingsearch.mapsearch.propositionsearch.views.RidePropositionItemDelegate
import io.ralbetia.padamvx.bookingsearch.mapsearch.propositionsearch.views.RidePropositionVH
import io.ralbetia.padamvx.bookingsearch.personalequipments.PersonalEquipmentAdapter
import io.ralbetia.padamvx.bookingsearch.seats.PassengerSeatAdapter
import io.ralbetia.padamvx.navigation.navigateTo
import io.ralbetia.padamvx.navigation.nodes.NewInstanceFragment
import io.ralbetia.padamvx.navigation.nodes.Nodes
import io.ralbetia.padamvx.payment.payride.PayRideActivity
import io.ralbetia.padamvx.utils.views.plusorminusview.PlusOrMinusDelegate
import io.ralbetia.ralbetia_android_design_system_module.pui.ride.component.PUIRideComponentView
import io.ralbetia.services.LocationPosition
import io.ralbetia.services.PBookingSearchService
import io.ralbetia.services.PBookingSearchServiceDelegate
import io.ralbetia.services.RequestType
import io.ralbetia.services.TimeRestrictionType
import io.ralbetia.utils.DateFormatter
import io.ralbetia.utils.Toolbox
import java.text.DateFormat
import java.util.Calendar

/** The main page's search tab: addresses, dates, seats, personal equipments, then the propositions. */
class MapSearchFragment : NewInstanceFragment(), RidePropositionItemDelegate {

    /**
     * Null while no propositions are shown; otherwise kept across updates so its row selection
     * survives, and replaced only when the proposition list changes.
     */
    private var propositionsAdapter: RidePropositionAdapter? = null

    private val seatsListener = object : PlusOrMinusDelegate {
        override fun onValueChanged(tag: String, value: Int) {
            // The row tag is the passenger type's wire name; any other tag makes fromValue throw
            // NoSuchElementException.
            val type = PPassengerProfile.PassengerType.fromValue(tag)
            Ralbetia.bookingSearchService.setRequestedSeats(value, type)
            // The caps depend on the seats of the whole group, so every row is bound again.
            requireView().findViewById<RecyclerView>(R.id.recycler_seats).adapter?.notifyDataSetChanged()
        }
    }

    private val personalEquipmentsListener = object : PlusOrMinusDelegate {
        override fun onValueChanged(tag: String, value: Int) {
            val equipments = Ralbetia.bookingSearchService.search.requestedPersonalEquipment
            // The count goes onto the entry with that name in the list the search returns, and
            // that same list is handed back; an unknown name changes no count.
            equipments.firstOrNull { it.name == tag }?.requestedEquipment = value
            Ralbetia.bookingSearchService.setPPersonalEquipments(equipments)
        }
    }

    /** On a cold start the territory parameters come after the tab: its seats and equipments follow them. */
    private val territoryListener = object : TerritoryListenerDelegate {
        override fun onTerritoryChange(territoryName: String, currentTerritoryParameters: PTerritoryParameters) {
            // The view exists here, since the listener is added in onViewCreated and removed in
            // onDestroyView.
            initSeats()
            loadPersonalEquipments()
        }
    }

    /** Back steps the search back while propositions are shown, else it goes on as usual. */
    private val backCallback = object : OnBackPressedCallback(false) {
        // Created disabled, so back is not intercepted until didUpdate first enables it.
        override fun handleOnBackPressed() = Ralbetia.bookingSearchService.back()
    }

    // Kept here, since the service only holds it weakly.
    private val searchDelegate = object : PBookingSearchServiceDelegate {
        override fun didUpdate(state: PBookingSearchService.State) {
            // Returns early when the fragment has no view, since the service may still call it
            // then.
            val view = view ?: return
            val search = Ralbetia.bookingSearchService.search
            val details = state == PBookingSearchService.State.FIXED_LINES_DETAILS
            // Flattens every successful response in order: dates with 3 and 2 propositions give 5
            // rows, the first date's rows first.
            val propositions = search.onlySuccessfulResponses.flatMap { it.propositions }
            backCallback.isEnabled = details || state == PBookingSearchService.State.PROPOSITIONS
            // Outside those two states the adapter is dropped, so the list below empties.
            if (!backCallback.isEnabled) propositionsAdapter = null
            // New answers (from any search of the service) get new rows; the same ones keep their selection.
            else if (propositionsAdapter?.propositions != propositions) propositionsAdapter = RidePropositionAdapter(
                propositions,
                search.totalSeats,
                search.requestedPersonalEquipment.sumOf { it.requestedEquipment },
                this@MapSearchFragment
            )
            val recycler = view.findViewById<RecyclerView>(R.id.recycler_propositions)
            // Compared by identity, so an unchanged adapter is not attached again, which would
            // rebuild every row.
            if (recycler.adapter !== propositionsAdapter) recycler.adapter = propositionsAdapter
            val block = view.findViewById<LinearLayout>(R.id.block_fixed_line_sections)
            // Sections are rebuilt from scratch on every update; without clearing, each update
            // would add another copy, and other states leave the block empty.
            block.removeAllViews()
            // In this state the selected response's proposition is taken to be a fixed-line one;
            // any other kind makes the cast throw ClassCastException.
            if (details) showSections(block, Ralbetia.bookingSearchService.getSelectedSearchResponse().propositionSelected as PFixedLineProposition)
            // Written only when the text differs, which together with the check in follow keeps
            // the field and the search from echoing each other.
            showAddress(view.findViewById(R.id.edit_departure), search.departure)
            showAddress(view.findViewById(R.id.edit_destination), search.destination)
            showDates()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_map_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btn_next_service).setOnClickListener { setNextService() }
        view.findViewById<Button>(R.id.btn_add_date).setOnClickListener { pickDate() }
        view.findViewById<Button>(R.id.btn_search).setOnClickListener { search() }
        view.findViewById<Button>(R.id.btn_swap).setOnClickListener { Ralbetia.bookingSearchService.swapPositions() }
        follow(view.findViewById(R.id.edit_departure), { Ralbetia.bookingSearchService.search.departure }) {
            Ralbetia.bookingSearchService.setDeparture(it)
        }
        follow(view.findViewById(R.id.edit_destination), { Ralbetia.bookingSearchService.search.destination }) {
            Ralbetia.bookingSearchService.setDestination(it)
        }
        view.findViewById<RecyclerView>(R.id.recycler_seats).layoutManager = LinearLayoutManager(requireContext())
        view.findViewById<RecyclerView>(R.id.recycler_personal_equipments).layoutManager = LinearLayoutManager(requireContext())
        view.findViewById<RecyclerView>(R.id.recycler_propositions).layoutManager = LinearLayoutManager(requireContext())

        // Tied to viewLifecycleOwner, so the callback goes away with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)
        Ralbetia.bookingSearchService.set(searchDelegate)
        // Called right after the delegate is set, so whatever state it reports reaches this
        // screen.
        Ralbetia.bookingSearchService.refreshState()
        // Added before the first build, so parameters that arrive later rebuild the seats and
        // equipments.
        ParametersManager.addTerritoryListener(territoryListener)
        initSeats()
        loadPersonalEquipments()
    }

    override fun onDestroyView() {
        // Removed here because otherwise the listener would reach initSeats without a view, where
        // requireView throws IllegalStateException.
        ParametersManager.removeTerritoryListener(territoryListener)
        super.onDestroyView()
    }

    /** What is typed becomes the search's place; a place shown as it is (a stop, a point) stays. */
    private fun follow(field: EditText, place: () -> LocationPosition?, setPlace: (String) -> Unit) =
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // setText from showAddress fires this too, but the text then equals the place's
                // address, so nothing is set. Typing Station A2 over a stop shown as Station A
                // differs, and a typed address replaces the stop.
                if (s.toString() != place()?.position?.address.orEmpty()) setPlace(s.toString())
            }
        })

    private fun showAddress(field: EditText, place: LocationPosition?) {
        val address = place?.position?.address.orEmpty()
        if (field.text.toString() != address) field.setText(address)
    }

    private fun initSeats() {
        val search = Ralbetia.bookingSearchService.search
        val territoryParams = ParametersManager.currentTerritoryParams
        // The profiles are copied, so the counts chosen here never change the territory's own.
        if (search.passengerProfiles.isEmpty()) {
            search.passengerProfiles = territoryParams.passengerProfiles.map { it.copyObject() }
            search.resetPassengerProfile()
        }
        // Disabled profiles get no row; the adapter receives MIN_SEATS and the territory's
        // standard and wheelchair maxima.
        requireView().findViewById<RecyclerView>(R.id.recycler_seats).adapter = PassengerSeatAdapter(
            requireContext(), search.passengerProfiles.filter { it.enabled }, MIN_SEATS,
            territoryParams.maxStandardSeats, territoryParams.maxAccessSeats, seatsListener
        )
    }

    private fun loadPersonalEquipments() {
        // No parameters yet, no territory to ask about: territoryListener loads them once they are in.
        if (ParametersManager.currentTerritoryParams.id == -1) return
        val loading = Toolbox.showLoadingDialog(requireActivity())
        val handler = PersonalEquipmentListResultHandler(loading, this)
        // The handler gets the results first; the list is drawn only if the view still exists,
        // since the answer may come after the view is gone and showPersonalEquipments calls
        // requireView.
        Ralbetia.api.getPersonalEquipments(ParametersManager.currentTerritoryParams.id) { results ->
            handler(results)
            if (view != null) showPersonalEquipments()
        }
    }

    private fun showPersonalEquipments() {
        // Built on the search's own list, which personalEquipmentsListener updates by name.
        requireView().findViewById<RecyclerView>(R.id.recycler_personal_equipments).adapter = PersonalEquipmentAdapter(
            requireContext(), Ralbetia.bookingSearchService.search.requestedPersonalEquipment, personalEquipmentsListener
        )
    }

    private fun setNextService() {
        // After this the next picked date starts a new list, since pickDate ignores earlier dates
        // while the type is NEXT_SERVICE.
        Ralbetia.bookingSearchService.setRequestType(RequestType.NEXT_SERVICE)
        Ralbetia.bookingSearchService.resetDates()
    }

    /** A date then a time, added to the dates chosen: two or more make a multi-date search. */
    private fun pickDate() {
        val now = Calendar.getInstance()
        // The pickers open on the current date and time, the time in 24-hour format. The month
        // comes back zero-based, as Calendar.set expects, and seconds are set to 0.
        DatePickerDialog(requireContext(), { _, year, month, day ->
            TimePickerDialog(requireContext(), { _, hour, minute ->
                val date = Calendar.getInstance().apply { set(year, month, day, hour, minute, 0) }.time
                val service = Ralbetia.bookingSearchService
                val dates = if (service.search.requestType == RequestType.NEXT_SERVICE) emptyList() else service.search.requestedDates
                service.setRequestType(RequestType.SCHEDULED)
                // Sorted, so picking 10:00 and then 08:00 gives 08:00, 10:00; picking the same
                // time twice keeps both.
                service.setDates((dates + date).sorted())
            }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show()
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun showDates() {
        val search = Ralbetia.bookingSearchService.search
        requireView().findViewById<TextView>(R.id.tv_requested_dates).text =
            if (search.requestType == RequestType.NEXT_SERVICE) getString(R.string.LABEL_NEXT_SERVICE)
            else search.requestedDates.joinToString("\n") { DateFormatter.formatDateTime(it) }
    }

    private fun search() {
        val service = Ralbetia.bookingSearchService
        // A new search drops the previous answer, a fixed line being looked at included.
        service.removePropositions()
        // Only the arrival radio being checked searches by arrival; anything else searches by
        // departure time.
        service.setTimeRestriction(
            if (requireView().findViewById<RadioButton>(R.id.radio_arrival).isChecked) TimeRestrictionType.ARRIVAL
            else TimeRestrictionType.DEPARTURE
        )
        val loading = Toolbox.showLoadingDialog(requireActivity())
        // Success passes a message and failure a message and a code, unused here; both close the
        // loading dialog before showing the message.
        service.searchRequest({ message ->
            loading.dismiss()
            showMessage(message)
        }, { message, _ ->
            loading.dismiss()
            showMessage(message)
        })
    }

    /** A multi-date answer tells, for each date that failed, why (it may still succeed for the others). */
    private fun showMessage(message: String?) {
        val search = Ralbetia.bookingSearchService.search
        // isMultidate is checked for each response, so a single-date search never lists failures.
        // With three dates where only the second failed, one line is shown: that date and its
        // reason.
        val failedDates = search.responses.filter { search.isMultidate() && !it.isSuccess }
        // view? lets an answer that comes after the view is gone do nothing.
        view?.findViewById<TextView>(R.id.tv_search_message)?.text = if (failedDates.isEmpty()) message
            else failedDates.joinToString("\n") { "${DateFormatter.formatDateTime(it.date)}: ${it.message}" }
    }

    override fun propositionItemSelected(item: RidePropositionVH) {
        propositionsAdapter?.select(item.bindingAdapterPosition)
    }

    override fun propositionItemValidated(proposition: PDRTProposition) {
        val search = Ralbetia.bookingSearchService.search
        // Multi-date: per successful response, in order, the chosen proposition or else its first.
        val propositions = if (search.isSucessfulMultidate) {
            // The choice is recorded on the response that holds it, so the mapping below uses it
            // for that date: with dates A and B and b2 chosen on B, the list is A's first
            // proposition, then b2.
            search.responses.firstOrNull { it.propositions.contains(proposition) }?.propositionSelected = proposition
            // Each chosen or first proposition must be on-demand; a fixed-line one makes the cast
            // throw ClassCastException.
            search.onlySuccessfulResponses.map { (it.propositionSelected ?: it.propositions.first()) as PDRTProposition }
        } else {
            listOf(proposition)
        }
        // A total of zero or below skips payment and goes to the free ride page.
        val node = if (PayRideActivity.getTotalBookingPrice(propositions) <= 0f) Nodes.freeRidePage else Nodes.payRidePage
        // Copied into an ArrayList, which is Serializable like the propositions it holds.
        navigateTo(node, hashMapOf(EXTRA_PROPOSITIONS_LIST to ArrayList(propositions)))
    }

    override fun propositionItemSeeMore(proposition: PFixedLineProposition) {
        // The service keeps the choice; didUpdate draws its sections once the service reports
        // FIXED_LINES_DETAILS.
        Ralbetia.bookingSearchService.setFixedLinePropositionSelected(proposition)
    }

    private fun showSections(block: LinearLayout, proposition: PFixedLineProposition) {
        proposition.sections.forEach { section ->
            val row = layoutInflater.inflate(R.layout.item_fixed_line_section, block, false)
            // A ride reads as the mode title then the line code, and a walk, having no line, as
            // the title alone: a Bus mode on code 12 gives Bus 12.
            row.findViewById<TextView>(R.id.tv_fixed_line_section_mode).text =
                listOfNotNull(section.mode.title, section.line?.code).joinToString(" ")
            // Given the row's block and two texts, each the short time, three spaces, then the
            // stop name.
            PUIRideComponentView(
                row.findViewById<LinearLayout>(R.id.block_fixed_line_section_ride),
                "${DateFormatter.formatTime(section.departureDateTime, DateFormat.SHORT)}   ${section.departureNode.name}",
                "${DateFormatter.formatTime(section.arrivalDateTime, DateFormat.SHORT)}   ${section.arrivalNode.name}"
            )
            block.addView(row)
        }
    }

    companion object {
        private const val EXTRA_PROPOSITIONS_LIST = "extra-propositions-list"
        private const val MIN_SEATS = 0
    }
}
