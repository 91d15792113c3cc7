/*
 * Shows the signed-in user's phone number read-only and collects a verification code for it. On
 * create it fills the phone block and the log-out link, then builds the code validation block with
 * this activity as its delegate. A submitted code is sent with the displayed number. On success
 * the user info is reloaded, and only after that does the screen finish; a failure just closes the
 * loading dialog. The log-out link calls the login service's logOut and then startOver.
 */
package io.ralbetia.padamvx.phoneverification

import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout

import io.ralbetia.core.Ralbetia
import io.ralbetia.ralbetia_android_design_system_module.pui2.puitextview.PUITextviewPageLink
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.padamvx.navigation.startOver
import io.ralbetia.padamvx.utils.formular.FormularDelegate
import io.ralbetia.padamvx.utils.phone.PhoneNumberFormView
import io.ralbetia.utils.Toolbox

class ValidatePhoneActivity : ActivityNode(checkPhoneValidation = false), CodeValidationDelegate, FormularDelegate {

    override val name = "Activity_VALIDATE_PHONE"

    private var codeValidationView : CodeValidationView? = null

    private lateinit var phoneNumberView : PhoneNumberFormView

    ///
    /// Lifecycle
    ///
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_validate_phone)
        initView()
    }

    ///
    /// Init
    ///
    private fun initView() {
        this.initBlockPhoneNumber()
        this.initBlockVerificationCode()
    }

    private fun initBlockVerificationCode() {
        codeValidationView = CodeValidationView(this,
                this,
                findViewById(R.id.block_validation_code))
    }

    private fun initBlockPhoneNumber(){
        this.initLogOutTextView()
        // The form view must exist before setPhoneNumber runs, because phoneNumberView is lateinit
        // and reading it earlier throws UninitializedPropertyAccessException.
        this.initPhoneNumberView()
        this.setPhoneNumber()
    }

    private fun initPhoneNumberView(){

        // Clearing the container before adding the new form view keeps exactly one form in it,
        // even if this runs again.
        findViewById<ConstraintLayout>(R.id.block_phone_number).removeAllViews()

        phoneNumberView = PhoneNumberFormView(activity = this,
                parentView = findViewById(R.id.block_phone_number),
                defaultCountryCode = "FR",
                delegate = this)
        findViewById<ConstraintLayout>(R.id.block_phone_number).addView(phoneNumberView.view)
    }

    private fun initLogOutTextView() {
        findViewById<PUITextviewPageLink>(R.id.tv_log_out).setText(getString(R.string.LOG_OUT))
        this.manageOnClickLogOut()
    }

    private fun setPhoneNumber() {
        // getUserPhoneNumber uses !!, so this screen throws if Ralbetia.user is null and needs a
        // loaded user.
        val phone = getUserPhoneNumber()
        phoneNumberView.set(phone)
        phoneNumberView.setFieldTextSize(18.0f)
        phoneNumberView.setPickerTextSize(16.0f)
        // Editing is switched off, so the number sent for validation is the stored one, not one
        // the user typed.
        phoneNumberView.setEdition(false)
    }

    ///
    /// Data
    ///
    private fun getUserPhoneNumber() : String? = Ralbetia.user!!.phoneNumber

    ///
    /// Business Logic
    ///
    private fun manageOnClickLogOut() {
        findViewById<PUITextviewPageLink>(R.id.tv_log_out).setOnClickListener {
            Ralbetia.loginService.logOut()
            this.startOver()
        }
    }

    private fun validatePhoneNumber(code: String) {
        val phoneNumber = phoneNumberView.getPhoneNumber()
        val loadingDialog = Toolbox.showLoadingDialog(this)
        // Both callbacks dismiss the loading dialog, but only success continues to
        // refreshUserInfo. A rejected code leaves the screen open for another attempt.
        Ralbetia.api.validatePhoneNumber(phoneNumber, code, { _, _ ->
            loadingDialog.dismiss()
            this.refreshUserInfo()
        }, { _, _ ->
            loadingDialog.dismiss()
        })
    }

    internal fun refreshUserInfo() {
        val loadingDialog = Toolbox.showLoadingDialog(this)
        // The activity finishes only once getUserInfos succeeds; if it fails, the screen stays
        // open with no message shown.
        Ralbetia.loginService.getUserInfos({ _ ->
            loadingDialog.dismiss()
            this.finish()
        }, { _, _ ->
            loadingDialog.dismiss()
        })
    }

    ///
    /// Listener
    ///
    override fun onClickValidateCode(code: String) {
        this.validatePhoneNumber(code)
    }
}
