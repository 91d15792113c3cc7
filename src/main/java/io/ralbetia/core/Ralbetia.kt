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

    private lateinit var apiManager: PAPIManager
    private lateinit var wallet: WalletTool

    @get:JvmName("apiValue")
    val api: PAPIManager
        get() = apiManager

    fun getApi(): PAPIManager = apiManager

    @get:JvmName("walletToolValue")
    internal val walletTool: WalletTool
        get() = wallet

    internal fun getWalletTool(): WalletTool = wallet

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
    @get:JvmName("userValue")
    var user: PUser? = null

    fun getUser(): PUser? = user

    fun setup(context: Context, baseUrl: String) {
        apiManager = PAPIManager(baseUrl)
        bookingSearchService = PBookingSearchService(apiManager)
        wallet = WalletTool(WeakReference(apiManager))
        loginService = LoginService(apiManager)
        paylineAPI = CardsAPI(apiManager)
        payzoneAPI = PayzoneAPI(apiManager)
        if (analyticsManager == null) analyticsManager = PAnalyticsManager()
    }
}
