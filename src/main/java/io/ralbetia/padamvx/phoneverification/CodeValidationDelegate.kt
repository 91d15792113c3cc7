/*
 * Receives a code the user asked to have validated.
 */
package io.ralbetia.padamvx.phoneverification

interface CodeValidationDelegate {
    fun onClickValidateCode(code: String)
}
