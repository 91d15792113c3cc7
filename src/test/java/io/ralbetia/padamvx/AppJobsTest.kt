package io.ralbetia.padamvx

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import io.ralbetia.core.Ralbetia
import io.ralbetia.padamvx.bookingvalidation.FreeRideActivity
import io.ralbetia.padamvx.phoneverification.ValidatePhoneActivity
import io.ralbetia.padamvx.rides.CurrentRideActivity
import io.ralbetia.padamvx.rides.RidesListActivity
import io.ralbetia.padamvx.userinfo.account.editphone.EditUserPhoneActivity
import io.ralbetia.padamvx.utils.payment.paymentprovider.PaylinePaymentProvider
import io.ralbetia.stubs.backend.BackendStub
import io.ralbetia.testing.TestBackend
import io.ralbetia.testing.TestBackend.await
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private lateinit var backend: BackendStub

    @Before
    fun setUp() {
        backend = TestBackend.start()
    }

    @After
    fun tearDown() {
        // A search tab left open would follow the next test's parameters.
        opened.forEach { it.destroy() }
        TestBackend.stop()
    }

    private val opened = ArrayList<ActivityController<*>>()

    private fun <T : Activity> start(screen: Class<T>, data: HashMap<String, Any>? = null): T =
        Robolectric.buildActivity(screen, Intent(RuntimeEnvironment.getApplication(), screen).putExtra("extra-hashmap", data)).setup().also { opened.add(it) }.get()

    private fun MainActivity.shownTab() = supportFragmentManager.findFragmentById(R.id.main_container)!!.javaClass.simpleName

    private fun sendCode(activity: Activity, code: String) {
        activity.findViewById<EditText>(R.id.et_validation_code).setText(code)
        activity.findViewById<Button>(R.id.btn_validate_code).performClick()
        await { !ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    fun appStartsOnTheSearchTabAndItsPhoneEntryOpensTheEditScreen() {
        Ralbetia.user!!.isPhoneValidated = true
        val activity = start(MainActivity::class.java)
        assertEquals("MapSearchFragment", activity.shownTab())
        activity.findViewById<TextView>(R.id.tab_wallet).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        assertEquals("WalletFragment", activity.shownTab())
        // The App's provider manager followed the parameters the backend sent.
        assertTrue(App.paymentProviderManager.inAppPaymentProvider is PaylinePaymentProvider)

        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_phone_number))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(EditUserPhoneActivity::class.java.name, intent.component!!.className)
        assertEquals("+33612345678", (intent.getSerializableExtra("extra-hashmap") as HashMap<*, *>)["extra-phone-number"])
    }

    @Test
    fun anUnvalidatedPhoneLandsOnValidatePhoneWhereOnlyTheRightCodeValidatesIt() {
        val main = start(MainActivity::class.java)
        assertEquals(ValidatePhoneActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        val code = backend.sms.lastCodeFor("+33612345678")!!
        val activity = start(ValidatePhoneActivity::class.java)
        assertNull(shadowOf(activity).nextStartedActivity)

        sendCode(activity, if (code == "0000") "1111" else "0000")
        assertFalse(activity.isFinishing)
        sendCode(activity, code)
        await { activity.isFinishing }
        assertTrue(Ralbetia.user!!.isPhoneValidated)
    }

    @Test
    fun logOutStartsOverFromTheLauncher() {
        val activity = start(ValidatePhoneActivity::class.java)
        activity.findViewById<View>(R.id.tv_log_out).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertNull(Ralbetia.user)
    }

    @Test
    fun editingThePhoneNumberAsksForACodeAndValidatesIt() {
        val activity = start(EditUserPhoneActivity::class.java, hashMapOf("extra-phone-number" to "+33612345678"))
        val field = activity.findViewById<EditText>(R.id.phone_number_field)
        val button = activity.findViewById<Button>(R.id.btn_edit_phone_validate)
        assertEquals("06 12 34 56 78", field.text.toString())
        val picker = activity.findViewById<Spinner>(R.id.phone_region_picker)
        for ((region, enabled) in listOf("NL +31" to true, "FR +33" to false)) {
            picker.setSelection((0 until picker.count).first { picker.getItemAtPosition(it) == region })
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(region, enabled, button.isEnabled)
        }
        for ((typed, enabled) in listOf("06 98 76" to false, "0612345678" to false, "06 98 76 54 32" to true)) {
            field.setText(typed)
            assertEquals(typed, enabled, button.isEnabled)
        }
        button.performClick()
        await { activity.findViewById<View>(R.id.et_validation_code) != null }
        assertEquals(View.GONE, button.visibility)
        assertFalse(field.isEnabled)

        sendCode(activity, backend.sms.lastCodeFor("+33698765432")!!)
        assertTrue(activity.isFinishing)
        assertEquals("+33698765432", backend.state.customer.getString("phone_number"))
        assertEquals("+33698765432", Ralbetia.user!!.phoneNumber)
    }

    /** Searches (one day each) a ride free by the customer's 100 % pass, runs the free ride screen; returns the screen it opened over the main page. */
    private fun validateFreeRide(vararg daysAhead: Int, data: (() -> HashMap<String, Any>)? = null): Activity {
        backend.state.customer.put("reductions", JSONArray().put(4))
        Ralbetia.user!!.isPhoneValidated = true
        TestBackend.searchRides(*daysAhead)

        val activity = start(FreeRideActivity::class.java, data?.invoke())
        await { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        return Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
    }

    @Test
    fun aSingleDateFreeRideOpensTheCurrentRide() {
        val ride = validateFreeRide(1) {
            hashMapOf("extra-propositions-list" to arrayListOf(Ralbetia.bookingSearchService.search.responses[0].propositions[0]))
        }
        assertTrue(ride is CurrentRideActivity)
        assertTrue(ride.findViewById<TextView>(R.id.tv_ride_pickup).text.contains("Gare Centrale"))
        // Back on the free ride screen, the booking is not sent again, which would fail and close it.
        val freeRide = opened.last().pause().resume().get()
        await { !ShadowDialog.getLatestDialog().isShowing }
        assertFalse(freeRide.isFinishing)
        assertEquals(1, backend.state.bookings.size)
    }

    @Test
    fun aMultiDateFreeRideOpensTheRidesList() {
        val rides = validateFreeRide(1, 2)
        assertTrue(rides is RidesListActivity)
        val list = rides.findViewById<ListView>(R.id.list_rides)
        assertEquals(2, list.adapter.count)
        assertTrue((list.adapter.getItem(0) as String).endsWith(": booked"))
    }
}
