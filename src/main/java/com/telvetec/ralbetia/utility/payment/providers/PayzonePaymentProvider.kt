/*
 * Runs a payment through a web checkout. pay stores the caller's success and failure callbacks,
 * asks the payment API for a checkout URL and customer token, then opens a web view screen through
 * the launcher created in setContext. When that screen returns, an OK result with a stored token
 * becomes PayzonePaymentParams for the success callback; any other outcome reports a cancel
 * message to the failure callback. Both paths then clear the callbacks, so a later result finds
 * none to call. setContext must run before pay, because pay uses the launcher and context it sets.
 */
package com.telvetec.ralbetia.utility.payment.providers

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import io.ralbetia.core.Ralbetia
import io.ralbetia.interfaces.ExternalPaymentProvider
import io.ralbetia.models.frontend.payment.PaymentParams
import io.ralbetia.models.frontend.payment.PayzonePaymentParams
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.map.assistancemap.HelpWebviewActivity

class PayzonePaymentProvider : ExternalPaymentProvider {
    private val REQUEST_CODE_PAYZONE = 2
    private val EXTRA_CUSTOMER_TOKEN = "extra_customer_token"
    private var failureCompletion: ((String?, String) -> Unit)? = null
    private var successCompletion: ((PaymentParams) -> Unit)? = null

    private var fragment: Fragment? = null
    private var componentActivity: ComponentActivity? = null
    private var customerToken: String? = null

    fun getContext(): Context? {
        // Prefers the activity; falls back to the fragment's host activity, which is null when the
        // fragment is detached.
        return componentActivity ?: fragment?.activity
    }

    fun getString(resId: Int): String {
        // Returns an empty string when no context is set, so failure messages can be blank.
        return componentActivity?.getString(resId) ?: fragment?.run { getString(resId) } ?: ""
    }

    /**
     * Important
     * Place this in your activity/fragment onActivityResult and pass to us the result,
     * to confirm the transaction
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK result for this request code with a stored token succeeds; any other request
        // code, result or a missing token falls through to failure and clears the callbacks.
        if (requestCode == REQUEST_CODE_PAYZONE && resultCode == Activity.RESULT_OK) {
            customerToken?.let {
                val payzonePaymentParams = PayzonePaymentParams(it)
                successCompletion?.invoke(payzonePaymentParams)
                cleanCompletions()
                // Returning here keeps the failure callback below from also firing.
                return
            }
        }

        failureCompletion?.invoke(null, getString(R.string.FLOW_HELPER_ACTION_CANCELED))
        cleanCompletions()
    }

    // Result of the web view launched through the activity result launcher
    fun onActivityResult(resultCode: Int, data: Intent?) {
        // No request code check is needed, because this overload only receives results from the
        // launcher registered in setContext.
        if (resultCode == Activity.RESULT_OK) {
            customerToken?.let {
                val payzonePaymentParams = PayzonePaymentParams(it)
                successCompletion?.invoke(payzonePaymentParams)
                cleanCompletions()
                return
            }
        }

        failureCompletion?.invoke(null, getString(R.string.FLOW_HELPER_ACTION_CANCELED))
        cleanCompletions()
    }

    private fun cleanCompletions() {
        successCompletion = null
        failureCompletion = null
    }

    private var mOnWebViewActivityResult: ActivityResultLauncher<Intent>? = null
    var webViewTitle = ""

    /**
     * Set context of the ExternalPaymentProvider
     **/
    override fun setContext(context: Fragment) {
        fragment = context
        webViewTitle = context.activity?.title.toString()
        // AndroidX requires registerForActivityResult to be called before the host is started, so
        // setContext belongs early in the lifecycle.
        mOnWebViewActivityResult = context.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onActivityResult(result.resultCode, result.data)
        }
    }

    override fun setContext(context: ComponentActivity) {
        componentActivity = context
        webViewTitle = context.title.toString()
        mOnWebViewActivityResult = context.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onActivityResult(result.resultCode, result.data)
        }
    }

    override fun pay(amount: Int, success: (PaymentParams) -> Unit, failure: (String?, String) -> Unit) {
        failureCompletion = failure
        successCompletion = success
        Ralbetia.payzoneAPI.initializePayment(amount,
            completion = { url: String, customerToken: String ->
                this.customerToken = customerToken
                getContext()?.let { context ->
                    HelpWebviewActivity.newIntentWithResult(context, url, webViewTitle, "result").apply {
                        // The screen is launched only after the API answers; the result comes back
                        // through the registered callback.
                        mOnWebViewActivityResult?.launch(this)
                    }
                }
            },
            failure = { msgError: String, _ ->
                failureCompletion?.invoke(null, msgError)
                cleanCompletions()
            })
    }
}
