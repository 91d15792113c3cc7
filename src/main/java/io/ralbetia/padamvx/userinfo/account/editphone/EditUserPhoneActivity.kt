/*
 * Changes the user's phone number in two stages. First it shows the current number, taken from the
 * intent extras, in an editable field, with a confirm button that is enabled only while the
 * entered number differs from that one and the field reports valid content. Confirming requests a
 * validation code for the new number. If that succeeds, editing is locked, the description and
 * button are removed, and the code validation block is built. A code submitted there is checked
 * against the entered number, and the screen finishes on success.
 */
package io.ralbetia.padamvx.userinfo.account.editphone

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.constraintlayout.widget.ConstraintLayout

import io.ralbetia.core.Ralbetia
import io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton.PUIButtonPrimary
import io.ralbetia.ralbetia_android_design_system_module.puitextview.PUITextviewDescription
import io.ralbetia.ralbetia_android_design_system_module.puitextview.PUITextviewTitlePage
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.padamvx.phoneverification.CodeValidationDelegate
import io.ralbetia.padamvx.phoneverification.CodeValidationView
import io.ralbetia.padamvx.utils.formular.FormularDelegate
import io.ralbetia.padamvx.utils.phone.PhoneNumberFormView
import io.ralbetia.utils.Toolbox
import io.ralbetia.utils.remove
import io.ralbetia.utils.show

import java.util.HashMap

class EditUserPhoneActivity : ActivityNode(), CodeValidationDelegate, FormularDelegate {

    override val name = "Activity_EDIT_PHONE"

    private var codeValidationView : CodeValidationView? = null

    private lateinit var phoneNumberView : PhoneNumberFormView

    ///
    /// Lifecycle
    ///
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_user_phone)
        initView()
    }

    ///
    /// Init
    ///
    private fun initView() {
        this.initEditPhoneTitle()
        // This has to run before manageEditPhoneNumber and before the validate button wiring,
        // because it initialises the lateinit phoneNumberView they read.
        this.initBlockPhoneNumber()

        this.showEditionMode()
        this.initDescriptionText()
        this.initValidateButton()
        // The watcher is attached after the number has been prefilled, so that fill does not
        // trigger it. The button stays disabled from initValidateButton until the user types.
        this.manageEditPhoneNumber()
    }

    /**
     * This is called only after a code request succeeds, not from initView, so the code entry
     * appears only in the second stage.
     */
    private fun initBlockVerificationCode() {
        codeValidationView = CodeValidationView(this,
                this,
                findViewById(R.id.block_edit_phone_verification_code))
    }

    private fun initBlockPhoneNumber(){
        this.initPhoneNumberView()
        this.setPhoneNumber()
    }

    private fun initDescriptionText() {
        findViewById<PUITextviewDescription>(R.id.tv_edit_phone_description).setText(getString(R.string.TEXT_MY_PHONE))
    }

    private fun initPhoneNumberView(){
        findViewById<ConstraintLayout>(R.id.block_edit_phone_number).removeAllViews()
        phoneNumberView = PhoneNumberFormView(activity = this,
                parentView = findViewById(R.id.block_edit_phone_number),
                defaultCountryCode = "FR",
                delegate = this)
        findViewById<ConstraintLayout>(R.id.block_edit_phone_number).addView(phoneNumberView.view)
    }

    private fun setPhoneNumber() {
        val phoneNumber = getDataFromExtra()
        phoneNumberView.set(phoneNumber)
        phoneNumberView.setFieldTextSize(18.0f)
        phoneNumberView.setPickerTextSize(16.0f)
        phoneNumberView.requestFocus()
    }

    private fun initEditPhoneTitle() {
        findViewById<PUITextviewTitlePage>(R.id.tv_edit_user_phone_title).setText(getString(R.string.PAGE_TITLE_PHONE_NUMBER))
    }

    private fun manageEditPhoneNumber() {
        phoneNumberView.getPhoneField().addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Example: if the extra holds the number and the user types it back unchanged, the
                // button stays disabled even though the content is valid. A changed number that is
                // not yet valid also keeps it disabled.
                if (phoneNumberView.getPhoneNumber() != this@EditUserPhoneActivity.getDataFromExtra()
                        && phoneNumberView.isValidContent()) {
                    this@EditUserPhoneActivity.enableValidateButton()
                } else {
                    this@EditUserPhoneActivity.disableValidateButton()
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    private fun getDataFromExtra() : String {
        // This expects the intent to carry a serializable HashMap under "extra-hashmap" whose
        // EXTRA_PHONE_NUMBER entry is a String. If the map or the entry is absent, the non-null
        // casts throw.
        val extraMap = intent.getSerializableExtra("extra-hashmap") as HashMap<*,*>
        return extraMap[EXTRA_PHONE_NUMBER] as String
    }

    private fun initValidateButton() {
        findViewById<PUIButtonPrimary>(R.id.btn_edit_phone_validate)
                .setText(getString(R.string.ACTION_CONFIRM))
        this.disableValidateButton()
    }

    private fun manageOnClickValidateButton() {
        findViewById<PUIButtonPrimary>(R.id.btn_edit_phone_validate).setOnClickListener{
            getValidationCode()
        }
    }

    private fun enableValidateButton() {
        findViewById<PUIButtonPrimary>(R.id.btn_edit_phone_validate).isEnabled = true
        // A disabled view does not deliver clicks to its listener. Setting the listener again on
        // every enable simply replaces the previous one.
        this.manageOnClickValidateButton()
    }

    private fun disableValidateButton() {
        findViewById<PUIButtonPrimary>(R.id.btn_edit_phone_validate).isEnabled = false
    }

    ///
    /// Business Logic
    ///
    internal fun showValidationPhoneNumberView() {
        this.disablePhoneNumberEdition()
        this.showValidationCode()
    }

    private fun showValidationCode() {
        initBlockVerificationCode()
    }

    private fun disablePhoneNumberEdition() {
        // Locking the field keeps the number the code was sent to equal to the one
        // validatePhoneNumber later reads back from the same field.
        phoneNumberView.setEdition(false)
        this.hideEditionMode()
    }

    private fun hideEditionMode() {
        findViewById<PUITextviewDescription>(R.id.tv_edit_phone_description).remove()
        findViewById<PUIButtonPrimary>(R.id.btn_edit_phone_validate).remove()
    }

    private fun showEditionMode() {
        findViewById<PUITextviewDescription>(R.id.tv_edit_phone_description).show()
        findViewById<PUIButtonPrimary>(R.id.btn_edit_phone_validate).show()
    }

    private fun getValidationCode() {
        val phoneNumber = phoneNumberView.getPhoneNumber()
        val loadingDialog = Toolbox.showLoadingDialog(this)

        // Only success moves on to the code stage. On failure the dialog closes and the editing
        // stage stays in place, so the user can retry.
        Ralbetia.api.getPhoneNumberValidationCode(phoneNumber,
                { _ ->
                    loadingDialog.dismiss()
                    this.showValidationPhoneNumberView()
                },
                { _, _ ->
                    loadingDialog.dismiss()
                })
    }

    private fun validatePhoneNumber(code: String) {
        val phoneNumber = phoneNumberView.getPhoneNumber()
        val loadingDialog = Toolbox.showLoadingDialog(this)
        // On success this finishes straight away and, unlike ValidatePhoneActivity, does not
        // reload user info first.
        Ralbetia.api.validatePhoneNumber(phoneNumber,code, { _, _ ->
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

    ///
    /// Static
    ///
    companion object {
        /**
         * This is a key inside the "extra-hashmap" map, not a top-level intent extra.
         */
        private const val EXTRA_PHONE_NUMBER = "extra-phone-number"
    }
}
