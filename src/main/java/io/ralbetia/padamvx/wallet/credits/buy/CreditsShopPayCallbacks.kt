/*
 * Factories that build the callback lambdas for the credits pay activity, each capturing the
 * activity and its loading dialog. A payment result leads to purchaseCredits. A purchase success
 * shows a snackbar and closes the activity. A wallet load builds the view. Every error path shows
 * a dialog with a single OK button.
 */
package io.ralbetia.padamvx.wallet.credits.buy

import androidx.appcompat.app.AlertDialog
import io.ralbetia.models.backend.PWallet
import io.ralbetia.models.frontend.payment.PaymentParams
import io.ralbetia.padamvx.R
import io.ralbetia.utils.Toolbox

/**
 * Callbacks of the credits pay page. Each one first closes the loading dialog it was given.
 */

/** The payment went through: the purchase is recorded with the payment's parameters. */
fun onPayResult(
    activity: CreditsShopPayActivity,
    progressDialog: AlertDialog,
    creditsValue: Double,
    creditsPrice: Double
): (PaymentParams) -> Unit = { paymentParams ->
    progressDialog.dismiss()
    activity.purchaseCredits(creditsValue, creditsPrice, paymentParams)
}

/** The external provider reports (null, message), so the body is shown before the title. */
fun onPayError(activity: CreditsShopPayActivity, progressDialog: AlertDialog): (String?, String?) -> Unit =
    { title, body ->
        progressDialog.dismiss()
        (body ?: title)?.let { showError(activity, it) }
    }

/**
 * The returned wallet is ignored, and the success message, which may be null, goes to the snackbar
 * as given. finish then closes the pay page.
 */
fun onPurchaseSuccess(activity: CreditsShopPayActivity, progressDialog: AlertDialog): (PWallet, String?) -> Unit =
    { _, successMessage ->
        progressDialog.dismiss()
        Toolbox.showSuccessSnackBar(activity, successMessage)
        activity.finish()
    }

/**
 * The error code is ignored; only the message is shown.
 */
fun onPurchaseError(activity: CreditsShopPayActivity, progressDialog: AlertDialog): (String, Int) -> Unit =
    { errorMessage, _ ->
        progressDialog.dismiss()
        showError(activity, errorMessage)
    }

/**
 * The loaded wallet is handed to the activity to build its view.
 */
fun onWalletSuccess(activity: CreditsShopPayActivity, progressDialog: AlertDialog): (PWallet) -> Unit =
    { wallet ->
        progressDialog.dismiss()
        activity.initView(wallet)
    }

/**
 * Wallet load errors take the same path as purchase errors.
 */
fun onWalletError(activity: CreditsShopPayActivity, progressDialog: AlertDialog): (String, Int) -> Unit =
    onPurchaseError(activity, progressDialog)

private fun showError(activity: CreditsShopPayActivity, message: String) {
    // The error dialog has only an OK button, labelled from the activity's resources.
    Toolbox.showErrorDialog(activity, message, positiveButtonText = activity.getString(R.string.ACTION_OK))
}
