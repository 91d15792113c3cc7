/*
 * Runs the ride payment screen, where a customer pays for or confirms one or several ride
 * propositions from a booking search. On each resume it reads the propositions passed in the node
 * data and pairs them with the search's successful booking requests. It then builds either a
 * single-date view (invoice, payment modes, optional wallet and reductions) or a multi-date
 * summary. Promo codes, reductions and removals all go through updatePrices, which reprices each
 * proposition through the API and hands the answers to callback objects that share one counter map
 * and one loading dialog. The pay button's text and click action depend on amountToPay, isFreeMode
 * and the selected payment mode, so refreshPayButton has to run again whenever amountToPay
 * changes.
 */
package io.ralbetia.padamvx.payment.payride

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import io.ralbetia.core.Ralbetia
import io.ralbetia.managers.analytics.PAnalyticsManager.DataType
import io.ralbetia.managers.analytics.PAnalyticsManager.EventType
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.backend.PBooking
import io.ralbetia.models.backend.PCreditCard
import io.ralbetia.models.backend.PCustomer
import io.ralbetia.models.backend.PDRTProposition
import io.ralbetia.models.backend.PReduction
import io.ralbetia.models.backend.PReductionInfo
import io.ralbetia.models.backend.PRequestInfo
import io.ralbetia.models.backend.PRidePropositionReduction
import io.ralbetia.models.backend.PWallet
import io.ralbetia.models.frontend.payment.SimplePaymentParams
import io.ralbetia.ralbetia_android_design_system_module.puiutils.PUIKitToolbox
import io.ralbetia.padamvx.App
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.managers.PVXAnalyticsManager
import io.ralbetia.padamvx.navigation.navigateFromMainPage
import io.ralbetia.padamvx.navigation.navigateTo
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.padamvx.navigation.nodes.Nodes
import io.ralbetia.padamvx.payment.payride.discounts.ReductionSelectionView
import io.ralbetia.padamvx.payment.payride.discounts.ReductionSelectionViewDelegate
import io.ralbetia.padamvx.payment.payride.invoice.views.InvoiceView
import io.ralbetia.padamvx.payment.payride.invoice.views.InvoiceViewDelegate
import io.ralbetia.padamvx.payment.payride.invoice.views.promocode.InvoiceCodePromoDelegate
import io.ralbetia.padamvx.payment.payride.multidatedetails.views.MultiDateInvoiceDelegate
import io.ralbetia.padamvx.payment.payride.multidatedetails.views.MultiDateInvoiceView
import io.ralbetia.padamvx.payment.payride.paymentmodes.PaymentMode
import io.ralbetia.padamvx.payment.payride.paymentmodes.PaymentModeViewDelegate
import io.ralbetia.padamvx.payment.payride.paymentmodes.creditcard.views.CreditCardPaymentModeDelegate
import io.ralbetia.padamvx.payment.payride.paymentmodes.credits.CreditsPaymentMode
import io.ralbetia.padamvx.payment.payride.paymentmodes.onboard.views.OnBoardPaymentMode
import io.ralbetia.padamvx.payment.payride.paymentmodes.views.PaymentModesView
import io.ralbetia.padamvx.payment.payride.promocode.PromoCodeViewDelegate
import io.ralbetia.padamvx.payment.payride.promocode.views.PromoCodeView
import io.ralbetia.padamvx.utils.payment.ticketing.copy
import io.ralbetia.padamvx.utils.payment.ticketing.getById
import io.ralbetia.padamvx.utils.payment.ticketing.getOnlySelected
import io.ralbetia.padamvx.utils.payment.ticketing.manageStandardTicket
import io.ralbetia.padamvx.utils.payment.ticketing.toJSON
import io.ralbetia.padamvx.utils.views.bookinginfo.BookingThumbnailView
import io.ralbetia.padamvx.utils.views.payment.PaymentInfoView
import io.ralbetia.padamvx.wallet.credits.CreditsWalletDelegate
import io.ralbetia.utils.Toolbox
import io.ralbetia.utils.convertToArrayList
import io.ralbetia.utils.formatPriceWithCents
import io.ralbetia.utils.getTotalPriceToPay
import io.ralbetia.utils.hasMultipleItems
import io.ralbetia.utils.mergeWith
import io.ralbetia.utils.remove
import io.ralbetia.utils.setupWithLists
import io.ralbetia.utils.show
import io.ralbetia.utils.stringTag
import kotlinx.android.synthetic.main.activity_pay.*
import java.util.Date
import java.util.HashMap

/**
 * Each child view gets this activity as its delegate, so user actions in those views come back
 * here and change the screen state held in the fields below.
 */
@Suppress("UNUSED_PARAMETER")
class PayRideActivity : ActivityNode(),
    PromoCodeViewDelegate,
    PaymentModeViewDelegate,
    CreditCardPaymentModeDelegate,
    CreditsWalletDelegate,
    MultiDateInvoiceDelegate,
    InvoiceCodePromoDelegate,
    InvoiceViewDelegate,
    ReductionSelectionViewDelegate {

    override val name: String = "Activity_PAYRIDE"
    /**
     * Screen key used for every analytics event sent from this screen.
     */
    private val SCREEN_NAME = PVXAnalyticsManager.Screen.PAYMENT.rawValue()
    private var isPromoCodeEnabled: Boolean = false
    /**
     * Price of the first proposition, set only in initMonoDateView; it drives the pay button
     * label, and zero or below counts as a free booking.
     */
    private var amountToPay = 0.0
    /**
     * Mode the user last picked, or null after a deselection; the pay click reads
     * paymentModesView.selectedPaymentMode instead, so removeSelectedPaymentMode clears both.
     */
    private var selectedPaymentMode: PaymentMode? = null
    /**
     * Recomputed from amountToPay by setIsFreeMode; when true, the pay click validates the booking
     * for free and skips any payment mode.
     */
    private var isFreeMode: Boolean = false
    private var promoCodeView: PromoCodeView? = null
    /**
     * Created only in initBlockBookingInvoice, which runs on the single-date path; any method that
     * touches it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var invoiceView: InvoiceView
    /**
     * Replaced by a new view on each initBlockPaymentMode call; the previous selection carries
     * over by name only.
     */
    private var paymentModesView: PaymentModesView? = null

    var customerWallet: PWallet? = null

    private var multiDateDetailsView: MultiDateInvoiceView? = null

    /**
     * Read once, when the activity is built, from the current user cast to PCustomer, so the cast
     * fails for any other user type. When it is null, the pay click sends no reductions, and
     * showReductionSelectionView must not run.
     */
    private val reductions: List<PReduction>? = (Ralbetia.user as PCustomer).reductions

    /**
     * One entry per reduction id with a passenger count; getAvailableReductions adds new ids at 0,
     * and onRemoveDiscountProfiles sets a count back to 0 rather than deleting the entry.
     */
    var reductionsApplied = ArrayList<PReductionInfo>()

    /**
     * List of reduction available on proposition
     */
    private var reductionsAvailable: List<PReduction>? = null

    /**
     * Propositions by their booking request
     */
    private var propositionsInfos = HashMap<PRequestInfo, PDRTProposition>()

    /**
     * Builds a new list on every read; clearing a promo code on its items still changes the
     * propositions stored in the map.
     */
    val propositions: ArrayList<PDRTProposition> get() = propositionsInfos.values.toList().convertToArrayList()

    /**
     * Keys and values of an unchanged HashMap iterate in the same order, so index 0 here belongs
     * to the same entry as propositions.first().
     */
    private val bookingsRequest: ArrayList<PRequestInfo> get() = propositionsInfos.keys.toList().convertToArrayList()

    /**
     * Sends the analytics event first, then updates the selection and, if a mode is still
     * selected, wires the pay button for single-date or multi-date booking.
     */
    override fun onSelectedPaymentMode(mode: PaymentMode) {
        triggerSelectPaymentModeAnalytic(mode)
        // The invoice info toggles only when there is a choice of payment modes, and may deselect
        // the mode. With a single mode, selection never hides the invoice.
        if (paymentModesView?.paymentModes?.hasMultipleItems() == true) {
            showOrHideInvoiceInfo(mode)
        } else {
            this.selectedPaymentMode = mode
        }
        // A second tap on the mode already selected, with the invoice details hidden, clears the
        // selection, so no button is set up.
        if (selectedPaymentMode == null) return
        // Several dates are booked together, whatever the mode.
        if (Ralbetia.bookingSearchService.search.isSucessfulMultidate) {
            // The button books all dates at once; its label depends on the summed price of every
            // proposition.
            initValidateButtonMultidate(propositions.getTotalPriceToPay())
        } else {
            // Single date: the button pays for, or books on board, the first request and
            // proposition.
            initValidationButton(mode)
        }
    }

    /**
     * Records which mode was chosen, using the mode's tag as the item value.
     */
    private fun triggerSelectPaymentModeAnalytic(mode: PaymentMode) {
        val params = hashMapOf<String, Any?>(
            DataType.ITEM.content to mode.tag
        )
        Ralbetia.analyticsManager?.track(SCREEN_NAME, EventType.SELECT, params)
    }

    override fun onUseAnotherCardSelected(fieldTag: String) {
        Ralbetia.analyticsManager?.trackClic(SCREEN_NAME, fieldTag)
    }

    override fun onCreditCardSelected(card: PCreditCard) {
        Ralbetia.analyticsManager?.trackClic(
            SCREEN_NAME,
            getString(R.string.CHANGE_CARD)
        )
    }

    override fun onRegisterCardSelected(fieldTag: String) {
        Ralbetia.analyticsManager?.trackClic(SCREEN_NAME, fieldTag)
    }

    override fun onBuyCreditsClicked(fieldTag: String) {
        Ralbetia.analyticsManager?.trackClic(SCREEN_NAME, fieldTag)
        // Opens the credits shop; returning to this screen triggers onResume, which reloads the
        // data and rebuilds the views.
        navigateTo(Nodes.shopCreditsPage)
    }

    override fun onPromoCodeClicked() {
        Ralbetia.analyticsManager?.trackClic(SCREEN_NAME, getString(R.string.ADD_PROMO))
    }

    /**
     * Clears the promo code on every proposition, swaps the invoice promo line back to the entry
     * field, and reprices with the selected reductions.
     */
    override fun onRemoveCodePromoClicked(promoValue: Float) {
        propositions.forEach { it.promoCode = null }
        invoiceView.removeCodePromoView()
        promoCodeView?.show()
        updatePrices(propositions, reductionsApplied.getOnlySelected().convertToArrayList())
    }

    /**
     * Only resets the free flag; prices and the pay button stay as they are until the next
     * reprice.
     */
    override fun deletePromoCode(totalPrice: Float) {
        isFreeMode = false
    }

    /**
     * Same clearing as onRemoveCodePromoClicked, but the invoice is not touched and the reprice
     * sends no reductions.
     */
    override fun onDeletePromoCode() {
        propositions.forEach { it.promoCode = null }
        promoCodeView?.show()
        updatePrices(propositions)
    }

    /**
     * Fires one promo check per request and proposition pair. All the callbacks share the same
     * result map, checked list, code and loading dialog, and checkPromoCodeResult reads those
     * shared collections. The parameter shadows the field of the same name.
     */
    override fun checkPromoCodes(propositionsInfos: HashMap<PRequestInfo, PDRTProposition>, promoCode: String) {
        val promoCodeResult = HashMap<Int, Boolean>()
        val checkedPropositions = ArrayList<PDRTProposition>()
        val loading = Toolbox.showLoadingDialog(this)
        Toolbox.hideSoftKeyboard(this)

        for ((requestInfo, proposition) in propositionsInfos) {
            Ralbetia.api.checkPromoCode(promoCode, requestInfo.id, proposition.id,
                PromoCodeUsageCallback(checkedPropositions, promoCodeResult, proposition, this, promoCode, loading),
                PromoCodeErrorCallback(promoCodeResult, proposition, this, checkedPropositions, promoCode, loading)
            )
        }
    }

    /**
     * Closes the loader, then either flags the field as invalid or hides it and reprices the
     * propositions that accepted the code.
     */
    fun checkPromoCodeResult(promoCodeResult: HashMap<Int, Boolean>, checkedPropositions: List<PDRTProposition>, promoCode: String, loading: AlertDialog, code: Int? = null) {
        loading.dismiss()
        // Success needs only one acceptance: with results {false, true}, the code counts as
        // applied and the multi-date message reports 1.
        if (!promoCodeResult.values.any { it }) {
            promoCodeView?.setError()
            // No code comes with a final answer from the usage callback (remaining uses spent);
            // then only the field error shows.
            code?.let { showPromoCodeError(it) }
        } else {
            promoCodeView?.hide()
            // The choice uses the count of all propositions, not only the checked ones.
            if (propositions.size > 1) {
                // No reductions are passed here; updatePrices drops them anyway when there are
                // several propositions.
                updatePrices(checkedPropositions, promoCode = promoCode)
                val appliedPromoCodeCount = promoCodeResult.values.count { it }
                PUIKitToolbox.showSuccessTempDialog(
                    this,
                    String.format(getString(R.string.FLOW_HELPER_PROMOCODE_APPLIED_MULTIDATE), appliedPromoCodeCount)
                )
            } else {
                // A single date keeps the currently selected reductions in the new price.
                updatePrices(checkedPropositions, reductionsApplied.getOnlySelected().convertToArrayList(), promoCode = promoCode)
                PUIKitToolbox.showSuccessTempDialog(this, getString(R.string.FLOW_HELPER_PROMOCODE_APPLIED_MONODATE))
            }
        }
    }

    /**
     * Codes 692, 695 and 696 share one message, 693 and 694 share another, and any code not listed
     * shows no dialog.
     */
    private fun showPromoCodeError(code: Int) {
        when (code) {
            691 -> PUIKitToolbox.showErrorTempDialog(this, getString(R.string.FLOW_HELPER_PROMOCODE_INVALID))
            692, 695, 696 -> PUIKitToolbox.showErrorTempDialog(
                this,
                getString(R.string.FLOW_HELPER_PROMOCODE_INVALID_ON_BOOKING)
            )
            693, 694 -> PUIKitToolbox.showErrorTempDialog(this, getString(R.string.FLOW_HELPER_PROMOCODE_EXPIRED))
        }
    }

    /**
     * Replaces the whole applied list with the confirmed one and reprices every proposition with
     * its selected entries.
     */
    override fun onConfirmClick(reductionsInfo: List<PReductionInfo>) {
        reductionsApplied = reductionsInfo.convertToArrayList().copy()
        updatePrices(propositions, reductionsApplied.getOnlySelected().convertToArrayList())
    }

    /**
     * The click label tells adding a first discount apart from editing existing ones.
     */
    override fun onClickReduction() {
        if (reductionsApplied.getOnlySelected().isNotEmpty()) {
            Ralbetia.analyticsManager?.trackClic(SCREEN_NAME, getString(R.string.EDIT_DISCOUNT_TICKET))
        } else {
            Ralbetia.analyticsManager?.trackClic(SCREEN_NAME, getString(R.string.ADD_DISCOUNT_TICKET))
        }
        showReductionSelectionView()
    }

    /**
     * Sets the count for that id to 0. refreshPayButton runs before the async reprice answers, so
     * it uses the current amountToPay.
     */
    override fun onRemoveDiscountProfiles(discountProfileId: Int) {
        Ralbetia.analyticsManager?.trackClic(SCREEN_NAME, getString(R.string.DELETE_DISCOUNT_TICKET))
        reductionsApplied.getById(discountProfileId).passengersNumber = 0
        updatePrices(propositions, reductionsApplied.getOnlySelected().convertToArrayList())
        refreshPayButton()
    }

    /**
     * Registers this activity with the payment provider manager; onActivityResult forwards results
     * to that manager's in-app provider.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)
        Ralbetia.analyticsManager?.track(SCREEN_NAME, EventType.APPEAR)

        App.paymentProviderManager.setContext(this)
    }

    /**
     * The whole screen is rebuilt on every resume. getPropositionsData must run before initView,
     * because initView reads propositions.first().
     */
    override fun onResume() {
        super.onResume()
        if (!Ralbetia.bookingSearchService.search.isSucessfulMultidate) {
            manageKeyBoard()
        }

        initParam()
        getPropositionsData()
        initView()
    }

    /**
     * Needs at least one proposition, since first() throws on an empty list. The multi-date path
     * builds its summary and reprices everything. The on-board-only path builds the view with no
     * wallet. Otherwise the view is built only once the wallet has loaded.
     */
    private fun initView() {
        if (Ralbetia.bookingSearchService.search.isSucessfulMultidate) {
            initMultiDateView()
            updatePrices(propositions)
        } else {
            if (ParametersManager.isOnlyOnboardPaymentEnabled) {
                initMonoDateView(propositions, null, null)
                getAvailableReductions(propositions.first(), reductionsApplied.getOnlySelected())
            } else {
                getCustomerWallet()
            }
        }
        if (ParametersManager.currentTerritoryPromoCodeParam.isEnable()) {
            initBlockPromoCode()
        }
    }

    private fun initParam() {
        isPromoCodeEnabled = ParametersManager.currentTerritoryParams.paymentFeatures.promoCode.isEnable()
    }

    /**
     * Always returns true, so every menu event counts as handled; only the home arrow tracks and
     * goes back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            trackBack()
            super.onBackPressed()
        }
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        trackBack()
    }

    private fun trackBack() {
        Ralbetia.analyticsManager?.trackClic(SCREEN_NAME, getString(R.string.BACK))
    }

    /**
     * Only the request code and the data reach the provider; resultCode is not passed on.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        App.paymentProviderManager.inAppPaymentProvider?.onActivityResult(requestCode, data)
    }

    /**
     * Uses the first request and proposition, which is the only pair on the single-date path.
     */
    private fun initValidationButton(mode: PaymentMode) {
        if (mode is OnBoardPaymentMode) {
            initPayOnBoardButton(bookingsRequest[0].id, propositions.first())
        } else {
            initPayButton(bookingsRequest[0].id, propositions.first())
        }
    }

    /**
     * If the node data is null, the map keeps whatever it already holds. Any successful response
     * without bookingInfo throws at the !! below.
     */
    private fun getPropositionsData() {
        val nodeData = data
        if (nodeData != null) {
            @Suppress("UNCHECKED_CAST")
            val receivedPropositions =
                nodeData[EXTRA_PROPOSITIONS_LIST] as ArrayList<PDRTProposition>

            val bookingsRequest = Ralbetia.bookingSearchService.search.onlySuccessfulResponses.map { it.bookingInfo!! }.convertToArrayList()
            propositionsInfos.setupWithLists(bookingsRequest, receivedPropositions)

            // Seeds reductions from the first proposition only on a single date with nothing
            // selected yet, so a selection kept across resumes is not overwritten.
            if (!Ralbetia.bookingSearchService.search.isSucessfulMultidate && reductionsApplied.getOnlySelected().isEmpty()) {
                reductionsApplied.mergeWith(receivedPropositions.first().reductionsInfo)
            }
        }
    }

    /**
     * On success, stores the wallet, builds the single-date view with it, then loads the
     * reductions. On error, the dialog's OK button closes the activity.
     */
    private fun getCustomerWallet() {
        val loading = Toolbox.showLoadingDialog(this)
        Ralbetia.walletTool.getCustomerWallet(App.paymentProviderManager.inAppPaymentProvider,
            { wallet ->
                customerWallet = wallet
                initMonoDateView(propositions, wallet, null)
                getAvailableReductions(propositions.first(), reductionsApplied.getOnlySelected())
                loading.dismiss()
            },
            { error, _ ->
                Toolbox.showErrorDialog(this, error,
                    positiveButtonText = getString(R.string.ACTION_OK),
                    onConfirm = { finish() }
                )
                loading.dismiss()
            }
        )
    }

    /**
     * Does nothing unless ticketing is enabled. It asks for discounts on the first stored
     * proposition and reprices the given proposition with the given reductions.
     */
    private fun getAvailableReductions(
        proposition: PDRTProposition,
        reductionsInfo: List<PReductionInfo>?
    ) {

        if (ParametersManager.isTicketingEnabled()) {
            val loading = Toolbox.showLoadingDialog(this)

            Ralbetia.api.getApplicableDiscountForProposition(
                propositions.first().id,
                { reductions ->

                    if (reductions.isNotEmpty()) {
                        // Each new reduction id is appended with 0 passengers. For example,
                        // available ids 4 and 7 with applied [4 × 2] give [4 × 2, 7 × 0].
                        reductionsAvailable = reductions
                        reductionsAvailable?.forEach {
                            val reductionInfo = PReductionInfo().apply {
                                this.reductionId = it.id
                                this.passengersNumber = 0
                            }
                            // An entry kept from an earlier resume is not added again.
                            if (reductionsApplied.none { applied -> applied.reductionId == it.id }) reductionsApplied.add(reductionInfo)
                        }
                    }

                    // reductionsInfo was passed in before the entries above were appended, so the
                    // reprice uses the selection as it stood at the call.
                    updatePrices(listOf(proposition), reductionsInfo?.convertToArrayList())
                    loading.dismiss()
                }
                ,
                { error, _ ->
                    Toolbox.showErrorDialog(this, error,
                        positiveButtonText = getString(R.string.ACTION_OK)
                    )
                    loading.dismiss()
                }
            )
        }
    }

    /**
     * @param promoCode is set if a new promo code is added
     */
    private fun updatePrices(
        propositions: List<PDRTProposition>,
        reductionsInfo: ArrayList<PReductionInfo>? = null,
        promoCode: String? = null
    ) {
        // One loader covers all requests; each callback receives the same counter map, the full
        // list being repriced and that loader.
        val loading = Toolbox.showLoadingDialog(this)
        val counter = HashMap<PDRTProposition, Boolean>()
        // Multi-date repricing never sends reductions (null): each date keeps its proposition's own.
        val sentReductions = if (this.propositions.size > 1) null else reductionsInfo

        // One price request per proposition, with the same reductions and promo code in each.
        for (proposition in propositions) {
            Ralbetia.api.getCustomerPropositionPrice(
                proposition, sentReductions.toJSON(), promoCode,
                PropositionUpdatedCallback(counter, proposition, this, propositions, loading),
                PropositionErrorCallback(counter, proposition, propositions, this, loading)
            )
        }
    }

    /**
     * Order matters here. The invoice is built from amountToPay, refreshPayButton sets isFreeMode,
     * and showFreeModeIfNeeded reads it. For example, a price of 0.0 gives free mode, hides the
     * payment modes and shows a button that reads book.
     */
    fun initMonoDateView(
        propositions: List<PDRTProposition>,
        wallet: PWallet?,
        reductionDetails: ArrayList<PRidePropositionReduction>?
    ) {
        amountToPay = propositions.first().price.toDouble()
        block_payment_mode_selection.show()
        initBlockBookingInvoice(propositions, reductionDetails)
        initBlockPaymentMode(wallet)
        initPaymentInfoIfNeeded()

        // The button stays hidden until a mode is selected or free mode shows it again.
        btn_pay.remove()
        refreshPayButton()
        showFreeModeIfNeeded()
    }

    /**
     * Dates are listed in pickup order. The payment modes get no wallet, and the payment info
     * block is hidden on this path.
     */
    fun initMultiDateView() {
        multiDateDetailsView = MultiDateInvoiceView(
            this,
            block_multi_date_resume,
            propositions.sortedBy { it.pickupDate },
            this
        )
        block_multi_date_resume.show()
        block_payment_mode_selection.show()

        initBlockPaymentMode()
        initTotalValidationBlock()
        initValidateButtonMultidate(propositions.getTotalPriceToPay())
        hidePaymentInfo()
    }

    /**
     * Sends every proposition in a single validation call, keyed by its booking request id;
     * MultiDateValidationCallback receives the result and the loader.
     */
    private fun validateRideMultiDate() {
        val loading = Toolbox.showLoadingDialog(this)
        val map = HashMap<Int, PDRTProposition>()
        for ((requestInfo, proposition) in propositionsInfos) {
            map[requestInfo.id] = proposition
        }

        Ralbetia.api.validateBookings(
            map, Ralbetia.bookingSearchService.search.requestedPersonalEquipment, MultiDateValidationCallback(loading, this)
        )
    }

    /**
     * True when at least one date was booked; an empty map gives false.
     */
    fun isABookingValidated(bookingDates: HashMap<Date, Boolean>): Boolean {
        return bookingDates.values.contains(true)
    }

    /**
     * Only the first proposition feeds the invoice. The thumbnail uses the search's total seat
     * count, and a new InvoiceView is built on each call.
     */
    private fun initBlockBookingInvoice(
        propositions: List<PDRTProposition>,
        reductionDetails: ArrayList<PRidePropositionReduction>?
    ) {
        val proposition = propositions.first()

        invoiceView = InvoiceView(this, block_invoice, amountToPay, this)
        invoiceView.bookingThumbnailView = BookingThumbnailView(
            this,
            invoiceView.view.findViewById<LinearLayout>(R.id.block_invoice_informations), proposition, Ralbetia.bookingSearchService.search.totalSeats
        )

        proposition.promoCode?.let {
            invoiceView.initCodePromoView(it, proposition.promoCodeDiscountPrice.toFloat(), this)
        }

        invoiceView.bookingThumbnailView?.setRideAtBookingDateTitle()

        // Adds a standard ticket line at the proposition's unit initial price, capped by the seat
        // count, before the reduction lists are shown.
        reductionDetails?.let {
            it.manageStandardTicket(
                getString(R.string.LABEL_TICKET_STANDARD),
                proposition.unitInitialPrice,
                getMaxReductionLeftToAdd()
            )
            invoiceView.initReductionRecyclerViews(it)
        }

        displayInvoiceReductionLink()
    }

    /**
     * The view receives the whole request-to-proposition map, which comes back to checkPromoCodes
     * when a code is submitted.
     */
    private fun initBlockPromoCode() {
        block_code_promo.show()
        promoCodeView =
            PromoCodeView(
                this,
                this,
                block_code_promo,
                propositionsInfos
            )
    }

    private fun initBlockPaymentMode(wallet: PWallet? = null) {
        // Read from the old view before it is replaced, so a rebuild after a reprice keeps the
        // user's choice preselected.
        val selectedPaymentTag = paymentModesView?.selectedPaymentMode?.name

        paymentModesView =
            PaymentModesView(this, block_choose_payment_mode, wallet, this, this, this, preSelectedPaymentModeName = selectedPaymentTag)
    }

    private fun initPayButton(bookingId: Int, proposition: PDRTProposition) {
        refreshPayButton()
        manageOnClickPayButton(bookingId, proposition)
    }

    /**
     * Later checks override earlier ones. The default is the card label with the formatted price.
     * Credits show the amount truncated by toInt (3.7 gives 3). On board shows its own label. An
     * amount of 0 or below shows book over all of these. The free flag is recomputed last.
     */
    private fun refreshPayButton() {
        val priceFormat =
            Toolbox.formatPrice(amountToPay.toString(), ParametersManager.currency)
        var payText =  String.format(getString(R.string.ACTION_PAY_CB),  priceFormat)
        if (selectedPaymentMode is CreditsPaymentMode) {
            payText = String.format(getString(R.string.ACTION_PAYWITH_CREDITS), amountToPay.toInt().toString())
        }
        if (selectedPaymentMode is OnBoardPaymentMode) {
            payText = getString(R.string.LABEL_PAY_ONBOARD)
        }
        if(amountToPay <= 0.0){
            payText = getString(R.string.ACTION_BOOK)
        }
        updatePayButtonText(payText)

        setIsFreeMode()
    }

    /**
     * In free mode the payment block gives way to the free banner. Otherwise the payment modes
     * show, and on board also resets the button text.
     */
    private fun showFreeModeIfNeeded() {
        if (isFreeMode) {
            showFreeBookingView()
        } else {
            if (selectedPaymentMode is OnBoardPaymentMode) {
                showPayBookingView()
                val payText = getString(R.string.LABEL_PAY_ONBOARD)
                updatePayButtonText(payText)
            } else {
                if (!isFreeMode) {
                    showPayBookingView()
                }
            }
        }
    }

    private fun setIsFreeMode() {
        isFreeMode = amountToPay <= 0.0
    }

    /**
     * Same click handling as initPayButton, with the on-board label instead of a price.
     */
    private fun initPayOnBoardButton(bookingId: Int, proposition: PDRTProposition) {
        updatePayButtonText(getString(R.string.LABEL_PAY_ONBOARD))
        manageOnClickPayButton(bookingId, proposition)
    }

    private fun updatePayButtonText(text: String) {
        btn_pay.text = text
    }

    /**
     * A positive total shows the trip count in the label, for example 3 propositions give a label
     * formatted with 3; otherwise it reads book.
     */
    private fun initValidateButtonMultidate(totalPrice: Double) {
        if (totalPrice > 0.0) {
            btn_pay.text = String.format(getString(R.string.ACTION_BOOK_TRIPS), propositions.size)
        } else {
            btn_pay.text = getString(R.string.ACTION_BOOK)
        }
        btn_pay.show()
        btn_pay.setOnClickListener {
            validateRideMultiDate()
        }
    }

    private fun initTotalValidationBlock() {
        block_validation.show()
    }

    /**
     * The listener captures the booking id and proposition, but reads the payment mode,
     * amountToPay and isFreeMode at click time. Reductions are sent whenever the customer's list
     * is non-null, even if nothing is selected. Free mode takes precedence over any payment mode.
     */
    private fun manageOnClickPayButton(bookingId: Int, proposition: PDRTProposition) {
        btn_pay.setOnClickListener { view: View ->
            Ralbetia.analyticsManager?.trackClic(SCREEN_NAME, view.stringTag())
            val loading = Toolbox.showLoadingDialog(this)
            val propositionId = proposition.id
            val promoCode = proposition.promoCode?.name
            val paymentMode: PaymentMode? = paymentModesView?.selectedPaymentMode
            val reductionsInfo = if (reductions != null) reductionsApplied.getOnlySelected() else null
            when {
                isFreeMode -> {
                    validateBookingFree(
                        loading, bookingId, reductionsInfo,
                        proposition, promoCode
                    )
                }
                // The mode collects payment for the amount formatted with cents; only after its
                // success callback is the booking validated with the returned payment parameters.
                paymentMode != null -> paymentMode.pay(amountToPay.formatPriceWithCents(),
                    { paymentParams ->
                        Ralbetia.api.validateBooking(
                            bookingId, propositionId,
                            Ralbetia.bookingSearchService.search.requestedPersonalEquipment,
                            paymentParams, promoCode, reductionsInfo.toJSON(),
                            { booking, _ ->
                                loading.dismiss()
                                goToCurrentRideFunnel(booking)
                            },
                            { error, _ ->
                                loading.dismiss()
                                showErrorPaymentOnBooking(null, error)
                            }
                        )
                    },
                    { title, body ->
                        loading.dismiss()
                        showErrorPaymentOnBooking(title, body.orEmpty())
                    }
                )
            }
        }
    }

    /**
     * Same validation call as a paid booking, but with free payment parameters.
     */
    private fun validateBookingFree(
        loading: AlertDialog,
        bookingId: Int,
        reductionsInfo: List<PReductionInfo>?,
        proposition: PDRTProposition,
        promoCode: String? = null
    ) {
        val propositionId = proposition.id
        Ralbetia.api.validateBooking(
            bookingId, propositionId,
            Ralbetia.bookingSearchService.search.requestedPersonalEquipment,
            SimplePaymentParams.free, promoCode, reductionsInfo.toJSON(),
            { booking, _ ->
                loading.dismiss()
                goToCurrentRideFunnel(booking)
            },
            { error, _ ->
                loading.dismiss()
                showErrorPaymentOnBooking(null, error)
            },
        )
    }

    /**
     * The booking is passed to the current-ride funnel as its JSON string.
     */
    fun goToCurrentRideFunnel(booking: PBooking) {
        val extras = HashMap<String, Any?>()
        val bookingJson = booking.json.toString()
        extras[EXTRA_BOOKING] = bookingJson
        navigateFromMainPage(extras, Nodes.currentrideFunnel)
    }

    /**
     * Passes the per-date success map to the rides menu.
     */
    fun goToMenuRides(bookingsStatusList: HashMap<Date, Boolean>) {
        val extras = HashMap<String, Any?>()
        extras[EXTRA_BOOKINGS_LIST] = bookingsStatusList
        navigateFromMainPage(extras, Nodes.menuRides)
    }

    /**
     * The confirm button only closes the dialog; the title appears only when one is given.
     */
    fun showErrorPaymentOnBooking(title: String?, error: String) {
        val dialogBuilder = AlertDialog.Builder(this)
            .setMessage(error)
            .setPositiveButton(getString(R.string.ACTION_CONFIRM), null)
        if (title != null) {
            dialogBuilder.setTitle(title)
        }
        dialogBuilder.show()
    }

    private fun showPayBookingView() {
        banner_free_ride.remove()
        block_choose_payment_mode.show()
    }

    /**
     * initPayButton sets its own label through refreshPayButton, so the book label is applied
     * afterwards.
     */
    private fun showFreeBookingView() {
        initInfoBannerFreeRide()
        initPayButton(bookingsRequest[0].id, propositions.first())
        updatePayButtonText(getString(R.string.ACTION_BOOK))
    }

    /**
     * Clears any selected mode before hiding the payment block, then shows the button and the
     * free-ride banner.
     */
    private fun initInfoBannerFreeRide() {
        block_choose_payment_mode.remove()
        removeSelectedPaymentMode()
        btn_pay.show()
        banner_free_ride.show()
        banner_free_ride.initToolTipText(getString(R.string.TEXT_FREE_RIDE))
    }

    /**
     * The listener runs on every layout pass. While the keyboard is open, the button and payment
     * info are hidden. Once it closes, the button comes back only if a mode is selected.
     */
    private fun manageKeyBoard() {
        rootView.viewTreeObserver.addOnGlobalLayoutListener {
            val isOpen = Toolbox.isKeyboardOpen(rootView)
            if (isOpen) {
                btn_pay.remove()
                hidePaymentInfo()
            } else {
                if (paymentModesView?.selectedPaymentMode != null) {
                    btn_pay.show()
                }
                initPaymentInfoIfNeeded()
            }
        }
    }

    /**
     * The payment info block is hidden when only on-board payment is allowed or when several dates
     * are booked.
     */
    private fun initPaymentInfoIfNeeded() {
        if (ParametersManager.isOnlyOnboardPaymentEnabled || Ralbetia.bookingSearchService.search.isSucessfulMultidate) {
            hidePaymentInfo()
        } else {
            showPaymentInfo()
        }
    }

    /**
     * A new PaymentInfoView is created each time the block is shown.
     */
    private fun showPaymentInfo() {
        block_payment_info_text.show()
        PaymentInfoView(this, block_payment_info_text)
    }

    private fun hidePaymentInfo() {
        block_payment_info_text.remove()
    }

    private fun showInvoiceInfo() {
        invoiceView.view.findViewById<LinearLayout>(R.id.block_invoice_informations).show()
        invoiceView.view.findViewById<AppCompatImageView>(R.id.separator).show()
    }

    private fun hideInvoiceInfo() {
        invoiceView.view.findViewById<LinearLayout>(R.id.block_invoice_informations).remove()
        invoiceView.view.findViewById<AppCompatImageView>(R.id.separator).remove()
    }

    /**
     * Choosing a different mode selects it and hides the invoice details. Tapping the current mode
     * deselects it only if the details are already hidden; otherwise it selects it again.
     */
    private fun showOrHideInvoiceInfo(mode: PaymentMode) {
        if (selectedPaymentMode?.name == mode.name) {
            if (invoiceView.view.findViewById<LinearLayout>(R.id.block_invoice_informations).visibility == View.GONE) {
                removeSelectedPaymentMode()
            } else {
                addSelectedPaymentMode(mode)
            }
        } else {
            addSelectedPaymentMode(mode)
        }
    }

    private fun addSelectedPaymentMode(mode: PaymentMode) {
        this.selectedPaymentMode = mode
        hideInvoiceInfo()
    }

    /**
     * Clears both the local and the view's selection, shows the invoice details again and hides
     * the pay button.
     */
    private fun removeSelectedPaymentMode() {
        selectedPaymentMode = null
        paymentModesView?.selectedPaymentMode = null
        showInvoiceInfo()
        btn_pay.remove()
    }

    /**
     * The cap is the seat count of the current search.
     */
    private fun getMaxReductionLeftToAdd(): Int {
        return Ralbetia.bookingSearchService.search.totalSeats
    }

    /**
     * Requires the customer's reductions to be non-null; the !! throws otherwise. The sheet works
     * on reductionsApplied.copy(), and the applied list is replaced only in onConfirmClick.
     */
    private fun showReductionSelectionView() {
        val reductionsInfo = reductionsApplied.copy()
        val reductionSelectionView = ReductionSelectionView(
            this,
            rootView,
            reductions!!,
            reductionsInfo,
            getMaxReductionLeftToAdd(),
            this
        )
        reductionSelectionView.showBottomSheet()
        Ralbetia.analyticsManager?.track(
            reductionSelectionView.VIEW_NAME, EventType.APPEAR, hashMapOf(
                DataType.FROM.content to SCREEN_NAME
            )
        )
    }

    /**
     * No available reductions removes the link; any selected reduction shows the edit link, and
     * otherwise the add link appears.
     */
    private fun displayInvoiceReductionLink() {
        if (reductionsAvailable == null || reductionsAvailable?.isEmpty() == true) {
            invoiceView.removeDiscountProfilesLink()
        } else {
            when {
                reductionsApplied.getOnlySelected().isNotEmpty() -> {
                    invoiceView.initEditDiscountProfiles()
                }
                else -> {
                    invoiceView.initDiscountProfilesLink()
                }
            }
        }
    }

    companion object {
        private const val EXTRA_BOOKING = "extra-booking"
        private const val EXTRA_PROPOSITIONS_LIST = "extra-propositions-list"
        private const val EXTRA_BOOKINGS_LIST = "extra-bookings-list"

        /**
         * Sums every proposition price as a Float; an empty list gives 0.
         */
        fun getTotalBookingPrice(propositions: List<PDRTProposition>): Float {
            return propositions.map { it.price.toFloat() }.sum()
        }

    }

}
