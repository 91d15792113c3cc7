/*
 * A single shared harness that keeps at most one backend alive. start() replaces any running
 * backend, points Ralbetia at the new base URL, and then optionally loads the parameters and the
 * customer. Each of these loads is awaited before the next step. await is what lets the
 * asynchronous SDK callbacks run while a test thread blocks: it pumps the Robolectric main looper
 * between polls.
 */
package io.ralbetia.testing

import android.os.Looper
import io.ralbetia.core.Ralbetia
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.services.RequestType
import io.ralbetia.stubs.backend.BackendStub
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/**
 * Starts the backend stand-in in-process on a free port and points the SDK at it, with the
 * territory parameters and the signed-in customer loaded.
 */
object TestBackend {
    private var stub: BackendStub? = null

    fun start(loadParameters: Boolean = true, loadUser: Boolean = true): BackendStub {
        // Stopping first means calling start() twice never leaves an earlier server running.
        stop()
        val backend = BackendStub(0).start()
        stub = backend
        Ralbetia.setup(RuntimeEnvironment.getApplication(), backend.baseUrl)
        if (loadParameters) {
            var done = false
            // Parameters load before the user info. A failure in either throws from its callback
            // while await idles the looper, so the test fails during setup.
            Ralbetia.api.getParameters({ ParametersManager.setParameters(it); done = true }, { e, _ -> throw AssertionError(e) })
            await { done }
        }
        if (loadUser) {
            var done = false
            Ralbetia.loginService.getUserInfos({ done = true }, { e, _ -> throw AssertionError(e) })
            await { done }
        }
        return backend
    }

    fun stop() {
        stub?.stop()
        stub = null
    }

    /** Searches 1 passenger Gare Centrale → Hôpital Nord at 10:00 on each day ahead, through the search service. */
    fun searchRides(vararg daysAhead: Int) {
        val service = Ralbetia.bookingSearchService
        service.cleanData()
        service.search.passengerProfiles = ParametersManager.currentTerritoryParams.passengerProfiles.map { it.copyObject() }
        service.search.resetPassengerProfile()
        service.setRequestType(RequestType.SCHEDULED)
        // Unlike SdkTest's at(), seconds and milliseconds are not zeroed here, so these dates
        // carry the current seconds.
        service.setDates(daysAhead.map { day ->
            Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, day); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0)
            }.time
        })
        service.setDeparture("Gare Centrale")
        service.setDestination("Hôpital Nord")
        var done = false
        // The failure callback throws, so callers must choose days on which the search succeeds.
        service.searchRequest({ done = true }, { message, _ -> throw AssertionError(message) })
        await { done }
    }

    /** Idles the main looper until [condition] holds (answers come from a background executor). */
    fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // The condition is checked right after each idle, so one that is already true returns
        // without sleeping. The timeout is only checked after a false check, so the final idle
        // still gets its chance. With the 10_000 ms default and 10 ms sleeps, that is roughly a
        // thousand polls.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out waiting for the backend answer", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }
}
