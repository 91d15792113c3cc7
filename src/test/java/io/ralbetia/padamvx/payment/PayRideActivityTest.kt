/*
 * Exercises the ride payment page under Robolectric against TestBackend: each test edits the
 * backend's payment features, loads parameters, runs one ride search per day offset and starts
 * PayRideActivity with the first proposition of each result. Interaction goes through view helpers
 * that click or type and then settle by waiting until no loading dialog shows. Assertions read
 * both the page's text and the backend state (bookings, credit balance, saved cards).
 * loadParameters must run before openPayPage, and tearDown unregisters the provider manager,
 * resets the Stripe client switch and stops the backend, because all of these are shared static
 * state.
 */
package io.ralbetia.padamvx.payment

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.core.Ralbetia
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.backend.PDRTProposition
import io.ralbetia.padamvx.App
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.navigation.nodes.Nodes
import io.ralbetia.padamvx.payment.payride.PayRideActivity
import io.ralbetia.padamvx.utils.payment.paymentprovider.PaymentProviderManager
import io.ralbetia.stubs.backend.BackendStub
import io.ralbetia.stubs.stripe.StripeClient
import io.ralbetia.testing.TestBackend
import io.ralbetia.testing.TestBackend.await
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** The ride pay page against the backend stand-in: one search, then the page as the app opens it. */
@RunWith(RobolectricTestRunner::class)
class PayRideActivityTest {
    /**
     * Started fresh in setUp; tests change its state (customer, territory, parameters, gateway)
     * before opening the page and read the bookings it records afterwards.
     */
    private lateinit var backend: BackendStub
    /**
     * Set only by loadParameters, so tearDown checks isInitialized before unregistering it.
     */
    private lateinit var providers: PaymentProviderManager
    /**
     * A getter rather than a stored value, so it is read at each use after setUp has started the
     * backend instead of when the test instance is built.
     */
    private val service get() = Ralbetia.bookingSearchService

    @Before
    fun setUp() {
        // Parameters are not loaded here, so each test can edit payment_features first through
        // loadParameters.
        backend = TestBackend.start(loadParameters = false)
    }

    @After
    fun tearDown() {
        // The manager was added as a listener on the shared ParametersManager and would otherwise
        // keep receiving territory updates in later tests.
        if (::providers.isInitialized) ParametersManager.removeTerritoryListener(providers)
        // A static switch that one test turns on; putting it back keeps later tests declined by
        // default.
        StripeClient.paysPayments = false
        TestBackend.stop()
    }

    /** Loads the stand-in's parameters, once [change] has edited its payment features. */
    private fun loadParameters(change: (JSONObject) -> Unit = {}) {
        // The edit is made before the fetch below, so the parameters the app receives already
        // carry it.
        change(backend.state.parameters().getJSONObject("payment_features"))
        // Registered before setParameters runs, so it receives the territory update and picks its
        // providers from the edited features.
        providers = PaymentProviderManager().also { ParametersManager.addTerritoryListener(it) }
        // Also kept in providers so tearDown can unregister this same instance.
        App.paymentProviderManager = providers
        var done = false
        // Success stores the parameters and raises done; the error callback turns any failure into
        // an AssertionError.
        Ralbetia.api.getParameters({ ParametersManager.setParameters(it); done = true }, { e, _ -> throw AssertionError(e) })
        // Blocks until the success callback has run.
        await { done }
        // Requires a logged-in user: the !! throws if there is none.
        Ralbetia.user!!.isPhoneValidated = true
    }

    /** Searches the rides of TestBackend.searchRides, then opens the pay page. */
    private fun openPayPage(vararg daysAhead: Int): PayRideActivity {
        // One search per argument, so openPayPage(1, 2, 3) yields three searches and a multi-date
        // page.
        TestBackend.searchRides(*daysAhead)
        // Failed responses are dropped and only the first proposition of each response is kept,
        // giving one proposition per searched day.
        val propositions = ArrayList(service.search.onlySuccessfulResponses.map { it.propositions.first() as PDRTProposition })
        // The list is nested in a HashMap under "extra-propositions-list", and that map is passed
        // under "extra-hashmap".
        val intent = Intent(RuntimeEnvironment.getApplication(), PayRideActivity::class.java)
            .putExtra("extra-hashmap", hashMapOf<String, Any?>("extra-propositions-list" to propositions))
        // The theme is set on the built activity before setup() runs onCreate, so the layout
        // inflates against AppTheme.
        val activity = Robolectric.buildActivity(PayRideActivity::class.java, intent)
            .also { it.get().setTheme(R.style.AppTheme) }.setup().get()
        // Waits out any loading dialog opened while the page starts.
        settle()
        return activity
    }

    /** Waits until no loading dialog shows (a loading dialog has no message). */
    private fun settle() = await { ShadowDialog.getShownDialogs().none { it.isShowing && dialogMessage(it).isNullOrEmpty() } }

    /**
     * Null when the dialog has no standard message view.
     */
    private fun dialogMessage(dialog: android.app.Dialog) = dialog.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Takes the most recent showing dialog that has a message view; last() throws, failing the
     * test, when none is showing.
     */
    private fun shownMessage() = ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { dialogMessage(it) }.last()

    /**
     * Reads the text from the toast's custom layout; the !! fails when the latest toast has no
     * custom view.
     */
    private fun toastMessage() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tv_message).text.toString()

    @Suppress("UNCHECKED_CAST")
    private fun RecyclerView.rows(): List<View> {
        val rowAdapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until rowAdapter.itemCount).map { i ->
            rowAdapter.createViewHolder(this, rowAdapter.getItemViewType(i)).also { rowAdapter.bindViewHolder(it, i) }.itemView
        }
    }

    /**
     * Picks the row whose contentDescription equals the label; first() throws when no mode has
     * that label.
     */
    private fun PayRideActivity.select(modeName: Int) = findViewById<RecyclerView>(R.id.recycler_payment_mode).rows()
        .first { it.contentDescription == getString(modeName) }.performClick()

    private fun PayRideActivity.payButtonText() = findViewById<TextView>(R.id.btn_pay).text.toString()

    /**
     * Clicks pay, then settles, so the assertions that follow see the finished request.
     */
    private fun PayRideActivity.pay() {
        findViewById<View>(R.id.btn_pay).performClick()
        settle()
    }

    private fun PayRideActivity.total() = findViewById<TextView>(R.id.tv_invoice_total_price).text.toString()

    /**
     * Types the code, validates it and waits for the repricing request to end.
     */
    private fun PayRideActivity.enterPromoCode(code: String) {
        findViewById<EditText>(R.id.pui_promo_code_input).setText(code)
        findViewById<View>(R.id.pui_promo_code_validate).performClick()
        settle()
    }

    /** Chooses another card (the last choice) and types a 15-digit card with a 4-digit code, as the form allows. */
    private fun PayRideActivity.typeNewCard() {
        // The last radio button is the choice for another card, which the card fields below fill
        // in.
        findViewById<RadioGroup>(R.id.radio_group_cards).let { it.getChildAt(it.childCount - 1).performClick() }
        findViewById<EditText>(R.id.edit_card_number).setText("3782 822463 10005")
        findViewById<EditText>(R.id.edit_card_expiry).setText("12/40")
        findViewById<EditText>(R.id.edit_card_security_code).setText("1234")
    }

    /**
     * Each call drains Robolectric's queue of started activities until it returns null, so a
     * second call sees only activities started after the first.
     */
    private fun PayRideActivity.opened() =
        generateSequence { shadowOf(this).nextStartedActivity }.map { it.component!!.className }.toList()

    /**
     * Throws when the backend holds no booking.
     */
    private fun lastPaymentType() = backend.state.bookings.last().getString("payment_type")

    @Test
    fun payingWithCreditsDebitsTheBalanceAndOpensTheCurrentRide() {
        loadParameters()
        val activity = openPayPage(1)
        activity.select(R.string.LABEL_CREDITS)
        assertEquals("Pay with 2 credits", activity.payButtonText())
        activity.pay()
        // The balance starts at 3 and the ride costs 2 credits, so 3 − 2 leaves 1.
        assertEquals(1.0, backend.state.customer.getDouble("credit_balance"), 1e-9)
        // The page's balance label is refreshed after the payment.
        assertEquals("1 credits", activity.findViewById<TextView>(R.id.tv_credit_balance).text.toString())
        assertTrue(activity.opened().contains(Nodes.currentrideFunnel.activityClass.name))
    }

    @Test
    fun creditsShortOfThePriceAreRefusedBeforeAnyBooking() {
        loadParameters()
        // A balance of 1 is below the 2-credit price.
        backend.state.customer.put("credit_balance", 1.0)
        val activity = openPayPage(1)
        activity.select(R.string.LABEL_CREDITS)
        activity.pay()
        assertEquals(activity.getString(R.string.FLOW_HELPER_NOT_ENOUGH_CREDITS), shownMessage())
        assertEquals("1 credits", activity.findViewById<TextView>(R.id.tv_credit_balance).text.toString())
        // The refusal happens before any booking request reaches the backend.
        assertTrue(backend.state.bookings.isEmpty())
    }

    @Test
    fun payingOnBoardBooksWithoutCharge() {
        loadParameters()
        val activity = openPayPage(1)
        activity.select(R.string.LABEL_ONBOARD)
        assertEquals("Pay on board", activity.payButtonText())
        activity.pay()
        assertEquals("ON_BOARD", lastPaymentType())
        assertTrue(activity.opened().contains(Nodes.currentrideFunnel.activityClass.name))
    }

    @Test
    fun aNewCardToSaveIsDeclinedUntilTheGatewayPaysThenSaved() {
        loadParameters()
        val activity = openPayPage(1)
        activity.select(R.string.LABEL_CB)
        // The card price shows in euros while the credits label gave 2 credits for the same ride.
        assertEquals("Pay 2 €", activity.payButtonText())
        activity.typeNewCard()
        // Asks for the typed card to be saved once the payment succeeds.
        activity.findViewById<CheckBox>(R.id.checkbox_register_card).isChecked = true
        activity.pay()
        // The gateway declines by default, so nothing is booked and the page stays open for a
        // retry.
        assertEquals("Payment declined", shownMessage())
        assertTrue(backend.state.bookings.isEmpty())

        // The same page, with the same typed card, is paid again once the gateway accepts.
        backend.gateway.payAccepted = true
        activity.pay()
        assertEquals("CARD", lastPaymentType())
        assertTrue(activity.opened().contains(Nodes.currentrideFunnel.activityClass.name))
        // The backend starts with one card, so the saved card sits at index 1, masked down to its
        // last four digits.
        assertEquals("**** **** **** 0005", backend.state.cards().getJSONArray("results").getJSONObject(1).getString("number"))
    }

    @Test
    fun aStripePaymentIsDeclinedUntilItsStandInPays() {
        // The provider name and client id in the card features switch the page to the Stripe path.
        loadParameters { it.getJSONObject("credit_card").getJSONObject("provider_data").put("name", "STRIPE").put("client_id", "cus_pay") }
        val activity = openPayPage(1)
        activity.select(R.string.LABEL_CB)
        activity.typeNewCard()
        activity.pay()
        assertEquals("Your card was declined.", shownMessage())
        assertTrue(backend.state.bookings.isEmpty())

        // Only the client's static switch changes; the card typed earlier is paid on the retry.
        StripeClient.paysPayments = true
        activity.pay()
        assertEquals("STRIPE", lastPaymentType())
    }

    @Test
    fun payingThroughPayzoneBooksOnceItsPageIsPaid() {
        loadParameters { it.getJSONObject("credit_card").getJSONObject("provider_data").put("name", "PAYZONE") }
        // Accepting beforehand makes the pay link below settle the payment on its first visit.
        backend.gateway.payAccepted = true
        val activity = openPayPage(1)
        activity.select(R.string.LABEL_CB)
        // Clicked without settle(), because the flow now continues through an activity started for
        // a result.
        activity.findViewById<View>(R.id.btn_pay).performClick()
        var page: Intent? = null
        // The predicate stores the started intent in page as it finds it.
        await { shadowOf(activity).nextStartedActivityForResult?.intent?.also { page = it } != null }
        // What the web page does: open the payment page and follow its Pay link.
        val url = (page!!.getSerializableExtra("extra-hashmap") as HashMap<*, *>).values.filterIsInstance<String>().first { it.startsWith("http") }
        // The first href in the page's HTML is the pay link; it may be relative, so it is resolved
        // against the page URL below.
        val payLink = Regex("href=\"([^\"]+)\"").find(URL(url).readText())!!.groupValues[1]
        // Fetching the link is what pays on the backend side; its body is not used.
        URL(URL(url), payLink).readText()
        // Returns RESULT_OK to the pay page, as the web page would when it closes.
        shadowOf(activity).receiveResult(page, Activity.RESULT_OK, null)
        settle()
        // The booking carries the provider name set in the parameters.
        assertEquals("PAYZONE", lastPaymentType())
        assertTrue(activity.opened().contains(Nodes.currentrideFunnel.activityClass.name))
    }

    @Test
    fun aPromoCodeIsAppliedAndAnExpiredOneRefused() {
        loadParameters()
        val activity = openPayPage(1)
        // The chosen mode is no longer offered when the code reprices the ride: it is not chosen again.
        activity.select(R.string.LABEL_CREDITS)
        // Credits are switched off after being selected, so the repriced page no longer offers the
        // chosen mode.
        ParametersManager.setParameters(backend.state.parameters().apply {
            getJSONObject("payment_features").getJSONObject("credit").put("enabled", false)
        })
        activity.enterPromoCode("OLDIE")
        assertEquals(activity.getString(R.string.FLOW_HELPER_PROMOCODE_EXPIRED), toastMessage())
        // The expired code leaves the price as it was.
        assertEquals("2 €", activity.total())

        activity.enterPromoCode("WELCOME")
        val promoRow = activity.findViewById<View>(R.id.block_invoice_promo_code)
        assertEquals("WELCOME", promoRow.findViewById<TextView>(R.id.tv_title).text.toString())
        // The valid code halves the ride: 2 € becomes 1 €.
        assertEquals("1 €", activity.total())
        // Only card and on-board remain once credits are off.
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.recycler_payment_mode).adapter!!.itemCount)
    }

    @Test
    fun aReductionRemovedThenChosenRepricesTheRide() {
        loadParameters()
        val activity = openPayPage(1)
        // The customer's student pass comes applied with the search, after the standard tickets.
        // One holder bound to each row in turn, as the list recycles it, can still remove the pass.
        val reductions = activity.findViewById<RecyclerView>(R.id.recycler_invoice_reductions)
        @Suppress("UNCHECKED_CAST")
        val rowAdapter = reductions.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // The last position bound is the student pass, so the holder ends up showing it, as the
        // test expects.
        val row = rowAdapter.createViewHolder(reductions, 0)
            .also { holder -> (0 until rowAdapter.itemCount).forEach { rowAdapter.bindViewHolder(holder, it) } }.itemView
        assertTrue(row.findViewById<TextView>(R.id.tv_title).text.startsWith("Student pass"))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.btn_remove).visibility)
        row.findViewById<View>(R.id.btn_remove).performClick()
        settle()
        // Without the pass the ride goes back to 2.50 €.
        assertEquals("2.50 €", activity.total())

        activity.findViewById<View>(R.id.tv_discount_profiles_link).performClick()
        val sheetRow = activity.findViewById<ViewGroup>(R.id.block_reductions).getChildAt(0)
        assertEquals("Student pass", sheetRow.findViewById<TextView>(R.id.tv_reduction_name).text.toString())
        // Adds one pass in the sheet; confirming reprices the ride.
        sheetRow.findViewById<View>(R.id.btn_plus).performClick()
        activity.findViewById<View>(R.id.btn_confirm_reductions).performClick()
        settle()
        // Applying the pass again brings 2.50 € back down to 2 €.
        assertEquals("2 €", activity.total())
    }

    @Test
    fun aMultiDateBookingListsEveryTripAndIsBookedOnBoardAtThePricesShownOnceItCanBe() {
        // With no payment on board, the page offers no payment mode.
        loadParameters { it.getJSONObject("on_board").put("enabled", false) }
        // Three searches, one per day, give three propositions.
        val activity = openPayPage(1, 2, 3)
        activity.enterPromoCode("WELCOME")
        // The code has two uses left: two trips at 1 € (the pass, then half off), the third at 2 €.
        assertEquals(String.format(activity.getString(R.string.FLOW_HELPER_PROMOCODE_APPLIED_MULTIDATE), 2), toastMessage())
        // Two trips at 1 € and one at 2 € make 1 + 1 + 2 = 4 €.
        assertEquals("4 €", activity.findViewById<TextView>(R.id.tv_total_price).text.toString())
        activity.findViewById<View>(R.id.btn_see_more).performClick()
        // Runs the main looper so the expanded list lays out its rows before they are counted.
        shadowOf(Looper.getMainLooper()).idle()
        // One detail row per trip.
        assertEquals(3, activity.findViewById<RecyclerView>(R.id.recycler_bookings_details).childCount)
        assertEquals("Book 3 trips", activity.payButtonText())

        activity.pay()
        // With on-board off and no other mode, paying is refused with this message.
        assertEquals("Payment on board is not available", shownMessage())
        // Only the backend's parameter object changes and setParameters is not called, so the
        // retry succeeds only through what the backend answers.
        backend.state.parameters().getJSONObject("payment_features").getJSONObject("on_board").put("enabled", true)
        activity.pay()
        // Each booking must carry the price its proposition showed on the page, after the code's
        // per-trip discounts, matched by proposition id.
        assertEquals(activity.propositions.associate { it.id to it.price },
            backend.state.bookings.associate { it.getInt("proposition_id") to it.getDouble("price") })
        assertTrue(backend.state.bookings.all { it.getString("payment_type") == "ON_BOARD" })
        // A multi-date booking ends on the rides menu instead of the current-ride screen.
        assertTrue(activity.opened().contains(Nodes.menuRides.activityClass.name))
    }

    @Test
    fun aSinglePaymentModeIsChosenWithoutAList() {
        loadParameters {
            // Turning off credits and on-board leaves the card as the only mode.
            it.getJSONObject("credit").put("enabled", false)
            it.getJSONObject("on_board").put("enabled", false)
        }
        val activity = openPayPage(1)
        // With one mode the chooser label is hidden and that mode's view is shown directly.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_choose_payment_mode).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.block_payment_mode_view).visibility)
        assertEquals("Pay 2 €", activity.payButtonText())
    }

    @Test
    fun aFreeRideIsBookedWithoutChoosingAPaymentMode() {
        loadParameters()
        // A unit price of 0 makes the searched ride free.
        backend.state.territory.put("unit_price", 0.0)
        val activity = openPayPage(1)
        val banner = activity.findViewById<TextView>(R.id.banner_free_ride)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(activity.getString(R.string.TEXT_FREE_RIDE), banner.text.toString())
        // A free ride hides the payment mode chooser, and the button books without a price.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.block_choose_payment_mode).visibility)
        assertEquals("Book", activity.payButtonText())
        activity.pay()
        assertEquals("FREE", lastPaymentType())
    }
}
