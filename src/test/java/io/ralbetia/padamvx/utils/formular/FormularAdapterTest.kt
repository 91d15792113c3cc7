/*
 * Binds four formular rows (plain text, password, phone and checkbox) in a laid-out RecyclerView
 * and checks both directions of the binding. Each item holds a Ref box that the adapter reads on
 * bind and writes back to when the view changes, so the test observes edits through the boxes. The
 * delegate records which action each field's editor action or the checkbox triggers, and the last
 * check confirms that only the final text-like field gets the Done IME action.
 */
package io.ralbetia.padamvx.utils.formular

import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.padamvx.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlin.jvm.internal.Ref
import io.ralbetia.ralbetia_android_design_system_module.R as DesignR

@RunWith(RobolectricTestRunner::class)
class FormularAdapterTest {

    /**
     * Wraps a string in a mutable Ref box that the adapter both reads and writes.
     */
    private fun text(value: String) = Ref.ObjectRef<String>().apply { element = value }

    @Test
    fun rowsAreBoundFromTheirItemsAndWriteBackAndTheLastFieldIsDone() {
        val name = text("Camille")
        val password = text("")
        // A BooleanRef starts false, so the checkbox begins unchecked.
        val accepted = Ref.BooleanRef()
        val phone = text("+33612345678")
        val phoneValid = Ref.BooleanRef()
        val actions = mutableListOf<String>()
        // Records each callback in call order, so the assertion below checks which action every
        // field fired.
        val delegate = object : FormularDelegate {
            override fun passwordAction() { actions += "password" }
            override fun textInputAction() { actions += "text" }
            override fun checkboxAction() { actions += "checkbox" }
        }
        val items = listOf(
            FormularItem(FormularItemType.TEXTINPUT, InputType.TYPE_CLASS_TEXT, "Name", name),
            FormularItem(FormularItemType.TEXTINPUT, InputType.TYPE_TEXT_VARIATION_PASSWORD, "Password", password),
            FormularItem(FormularItemType.PHONE_NUMBER, stringValue = phone, booleanValue = phoneValid),
            FormularItem(FormularItemType.CHECKBOX, hint = "I accept", booleanValue = accepted))
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Measuring and laying out at a fixed 1080 by 5000 pixels makes the RecyclerView create
        // child views for all four rows, so getChildAt reaches each one.
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); adapter = FormularAdapter(items, delegate) }
        activity.setContentView(list)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        val (nameField, passwordField) = (0..1).map { list.getChildAt(it).findViewById<EditText>(DesignR.id.pui_text_input_field) }
        val phoneField = list.getChildAt(2).findViewById<EditText>(R.id.phone_number_field)
        val checkbox = list.getChildAt(3).findViewById<CheckBox>(R.id.checkbox_formular)

        assertEquals("Camille" to "Name", nameField.text.toString() to nameField.hint)
        assertTrue(passwordField.transformationMethod is PasswordTransformationMethod)
        // The international form stored in the item is shown in national grouping.
        assertEquals("06 12 34 56 78", phoneField.text.toString())
        // Binding a valid number sets its validity flag.
        assertTrue(phoneValid.element)
        assertEquals("I accept", checkbox.text)

        nameField.setText("Dominique")
        passwordField.setText("secret")
        phoneField.setText("06 98 76 54 32")
        // The click both checks the box and fires checkboxAction, which is why "checkbox" is first
        // in the recorded actions.
        checkbox.performClick()
        // The edited phone text is written back in international form.
        assertEquals(listOf("Dominique", "secret", "+33698765432"), listOf(name.element, password.element, phone.element))
        assertTrue(accepted.element)

        // Each field fires its own configured IME action, as a keyboard's action key would.
        listOf(nameField, passwordField, phoneField).forEach { it.onEditorAction(it.imeOptions) }
        assertEquals(listOf("checkbox", "text", "password", "text"), actions)
        // Only the phone field, the last text-like row, gets Done; the earlier ones keep other
        // actions.
        assertEquals(listOf(false, false, true), listOf(nameField, passwordField, phoneField).map { it.imeOptions == EditorInfo.IME_ACTION_DONE })
    }
}
