/*
 * Kinds of form field. The adapter treats every kind except CHECKBOX as a text field.
 */
package io.ralbetia.padamvx.utils.formular

enum class FormularItemType {
    TEXTINPUT,
    CHECKBOX,
    PHONE_NUMBER
}
