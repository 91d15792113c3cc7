/*
 * Holds the SDK's shared services as process-wide singletons. setup builds one PAPIManager and
 * hands it to every service, so they all share its base URL. Reading any lateinit property before
 * setup throws UninitializedPropertyAccessException. The analytics manager is created once and
 * kept across later setups, so a subclass assigned before setup is not replaced.
 */
package io.ralbetia.core

import android.content.Context
import io.ralbetia.api.CardsAPI
import io.ralbetia.api.PAPIManager
import io.ralbetia.api.PayzoneAPI
import io.ralbetia.managers.analytics.PAnalyticsManager
import io.ralbetia.models.backend.PUser
import io.ralbetia.services.LoginService
import io.ralbetia.services.PBookingSearchService
import io.ralbetia.utils.WalletTool
import java.lang.ref.WeakReference

/**
 * The SDK's entry point. setup must run first (the App does it with the backend URL of its
 * settings); calling it again points every service at another backend.
 */
object Ralbetia {

    lateinit var api: PAPIManager
        private set

    internal lateinit var walletTool: WalletTool
        private set

    internal lateinit var bookingSearchService: PBookingSearchService
        private set

    lateinit var loginService: LoginService
        private set
    lateinit var paylineAPI: CardsAPI
        private set
    lateinit var payzoneAPI: PayzoneAPI
        private set

    var analyticsManager: PAnalyticsManager? = null

    /**
     * The signed-in user, loaded by loginService.getUserInfos.
     */
    var user: PUser? = null

    fun setup(context: Context, baseUrl: String) {
        api = PAPIManager(baseUrl)
        bookingSearchService = PBookingSearchService(api)
        // walletTool holds the manager only weakly; api keeps the strong reference.
        walletTool = WalletTool(WeakReference(api))
        loginService = LoginService(api)
        paylineAPI = CardsAPI(api)
        payzoneAPI = PayzoneAPI(api)
        if (analyticsManager == null) analyticsManager = PAnalyticsManager()
    }
}
