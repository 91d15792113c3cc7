/*
 * Pairs a spinner of every region libphonenumber supports with a text field whose content is
 * parsed in the picked region. Each text change, and each region pick (through setting the text
 * again), runs updateReferences. That writes the E.164 form, or the raw text, and its validity
 * into the Ref holders a form supplies. set and setPhoneNumberReference go the other way: they
 * load a stored number and move the picker to that number's own region.
 */
package io.ralbetia.padamvx.utils.phone

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.utils.formular.FormularDelegate
import kotlin.jvm.internal.Ref

/** A phone number field with its region picker; the number is read in the picked region and given in E.164 form. */
class PhoneNumberFormView(
    activity: Context,
    parentView: ViewGroup,
    defaultCountryCode: String,
    private val delegate: FormularDelegate
) {

    @JvmField
    val view: View = LayoutInflater.from(activity).inflate(R.layout.view_phone_number_form, parentView, false)

    private val phoneUtil = PhoneNumberUtil.getInstance()
    /**
     * Sorted once, so spinner positions and this list share indices; parse and selectRegion rely
     * on that.
     */
    private val regions: List<String> = phoneUtil.supportedRegions.sorted()
    private val picker: Spinner = view.findViewById(R.id.phone_region_picker)
    private val field: EditText = view.findViewById(R.id.phone_number_field)
    /**
     * Null until setPickerTextSize is called; after that, sized applies it to every spinner row.
     */
    private var pickerTextSize: Float? = null
    private var phoneNumberReference: Ref.ObjectRef<String>? = null
    private var isValidReference: Ref.BooleanRef? = null

    init {
        // Each entry shows the region code and its calling code, e.g. FR becomes "FR +33".
        picker.adapter = object : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
            regions.map { "${it} +${phoneUtil.getCountryCodeForRegion(it)}" }) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                sized(super.getView(position, convertView, parent))

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
                sized(super.getDropDownView(position, convertView, parent))
        }
        // selectRegion ignores an unknown defaultCountryCode, which leaves the spinner on its own
        // default selection.
        selectRegion(defaultCountryCode)
        picker.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // The number is read in the picked region: setting the text again re-runs every check of the field.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = field.setText(field.text)
            override fun onNothingSelected(parent: AdapterView<*>?) = updateReferences()
        }
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = updateReferences()
        })
        // Returning false leaves the field's default handling of the action in place.
        field.setOnEditorActionListener { _, _, _ ->
            delegate.textInputAction()
            false
        }
    }

    fun getView(): View = view

    fun getPhoneField(): EditText = field

    /** Shows the number in the national form of its own region, or as it is when it can't be read. */
    fun set(phone: String?) {
        val number = phone?.let { parse(it) }
        if (number != null) {
            // The region is switched before the text is set, so the watcher parses the national
            // form in that same region.
            selectRegion(phoneUtil.getRegionCodeForNumber(number))
            field.setText(phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL))
        } else {
            field.setText(phone ?: "")
        }
    }

    /** The number in E.164 form, or the text as typed when it can't be read as a number. */
    fun getPhoneNumber(number: Phonenumber.PhoneNumber? = parse(field.text.toString())): String =
        number?.let { phoneUtil.format(it, PhoneNumberUtil.PhoneNumberFormat.E164) } ?: field.text.toString()

    /**
     * False for blank or unreadable text and for numbers libphonenumber rejects. Passing an
     * already parsed number avoids parsing twice.
     */
    fun isValidContent(number: Phonenumber.PhoneNumber? = parse(field.text.toString())): Boolean =
        number?.let { phoneUtil.isValidNumber(it) } ?: false

    fun setFieldTextSize(size: Float) {
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    }

    /**
     * notifyDataSetChanged makes the spinner rebuild its rows, so the new size reaches both the
     * shown item and the drop-down.
     */
    fun setPickerTextSize(size: Float) {
        pickerTextSize = size
        (picker.adapter as ArrayAdapter<*>).notifyDataSetChanged()
    }

    fun setEdition(enabled: Boolean) {
        field.isEnabled = enabled
        picker.isEnabled = enabled
    }

    fun requestFocus() {
        field.requestFocus()
    }

    fun setPhoneNumberReference(reference: Ref.ObjectRef<String>) {
        // The stored value is loaded before the reference is attached, so the watcher run by set
        // does not write to it. The reference is then rewritten in normalized form.
        reference.element?.let { set(it) }
        phoneNumberReference = reference
        updateReferences()
    }

    fun setIsValidReference(reference: Ref.BooleanRef) {
        isValidReference = reference
        updateReferences()
    }

    private fun parse(text: String): Phonenumber.PhoneNumber? {
        if (text.isBlank()) return null
        return try {
            // The picked region is the default for numbers typed without a leading plus. An
            // invalid position gives null, and then only international numbers parse.
            phoneUtil.parse(text, regions.getOrNull(picker.selectedItemPosition))
        } catch (e: NumberParseException) {
            null
        }
    }

    private fun selectRegion(regionCode: String?) {
        val position = regions.indexOf(regionCode)
        if (position >= 0) picker.setSelection(position)
    }

    private fun updateReferences() {
        // Parsed once and passed to both getters, so the two references always describe the same
        // reading.
        val number = parse(field.text.toString())
        phoneNumberReference?.element = getPhoneNumber(number)
        isValidReference?.element = isValidContent(number)
    }

    private fun sized(itemView: View): View {
        pickerTextSize?.let { (itemView as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, it) }
        return itemView
    }
}
