/*
 * Builds and shows a referral-code popup as soon as it is constructed, then fills in the inflated
 * layout. The layout gets a tinted gift icon and title, an explanation carrying the territory's
 * sponsor balance, a button with the signed-in customer's referral code, and cancel and share
 * buttons. The dialog created in the constructor is the one shared state, and every init step
 * looks up its views through it, so all of them must run after show() has inflated the layout.
 * Tapping the code button copies its text to the clipboard, and share reuses that same button
 * text.
 */
package io.ralbetia.padamvx.wallet.credits

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import androidx.core.content.ContextCompat
import io.ralbetia.core.Ralbetia
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.backend.PCustomer
import io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton.PUIButtonPrimary
import io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton.PUIButtonPrimaryOutlined
import io.ralbetia.ralbetia_android_design_system_module.pui2.puitextview.PUITextviewCard
import io.ralbetia.ralbetia_android_design_system_module.pui2.puitextview.PUITextviewTitle
import io.ralbetia.ralbetia_android_design_system_module.puiutils.PUIKitToolbox
import io.ralbetia.padamvx.R
import io.ralbetia.utils.Toolbox

class ReferralCodeDialogView {

    private val context: Context
    /**
     * Created and shown in the constructor and never replaced; every view lookup and the cancel
     * dismissal go through this one dialog.
     */
    private var mCustomDialog: AlertDialog

    constructor(context: Context) {
        this.context = context
        // show() must come before initView(): an AlertDialog only inflates the view given to
        // setView when it is shown, so earlier lookups would find nothing.
        mCustomDialog = AlertDialog.Builder(context)
            .setView(R.layout.view_referral_code)
            .show()
        initView()
    }

    /**
     * Each step looks up its own views in the shown dialog, so their order does not matter; the
     * share handler reads the code button's text only when tapped.
     */
    private fun initView() {
        setBackGroundDrawableTransparent()
        initTitleView()
        initReferralExplanationText()
        initReferralCodeButton()
        initClickToCopyText()
        initCancelButton()
        initShareButton()
    }

    private fun setBackGroundDrawableTransparent() {
        // Replaces the window's default dialog background with a transparent one, so only what the
        // inflated layout draws is visible.
        mCustomDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun initTitleView() {
        initImageCreditsGift()
        initCreditsGiftTitle()
    }

    private fun initImageCreditsGift() {
        // The icon gets the contrast color derived from colorPrimaryLight, the same call
        // initCreditsGiftTitle uses for the title text, so icon and title share one color.
        var imageIcon = ContextCompat.getDrawable(context, R.drawable.ic_credits_gift)
        imageIcon = PUIKitToolbox.tintWithColor(
            context, imageIcon!!, PUIKitToolbox.determineContrastedColor(
                ContextCompat.getColor(
                    context, R.color.colorPrimaryLight
                )
            )
            )
        mCustomDialog.findViewById<ImageView>(R.id.image_credits_gift).setImageDrawable(
            imageIcon
        )
    }

    private fun initCreditsGiftTitle() {
        val creditsGiftTitle = mCustomDialog.findViewById<PUITextviewTitle>(R.id.tv_credits_gift_title)
        // Read once when the dialog opens; a later change to the territory parameters does not
        // update the text already shown.
        val sponsorBalance =
            ParametersManager.currentTerritoryParams.paymentFeatures.referral.sponsorBalance
        // The localized string is a format pattern; String.format fills its placeholder with the
        // balance using the device's default locale.
        creditsGiftTitle.text =
            String.format(context.getString(R.string.PAGE_TITLE_SPONSORSHIP_POPUP), sponsorBalance)
        creditsGiftTitle.setTextColor(
            PUIKitToolbox.determineContrastedColor(
                ContextCompat.getColor(
                    context, R.color.colorPrimaryLight
                )
            )
        )
    }

    private fun initReferralExplanationText() {
        val referralExplanation = mCustomDialog.findViewById<PUITextviewCard>(R.id.tv_referral_explaination)
        val sponsorBalance =
            ParametersManager.currentTerritoryParams.paymentFeatures.referral.sponsorBalance
        referralExplanation.text =
            String.format(context.getString(R.string.TEXT_INFO_SPONSORSHIP), sponsorBalance)
    }

    private fun initReferralCodeButton() {
        val referralCodeButton = mCustomDialog.findViewById<PUIButtonPrimary>(R.id.btn_referral_code)
        // If the user is not a PCustomer or has no referral code, the button keeps the text from
        // the layout, and copy and share then use that text.
        val referralCode = (Ralbetia.user as? PCustomer)?.referralCode
        referralCode?.let { referralCodeButton.text = it.name }
        manageReferralCodeButton(referralCodeButton)
    }

    private fun manageReferralCodeButton(referralCodeButton: PUIButtonPrimary) {
        referralCodeButton.setOnClickListener {
            val clipboard =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the button's current text, so the clipboard holds exactly what the user sees;
            // the first argument is only the clip's label.
            val clip = ClipData.newPlainText("PUIButtonPrimary", referralCodeButton.text)
            clipboard.setPrimaryClip(clip)
            Toolbox.showShortToast(
                context,
                context.getString(R.string.FLOW_HELPER_COPY)
            )
        }
    }

    private fun initClickToCopyText() {
        val clickToCopy = mCustomDialog.findViewById<PUITextviewCard>(R.id.tv_click_to_copy)
        clickToCopy.text = context.getString(R.string.LABEL_COPY_CODE)
    }

    private fun initCancelButton() {
        val cancelButton = mCustomDialog.findViewById<PUIButtonPrimaryOutlined>(R.id.btn_cancel)
        cancelButton.text = context.getString(R.string.ACTION_CANCEL)
        manageCancelButton(cancelButton)
    }

    private fun manageCancelButton(cancelButton: PUIButtonPrimaryOutlined) {
        // Dismissal does not rebuild anything, so showing the popup again needs a new
        // ReferralCodeDialogView.
        cancelButton.setOnClickListener { mCustomDialog.dismiss() }
    }

    private fun initShareButton() {
        val shareButton = mCustomDialog.findViewById<PUIButtonPrimary>(R.id.btn_share)
        shareButton.text = context.getString(R.string.ACTION_SHARE)
        manageShareButton(shareButton)
    }

    private fun manageShareButton(shareButton: PUIButtonPrimary) {
        shareButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            val referralCode =
                mCustomDialog.findViewById<PUIButtonPrimary>(R.id.btn_referral_code).text
            // The body pattern takes the code first and the app name literal second; the subject
            // pattern takes only the app name.
            val emailText = String.format(
                context.getString(R.string.TEXT_SHARE_SPONSORSHIP_EMAIL),
                referralCode,
                "demoRideApp"
            )
            val subjectText = String.format(
                context.getString(R.string.LABEL_SHARE_SPONSORSHIP_EMAIL),
                "demoRideApp"
            )
            intent.putExtra(Intent.EXTRA_SUBJECT, subjectText)
            intent.putExtra(Intent.EXTRA_TEXT, emailText)
            // The chooser makes the user pick the target app each time; its title is built from
            // the same pattern and argument as the subject.
            context.startActivity(
                Intent.createChooser(
                    intent, String.format(
                        context.getString(R.string.LABEL_SHARE_SPONSORSHIP_EMAIL),
                        "demoRideApp"
                    )
                )
            )
        }
    }
}
