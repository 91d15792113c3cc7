/*
 * Drives PUIPromoCodeField under Robolectric through its own child views, looked up by id, using
 * setText, clicks and editor actions. In setUp a recording PUIPromoCodeFieldInterface is attached
 * that collects every validated text in order and counts clears. Each test can therefore assert
 * both on what reached the interface and on the visibility of the clear and error views.
 */
package io.ralbetia.ralbetia_android_design_system_module

import android.view.ContextThemeWrapper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import io.ralbetia.ralbetia_android_design_system_module.pui.editText.PUIPromoCodeField
import io.ralbetia.ralbetia_android_design_system_module.pui.editText.PUIPromoCodeFieldInterface
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PUIPromoCodeFieldTest {

    private lateinit var field: PUIPromoCodeField
    private lateinit var input: EditText
    private val validated = mutableListOf<String>()
    private var clears = 0

    @Before
    fun setUp() {
        // Built directly with a null AttributeSet on an AppCompat-themed wrapper of the
        // application context, so it inflates without any activity.
        field = PUIPromoCodeField(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_Light), null)
        input = field.findViewById(R.id.pui_promo_code_input)
        field.setPromoCodeInterface(object : PUIPromoCodeFieldInterface {
            override fun onClearValue() {
                clears++
            }

            override fun onValidateValue(promoCodeField: PUIPromoCodeField, textFieldValue: String) {
                // The callback also checks that it is handed the very field it was attached to.
                assertEquals(field, promoCodeField)
                validated += textFieldValue
            }
        })
    }

    private fun visibility(id: Int) = field.findViewById<View>(id).visibility

    @Test
    fun validatingHandsTheTextEvenAnEmptyOneToTheInterface() {
        input.setText("SPRING")
        field.findViewById<View>(R.id.pui_promo_code_validate).performClick()
        input.setText("")
        // The keyboard's Done action must validate just like the button, and an empty text is
        // still passed on rather than skipped, giving the list ["SPRING", ""].
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(listOf("SPRING", ""), validated)
    }

    @Test
    fun clearingEmptiesTheFieldAndTellsTheInterface() {
        input.setText("SPRING")
        // The clear button appears only once the input has text, and it hides again after
        // clearing.
        assertEquals(View.VISIBLE, visibility(R.id.pui_promo_code_clear))
        field.findViewById<View>(R.id.pui_promo_code_clear).performClick()
        assertEquals("", input.text.toString())
        assertEquals(1, clears)
        assertEquals(View.GONE, visibility(R.id.pui_promo_code_clear))
    }

    @Test
    fun failureKeepsTheTextAndShowsTheErrorUntilEditedWhileEmptyResetsTheField() {
        input.setText("WRONG")
        field.setState(PUIPromoCodeField.State.FAILURE)
        assertEquals(View.VISIBLE, visibility(R.id.pui_promo_code_error))
        assertEquals("WRONG", input.text.toString())
        // Any edit of the text hides the failure error; the text itself is kept across the
        // failure.
        input.setText("WRONG2")
        assertEquals(View.GONE, visibility(R.id.pui_promo_code_error))
        field.setState(PUIPromoCodeField.State.FAILURE)

        // EMPTY is set straight after a second FAILURE, to show that it hides the error and wipes
        // the text even from the failure state.
        field.setState(PUIPromoCodeField.State.EMPTY)
        assertEquals(View.GONE, visibility(R.id.pui_promo_code_error))
        assertEquals("", input.text.toString())
    }
}
