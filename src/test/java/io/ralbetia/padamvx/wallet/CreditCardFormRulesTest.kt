/*
 * Checks the card form's static rules: card numbers must be all digits and pass the Luhn checksum,
 * and an expiry must name a real month and not be earlier than today's month.
 */
package io.ralbetia.padamvx.wallet

import io.ralbetia.padamvx.wallet.creditcard.add.CreditCardFormView.Companion.isValidCardNumber
import io.ralbetia.padamvx.wallet.creditcard.add.CreditCardFormView.Companion.isValidExpiry
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class CreditCardFormRulesTest {

    @Test
    fun cardNumberNeedsTheLuhnChecksumAndOnlyDigits() {
        assertTrue(isValidCardNumber("4242424242424242"))
        assertTrue(isValidCardNumber("378282246310005"))
        // Changing only the last digit moves the checksum off a multiple of 10.
        assertFalse(isValidCardNumber("4242424242424243"))
        assertFalse(isValidCardNumber("42424242424a4242"))
        // All zeros sums to 0, which passes Luhn, so another rule rejects it.
        assertFalse(isValidCardNumber("0000000000"))
    }

    @Test
    fun expiryIsValidUntilTheEndOfItsMonth() {
        // Today is fixed to the last day of a month, so that month is still valid to its end.
        val today = Calendar.getInstance().apply { set(2025, Calendar.MARCH, 31) }
        assertTrue(isValidExpiry(3, 2025, today))
        assertTrue(isValidExpiry(1, 2026, today))
        assertFalse(isValidExpiry(2, 2025, today))
        assertFalse(isValidExpiry(12, 2024, today))
        // Month 13 is refused even with a future year.
        assertFalse(isValidExpiry(13, 2030, today))
    }
}
