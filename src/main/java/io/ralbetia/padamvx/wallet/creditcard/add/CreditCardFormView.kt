/*
 * Builds a card-entry form inside a given container and checks it when asked. The constructor
 * inflates the layout, replaces whatever the container held and sets the three hints. A caller
 * then calls formManager.checkFields, which reads and normalises the fields and then does one of
 * two things. If a field fails, it marks the first failing field. If all pass, it stores newCard
 * and hands the parsed parts back. The pure checks sit in the companion object, and the current
 * date is passed in, so they can run without a view.
 */
package io.ralbetia.padamvx.wallet.creditcard.add

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import io.ralbetia.models.frontend.payment.PaymentCard
import io.ralbetia.padamvx.R
import java.util.Calendar

/**
 * Card number, expiry (MM/YY) and security code fields. formManager checks them; once they pass,
 * newCard holds the card to save. It becomes the only child of viewParent.
 */
class CreditCardFormView(private val context: Context, viewParent: ViewGroup) {

    /**
     * Inflated with attachToRoot false, so the init block can clear viewParent before adding it.
     */
    val view: View = LayoutInflater.from(context).inflate(R.layout.view_credit_card_form, viewParent, false)
    private val numberField: EditText = view.findViewById(R.id.edit_card_number)
    private val expiryField: EditText = view.findViewById(R.id.edit_card_expiry)
    private val securityCodeField: EditText = view.findViewById(R.id.edit_card_security_code)

    /**
     * Set by formManager.checkFields when every field is valid; reading it earlier throws.
     */
    lateinit var newCard: PaymentCard
    /**
     * It is an inner class so it can read this form's fields and write newCard.
     */
    val formManager = FormManager()

    init {
        // Clearing happens before addView, so any earlier form in the container is dropped.
        viewParent.removeAllViews()
        viewParent.addView(view)
        numberField.hint = context.getString(R.string.PLACEHOLDER_CARD_NUMBER)
        expiryField.hint = context.getString(R.string.PLACEHOLDER_CARD_EXPIRY)
        securityCodeField.hint = context.getString(R.string.PLACEHOLDER_CARD_SECURITY_CODE)
    }

    inner class FormManager {

        /**
         * Checks number (Luhn checksum), expiry (this month or later) and security code (3 or 4
         * digits) in that order. The first invalid field gets the error and is reported; when all
         * pass, newCard is built and reported with its parts.
         */
        fun checkFields(
            onFieldsValidated: (number: String, expiryMonth: Int, expiryYear: Int, securityCode: String) -> Unit,
            onFieldsInvalid: (field: EditText, error: String) -> Unit
        ) {
            // Only spaces and dashes are stripped, so "4111 1111-1111 1111" becomes 16 digits. Any
            // other character stays and fails the digit check.
            val number = numberField.text.toString().filter { it != ' ' && it != '-' }
            // The text is trimmed and matched whole, and the slash is optional, so "09/27" and
            // "0927" both give month 9 and year 27.
            val expiry = EXPIRY_FORMAT.matchEntire(expiryField.text.toString().trim())
            val month = expiry?.groupValues?.get(1)?.toInt() ?: 0
            // A two-digit year maps into 2000 to 2099, so "27" gives 2027.
            val year = 2000 + (expiry?.groupValues?.get(2)?.toInt() ?: 0)
            val securityCode = securityCodeField.text.toString().trim()

            // Gives a pair of the failing field and its message resource, or null when all pass.
            // Checks stop at the first failure, so one call shows at most one new error.
            val invalid = when {
                !isValidCardNumber(number) -> numberField to R.string.FLOW_HELPER_INVALID_CARD_NUMBER
                // The null check comes first, so an unparsed expiry is reported before month and
                // year are used.
                expiry == null || !isValidExpiry(month, year, Calendar.getInstance()) ->
                    expiryField to R.string.FLOW_HELPER_INVALID_CARD_EXPIRY
                !SECURITY_CODE_FORMAT.matches(securityCode) ->
                    securityCodeField to R.string.FLOW_HELPER_INVALID_CARD_SECURITY_CODE
                else -> null
            }
            if (invalid != null) {
                val error = context.getString(invalid.second)
                invalid.first.error = error
                onFieldsInvalid(invalid.first, error)
                // Returning here leaves newCard as it was, which is uninitialised on a first
                // failing call.
                return
            }
            // The expiry is stored zero-padded, so month 9 and year 2027 give "09/27".
            newCard = PaymentCard(number, String.format("%02d/%02d", month, year % 100), securityCode, "")
            // The callback gets the full four-digit year, while newCard keeps only its last two
            // digits.
            onFieldsValidated(number, month, year, securityCode)
        }
    }

    companion object {
        /**
         * Two digits, an optional slash, then two digits, with nothing else allowed.
         */
        private val EXPIRY_FORMAT = Regex("(\\d{2})/?(\\d{2})")
        /**
         * Only 3 or 4 digits; spaces inside the code fail.
         */
        private val SECURITY_CODE_FORMAT = Regex("\\d{3,4}")

        /** 13 to 19 digits whose Luhn checksum is a multiple of 10. */
        fun isValidCardNumber(number: String): Boolean {
            // Length and digits are checked first, so the checksum only ever sees 13 to 19 ASCII
            // digits.
            if (number.length !in 13..19 || !number.all { it.isDigit() }) return false
            // Counting from the rightmost digit, every second digit is doubled, and 9 is taken off
            // when the result is over 9. For "4111111111111111", the doubled positions give 7×2 +
            // 8 = 22 and the others give 8, so the total is 30 and the number is valid.
            val sum = number.reversed().mapIndexed { index, char ->
                val digit = char - '0'
                if (index % 2 == 1) (digit * 2).let { if (it > 9) it - 9 else it } else digit
            }.sum()
            return sum % 10 == 0
        }

        /** A card is valid until the end of its expiry month. */
        fun isValidExpiry(month: Int, year: Int, today: Calendar): Boolean {
            if (month !in 1..12) return false
            val currentYear = today.get(Calendar.YEAR)
            // Calendar.MONTH counts from 0, so adding 1 lines it up with the 1 to 12 months of the
            // card.
            val currentMonth = today.get(Calendar.MONTH) + 1
            // With today in March 2025, 3/2025 passes and 2/2025 fails.
            return year > currentYear || (year == currentYear && month >= currentMonth)
        }
    }
}
