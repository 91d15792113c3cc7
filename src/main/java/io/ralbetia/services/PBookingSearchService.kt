/*
 * Holds the state of a ride-booking search (departure, destination, dates, passenger seats,
 * personal equipment and the responses returned) and derives a State value from that data. Each
 * public setter changes the nested Search and then calls updateState, which recomputes the state
 * from a fixed priority order and reports it to a weakly held delegate. searchRequest runs only
 * when the stored state is PARAMETERS_SET or PROPOSITIONS. It totals seats and equipment per
 * category, calls the weakly held API manager for one date or for many, and turns the results into
 * SearchResponse entries. back() undoes one step, chosen by the current derived state.
 */
package io.ralbetia.services

import io.ralbetia.api.PAPIManager
import io.ralbetia.core.Ralbetia
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.backend.PDRTProposition
import io.ralbetia.models.backend.PFixedLineProposition
import io.ralbetia.models.backend.PNode
import io.ralbetia.models.backend.PPassengerProfile
import io.ralbetia.models.backend.PPersonalEquipment
import io.ralbetia.models.backend.PPersonalEquipmentCategory
import io.ralbetia.models.backend.PPosition
import io.ralbetia.models.backend.PRequestInfo
import io.ralbetia.models.backend.PRestError
import io.ralbetia.models.backend.interfaces.PRideProposition
import io.ralbetia.utils.isFullOfPRestError

import java.lang.ref.WeakReference
import java.util.Date

/**
 * The API manager and the delegate are both held through WeakReference. Once nothing else keeps
 * them alive, requests do nothing, neither callback runs, and state changes go unreported.
 */
internal class PBookingSearchService constructor(api: PAPIManager) {

    enum class State {
        INITIAL,
        NODE_SELECTION,
        DEPARTURE_SET,
        DESTINATION_SET,
        PARAMETERS_SET,
        PROPOSITIONS,
        FIXED_LINES_DETAILS
    }

    private val apiDelegate: WeakReference<PAPIManager> = WeakReference(api)
    private var delegate: WeakReference<PBookingSearchServiceDelegate>? = null
    /**
     * A non-null node is outranked only by fixed-line details in currentState. While a node is
     * selected, the state stays NODE_SELECTION even when the search is complete.
     */
    private var selectedNode: PNode? = null

    /**
     * Only updateState refreshes this value, and searchRequest checks it rather than currentState.
     * Changing search directly without a setter or refreshState leaves it stale.
     */
    var state: State = State.INITIAL
    var search: Search = Search()

    class Search {

        var departure: LocationPosition? = null
        var destination: LocationPosition? = null
        // Computed only inside searchRequest; it is 0 before the first request and after
        // clearSearch.
        var totalSeats: Int = 0
        // Starts as a one-element list holding the creation time, so isDateComplete holds from the
        // start.
        var requestedDates: List<Date> = listOf(Date())
        var timeRestriction: TimeRestrictionType = TimeRestrictionType.DEPARTURE
        var requestType: RequestType = RequestType.NEXT_SERVICE
        var passengerProfiles: List<PPassengerProfile> = ArrayList()
        var requestedPersonalEquipment: List<PPersonalEquipment> = emptyList()
        var responses: List<SearchResponse> = emptyList()

        // Sums requestedSeat over every profile that is not ACCESS; for example adult 2, child 1
        // and access 1 gives 3.
        fun getRequestedStandardSeats(): Int {
            var seats = 0
            passengerProfiles
                .filter { x -> x.passengerType != PPassengerProfile.PassengerType.ACCESS }
                .forEach { x -> seats += x.requestedSeat }
            return seats
        }

        // Only the first ACCESS profile counts; any later ACCESS profile is ignored, and 0 is
        // returned when there is none.
        fun getRequestedAccessSeats(): Int {
            val accessSeats = passengerProfiles.firstOrNull { x -> x.passengerType == PPassengerProfile.PassengerType.ACCESS }
            return accessSeats?.requestedSeat ?: 0
        }

        // Toggles enabled on the first ACCESS profile only; without one this does nothing.
        fun setAccessSeatVisibility(isVisible: Boolean){
            val accessSeats = passengerProfiles.firstOrNull { x -> x.passengerType == PPassengerProfile.PassengerType.ACCESS }
            accessSeats?.enabled = isVisible
        }

        // True as soon as any selected response has a PFixedLineProposition as its chosen
        // proposition; currentState ranks this case first.
        fun isLookingFixedLineDetails(): Boolean {
            if(responses.isNotEmpty()){
                responses.forEach { response ->
                    if(response.selected){
                        if (response.propositionSelected != null && response.propositionSelected is PFixedLineProposition)
                            return true
                    }
                }
            }
            return false
        }

        // A NEXT_SERVICE request needs no date; any other request type needs at least one
        // requested date.
        fun isDateComplete(): Boolean {
            return requestedDates.isNotEmpty() || requestType == RequestType.NEXT_SERVICE
        }

        fun isMultidate(): Boolean {
            return requestedDates.count() > 1
        }

        // Needs more than one requested date and more than one successful response; for example
        // three dates where two came back as errors gives false.
        val isSucessfulMultidate: Boolean get() {
            return requestedDates.count() > 1 && onlySuccessfulResponses.count() > 1
        }

        fun hasPropositions(): Boolean {
            return responses.filter { response -> response.propositions.isNotEmpty() }.isNotEmpty()
        }

        fun responseHasPropositions(searchResponse: SearchResponse): Boolean {
            return searchResponse.propositions.isNotEmpty()
        }

        // True only while departure is set alone; once destination is also set this turns false
        // and isSearchReady takes over.
        fun isDepartureComplete(): Boolean {
            return departure != null && destination == null
        }

        fun isDestinationComplete(): Boolean {
            return destination != null && departure == null
        }

        fun isSearchReady(): Boolean {
            return destination != null && departure != null && isDateComplete()
        }

        // Builds a new list because responses is read-only. SearchResponse does not override
        // equals, so the entry is matched by identity and only the first match is removed.
        fun removeResponse(searchResponse: SearchResponse){
            val tempSearchResponse = responses.toMutableList()
            tempSearchResponse.remove(searchResponse)
            this.responses = tempSearchResponse
        }

        val onlySuccessfulResponses: List<SearchResponse> get() {
            return responses.filter { x -> x.isSuccess }
        }

        // This reads the shared Ralbetia.bookingSearchService search, not this instance. Responses
        // without booking info, such as errors, are skipped. Otherwise the selected proposition is
        // used, else the first one, which throws if the list is empty.
        val propositionsWithData: HashMap<Int, PDRTProposition> get() {
            val propositions = HashMap<Int, PDRTProposition>()
            Ralbetia.bookingSearchService.search.responses.forEach { response ->
                val bookingInfo = response.bookingInfo ?: return@forEach
                val proposition = response.propositionSelected ?: response.propositions.first()
                // The map is keyed by bookingInfo.id, so when two responses share an id the later
                // one wins.
                propositions[bookingInfo.id] = proposition as PDRTProposition
            }
            return propositions
        }

        // Returns a new list holding one copyObject() result per requested equipment, in the same
        // order.
        fun copyPersonalEquipment(): List<PPersonalEquipment> {
            val personalEquipmentCopy: MutableList<PPersonalEquipment> = mutableListOf()
            requestedPersonalEquipment.forEach { equipment ->
                personalEquipmentCopy.add(equipment.copyObject())
            }
            return personalEquipmentCopy
        }

        // Leaves requestedPersonalEquipment untouched. It empties passengerProfiles outright
        // instead of resetting their seats.
        fun clearSearch(){
            departure = null
            destination = null
            requestedDates = listOf(Date())
            timeRestriction = TimeRestrictionType.DEPARTURE
            requestType = RequestType.NEXT_SERVICE
            totalSeats = 0
            passengerProfiles = listOf()
            responses = listOf()
        }

        fun getPassengerSeatsMaxAge(): Int{
            // Returns the highest ageMax among the profiles, or 120 when there are no profiles.
            return passengerProfiles.maxByOrNull { it.ageMax }?.ageMax ?: 120
        }

        fun copyPassengerProfiles(): List<PPassengerProfile> {
            val profiles: MutableList<PPassengerProfile> = mutableListOf()
            passengerProfiles.forEach { profile ->
                profiles.add(profile.copyObject())
            }
            return profiles
        }

        // Zeroes every profile and then gives the default profile one seat; for example adult 3
        // and child 2 with adult as default becomes adult 1 and child 0.
        fun resetPassengerProfile(){
            passengerProfiles.forEach { profile -> profile.requestedSeat = 0 }
            setDefaultSeatValue(1)
        }

        fun setDefaultSeatValue(value: Int){
            val defaultProfile = passengerProfiles.firstOrNull { profile -> profile.isDefault}
            defaultProfile?.requestedSeat = value
        }
    }

    /**
     * One entry per searched date. isSuccess depends only on errorCode being null, so a response
     * with no propositions still counts as successful.
     */
    class SearchResponse(
            val date: Date,
            val propositions: List<PRideProposition>,
            val bookingInfo: PRequestInfo? = null,
            val message: String? = null,
            val errorCode: Int? = null,
            var selected: Boolean = false,
            var propositionSelected: PRideProposition? = null
    ) {
        val isSuccess: Boolean get() = errorCode == null
    }

    //getters
    private fun hasSelectedNode(): Boolean {
        return selectedNode != null
    }

    /**
     * The first matching branch wins. For example, a ready search that also has propositions
     * yields PROPOSITIONS, not PARAMETERS_SET.
     */
    private val currentState: State
        get() =
            when {
                search.isLookingFixedLineDetails() -> State.FIXED_LINES_DETAILS
                hasSelectedNode() -> State.NODE_SELECTION
                search.hasPropositions() -> State.PROPOSITIONS
                search.isSearchReady() -> State.PARAMETERS_SET
                search.isDestinationComplete() -> State.DESTINATION_SET
                search.isDepartureComplete() -> State.DEPARTURE_SET
                else -> State.INITIAL
            }


    private fun updateState() {
        state = currentState
        delegate?.get()?.didUpdate(state)
    }

    // Public
    fun cleanData() {
        search.clearSearch()
        selectedNode = null
    }

    /**
     * Undoes the step that matches the derived state. Clearing responses from PROPOSITIONS, for
     * instance, falls back to PARAMETERS_SET because both locations are still set.
     */
    fun back() {
        when (currentState) {
            State.PROPOSITIONS -> search.responses = emptyList()
            // Clears both ends, the seats, the dates and the equipment, so the next derived state
            // is INITIAL unless a node is selected.
            State.PARAMETERS_SET -> {
                search.departure = null
                search.destination = null
                search.resetPassengerProfile()
                search.requestedDates = listOf(Date())
                search.requestedPersonalEquipment = emptyList()
            }
            State.DEPARTURE_SET -> search.departure = null
            State.DESTINATION_SET -> search.destination = null
            State.NODE_SELECTION -> selectedNode = null
            // Reaching this branch implies a selected response exists, so
            // getSelectedSearchResponse does not throw here.
            State.FIXED_LINES_DETAILS -> getSelectedSearchResponse().propositionSelected = null
            else -> { /* Do nothing */
            }
        }
        updateState()
    }

    fun resetPositions(){
        search.departure = null
        search.destination = null
        selectedNode = null
        updateState()
    }

    fun resetDates(){
        search.requestedDates = listOf(Date())
        updateState()
    }

    fun removePropositions() {
        search.responses = emptyList()
        updateState()
    }

    fun set(delegate: PBookingSearchServiceDelegate) {
        this.delegate = WeakReference(delegate)
    }

    fun setDeparture(address: String) {
        // An empty string clears the departure. Otherwise the new position carries only the
        // address, with no coordinates.
        if (address.isEmpty())
            search.departure = null
        else {
            val position = PPosition()
            position.address = address
            search.departure = position
        }
        updateState()
    }

    fun setDestination(address: String) {
        if (address.isEmpty())
            search.destination = null
        else {
            val position = PPosition()
            position.address = address
            search.destination = position
        }
        updateState()
    }

    fun setDeparture(lat: Double, lng: Double) {
        // The new position carries coordinates only, with no address.
        val position = PPosition()
        position.latitude = lat
        position.longitude = lng

        search.departure = position
        updateState()
    }

    fun setDestination(lat: Double, lng: Double) {
        val position = PPosition()
        position.latitude = lat
        position.longitude = lng

        search.destination = position
        updateState()
    }

    fun setDeparture(position: LocationPosition) {
        search.departure = position
        updateState()
    }

    fun setDestination(position: LocationPosition) {
        search.destination = position
        updateState()
    }

    fun setDeparture(node: PNode) {
        search.departure = node
        updateState()
    }


    fun setDestination(node: PNode) {
        search.destination = node
        updateState()
    }

    fun setDates(dates: List<Date>) {
        this.search.requestedDates = dates
        updateState()
    }

    fun setRequestedSeats(seats: Int, type: PPassengerProfile.PassengerType){
        // Changes only the first profile of the given type. When no profile has that type, nothing
        // changes, but the state is still refreshed.
        search.passengerProfiles.firstOrNull { x ->  x.passengerType == type }?.requestedSeat = seats
        updateState()
    }

    fun setPPersonalEquipments(personalEquipment: List<PPersonalEquipment>) {
        search.requestedPersonalEquipment = personalEquipment
        updateState()
    }

    fun setTimeRestriction(timeRestriction: TimeRestrictionType) {
        this.search.timeRestriction = timeRestriction
        updateState()
    }

    fun setRequestType(requestType: RequestType){
        this.search.requestType = requestType
        updateState()
    }

    fun setSelectedNode(node: PNode?) {
        selectedNode = node
        updateState()
    }

    fun getSelectedNode(): PNode? {
        return selectedNode
    }

    fun setSearch(departure: LocationPosition, destination: LocationPosition) {
        search.departure = departure
        search.destination = destination
        updateState()
    }

    fun setFixedLinePropositionSelected(proposition: PFixedLineProposition) {
        getSelectedSearchResponse().propositionSelected = proposition
        updateState()
    }

    fun refreshState() {
        updateState()
    }

    /**
     * Works when either side is null; a search with only a departure becomes one with only a
     * destination, and the state becomes DESTINATION_SET.
     */
    fun swapPositions() {
        val departureSaved = search.departure
        search.departure = search.destination
        search.destination = departureSaved
        updateState()
    }

    fun selectSearchResponse(searchResponse: SearchResponse) {
        // Clears every selection, then marks the entry identical to the argument; an argument not
        // in the list leaves nothing selected. The state is not refreshed here.
        search.responses.forEach { x ->
            x.selected = false
            if (x == searchResponse)
                x.selected = true
        }
    }

    fun isSelectedSearchResponseExist(): Boolean {
        return search.responses.any { x -> x.selected }
    }

    fun getSelectedSearchResponse(): SearchResponse {
        // Throws NoSuchElementException when nothing is selected; check
        // isSelectedSearchResponseExist first.
        return search.responses.first { x -> x.selected }
    }

    fun searchRequest(success: (String?) -> Unit, failure: (String, Int?) -> Unit) {
        // Checks the stored state, so a stale state from unrefreshed edits can reject a complete
        // search; the caller receives code 3333.
        if (this.state != State.PARAMETERS_SET && this.state != State.PROPOSITIONS) {
            failure("Missing data to make search request", 3333)
        } else {
            // Earlier responses are cleared right away, but the state is only refreshed once the
            // API answers.
            this.search.responses = listOf()
            // The total combines both kinds, for example 3 standard plus 1 access gives 4; the
            // access count is also passed to the API separately.
            this.search.totalSeats = this.search.getRequestedStandardSeats()
            this.search.totalSeats += this.search.getRequestedAccessSeats()

            // Each equipment adds its requestedEquipment to every category it lists; two items of
            // 1 each sharing a category give that category 2.
            val personalEquipments = HashMap<PPersonalEquipmentCategory, Int>()
            this.search.requestedPersonalEquipment.forEach { equipment ->
                equipment.categories.forEach { category ->
                    if (personalEquipments[category] == null) personalEquipments[category] = 0
                    personalEquipments[category] = (personalEquipments[category] ?: 0) + equipment.requestedEquipment
                }
            }
            // With more than one date the multidate call is used; each result maps a date to
            // either a PRestError or a positional list.
            if (this.search.isMultidate()) {
                this.apiDelegate.get()?.getRidesMultinodeForMultidate(this.search.requestType, this.search.totalSeats, this.search.getRequestedAccessSeats(), personalEquipments, this.search.requestedDates, this.search.timeRestriction,
                        this.search.departure?.position, this.search.departure?.locationId,
                        this.search.destination?.position, this.search.destination?.locationId
                ) { results ->
                    val searchResponses = ArrayList<SearchResponse>()
                    for (result in results) {
                        val searchResponse = when (result.value) {
                            is PRestError -> SearchResponse(
                                    date = result.key,
                                    propositions = emptyList(),
                                    errorCode = (result.value as PRestError).code,
                                    message = (result.value as PRestError).message
                            )
                            else -> {
                                // A successful result is read by position: index 0 holds the
                                // propositions, 1 the request info and 3 the message; index 2 is
                                // not read.
                                val resultValues = (result.value as ArrayList<*>)

                                SearchResponse(
                                        date = result.key,
                                        propositions = resultValues[0] as List<PDRTProposition>,
                                        bookingInfo = resultValues[1] as PRequestInfo,
                                        message = resultValues[3] as String
                                )
                            }
                        }
                        searchResponses.add(searchResponse)
                    }
                    // No entry is marked selected on this path. The responses and the state are
                    // updated before success or failure runs, so the delegate hears first.
                    this.search.responses = searchResponses
                    updateState()
                    return@getRidesMultinodeForMultidate when {
                        // When isFullOfPRestError holds for the result values, the first value is
                        // cast to PRestError and its message and code go to failure; otherwise
                        // success receives an empty string.
                        results.values.toList().isFullOfPRestError() -> {
                            val error = results.values.toList().first() as PRestError
                            failure(error.message, error.code)
                        }
                        else -> success("")
                    }
                }
            } else {
                // NEXT_SERVICE ignores requestedDates and searches from the current time; other
                // request types use the first requested date.
                val date = if (this.search.requestType == RequestType.NEXT_SERVICE) Date() else this.search.requestedDates.first()
                // The single response is marked selected so getSelectedSearchResponse works
                // afterwards. Here success or failure runs before updateState, the reverse of the
                // multidate path, so callbacks still see the previous state.
                this.apiDelegate.get()?.getRidesMultinode(
                        this.search.requestType,
                        this.search.totalSeats,
                        this.search.getRequestedAccessSeats(),
                        personalEquipments,
                        date,
                        this.search.timeRestriction,
                        this.search.departure?.position,
                        this.search.departure?.locationId,
                        this.search.destination?.position,
                        this.search.destination?.locationId,
                        ParametersManager.isFixedLinesEnabled(),
                        onSuccess = { bookingInfo, _, propositions, message ->
                            this.search.responses = listOf(SearchResponse(
                                    date = date,
                                    propositions = propositions,
                                    bookingInfo = bookingInfo,
                                    message = message,
                                    selected = true
                            ))
                            success(message)
                            updateState()
                        },
                        onFailure = { message, code ->
                            this.search.responses = listOf(SearchResponse(
                                    date = date,
                                    propositions = emptyList(),
                                    errorCode = code,
                                    message = message
                            ))
                            failure(message, code)
                            updateState()
                        })
            }
        }
    }
}
