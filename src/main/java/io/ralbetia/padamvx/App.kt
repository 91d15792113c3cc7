/*
 * Prepares the shared services when the process starts. The core setup with the backend URL comes
 * first, since every later step uses its api and services. The payment provider manager is
 * registered as a territory listener before the parameters are requested, so it is already
 * listening when they arrive. paymentProviderManager is lateinit and set only here, so reading it
 * before this onCreate throws.
 */
package io.ralbetia.padamvx

import android.app.Application
import android.util.Log
import io.ralbetia.core.Ralbetia
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.padamvx.managers.PVXAnalyticsManager
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.padamvx.utils.payment.paymentprovider.PaymentProviderManager

class App : Application() {

    companion object {
        private const val TAG = "App"

        /** Follows the territory parameters: its providers change when they load or change. */
        lateinit var paymentProviderManager: PaymentProviderManager
    }

    override fun onCreate() {
        super.onCreate()
        Ralbetia.setup(this, getString(R.string.backend_url))
        Ralbetia.analyticsManager = PVXAnalyticsManager()

        paymentProviderManager = PaymentProviderManager()
        ParametersManager.addTerritoryListener(paymentProviderManager)
        loadParametersAndUser()
    }

    /** The start's two answers: the first screen may come up before either. */
    internal fun loadParametersAndUser() {
        // The two requests run independently; a failure is only logged with the code it came with,
        // and the app carries on without that data.
        Ralbetia.api.getParameters({ parameters ->
            ParametersManager.setParameters(parameters)
        }, { error, code ->
            Log.w(TAG, "parameters not loaded ($code): $error")
        })
        Ralbetia.loginService.getUserInfos({ _ ->
            // The first screen may have come up before the user: its menu and the phone check follow now.
            ActivityNode.resumed?.run {
                invalidateOptionsMenu()
                checkPhoneValidation()
            }
        }, { error, code ->
            Log.w(TAG, "user not loaded ($code): $error")
        })
    }
}
