/*
 * STAND-IN for the SMS sender used for phone number validation codes. Nothing is sent: each
 * message is logged to stdout and kept, so a test can read the code it would have received.
 */
package io.ralbetia.stubs.backend

class SmsSender {
    private val codes = HashMap<String, String>()

    fun sendCode(phoneNumber: String, code: String) {
        synchronized(codes) { codes[phoneNumber] = code }
        println("[sms stand-in] to $phoneNumber: your validation code is $code")
    }

    fun lastCodeFor(phoneNumber: String): String? = synchronized(codes) { codes[phoneNumber] }
}
