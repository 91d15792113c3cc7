/*
 * Builds the view for one form row inside a RecyclerView. bindItemView clears the row's
 * ConstraintLayout container and fills it with a single child chosen by the item's
 * FormularItemType. Before that child is created, the container's top margin is set to zero at
 * position 0 and to a type-specific dp value otherwise. Text inputs pick a password or plain
 * PUITextInputForm from the item's inputType, and each created view receives the FormularDelegate
 * or one of its methods. The caller flags the last editable field so its keyboard offers a Done
 * action.
 */
package io.ralbetia.padamvx.utils.formular

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.ralbetia_android_design_system_module.puiview.PUIPasswordForm
import io.ralbetia.ralbetia_android_design_system_module.puiview.PUITextInputForm
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.utils.phone.PhoneNumberFormView
import io.ralbetia.padamvx.utils.views.CheckboxView
import io.ralbetia.utils.Toolbox

class FormularItemVH(itemView: View, private var delegate: FormularDelegate) : RecyclerView.ViewHolder(itemView) {

    /**
     * The row is rebuilt from scratch on every bind: the container is emptied first, so it ends up
     * holding only the one view created for the current item.
     */
    fun bindItemView(item: FormularItem, position: Int, isLastEditText: Boolean) {
        val isFirstItem = (position == 0)
        itemView.findViewById<ConstraintLayout>(R.id.formular_item_vh).removeAllViews()
        itemView.findViewById<ConstraintLayout>(R.id.formular_item_vh).addView(
            createFormularUI(
                item,
                itemView.context,
                itemView.findViewById(R.id.formular_item_vh),
                isFirstItem,
                isLastEditText
            )
        )
    }

    private fun createFormularUI(
        item: FormularItem,
        context: Context,
        parent: ConstraintLayout,
        isFirstItem: Boolean,
        isLastEditText: Boolean
    ): View {
        // Used as an expression with no else branch, so every FormularItemType must have a branch
        // here.
        return when (item.type) {
            FormularItemType.TEXTINPUT -> {
                // Text inputs get 30 dp of top spacing, while checkboxes and phone fields get 20
                // dp. For example, a text input at position 3 gets Toolbox.DPtoPX of 30 as its top
                // margin, and at position 0 it gets none.
                setItemTopMargin(30, isFirstItem, context, parent)
                createFormTextInput(context, item, isLastEditText)
            }

            FormularItemType.CHECKBOX -> {
                setItemTopMargin(20, isFirstItem, context, parent)
                createFormCheckBox(context, item, parent)

            }

            FormularItemType.PHONE_NUMBER -> {
                setItemTopMargin(20, isFirstItem, context, parent)
                parent.removeAllViews()
                createFormPhoneNumber(context, item, parent, isLastEditText)
            }
        }
    }

    private fun createFormTextInput(context: Context, item: FormularItem, isLastEditText: Boolean): View {

        // TEXTINPUT items must carry both inputType and stringValue, because a null in either
        // throws a NullPointerException here.
        val textInputForm = initFormInput(item.inputType!!, context)
        textInputForm.setHint(item.hint)
        textInputForm.setReference(item.stringValue!!)
        // An error text, when present, is shown as soon as the row is bound; a null errorText
        // leaves the field without one.
        item.errorText?.let { textInputForm.showErrorContent(it) }
        setEditTextActionDone(textInputForm.getInputField(), isLastEditText)
        return textInputForm.getView()
    }

    private fun createFormCheckBox(context: Context, item: FormularItem, parent: ViewGroup): View {
        return CheckboxView(context, parent, item, delegate).getView()
    }

    private fun createFormPhoneNumber(
        context: Context,
        item: FormularItem,
        parent: ConstraintLayout,
        isLastEditText: Boolean
    ): View {

        // The form is always built with the fixed "FR" argument. PHONE_NUMBER items must carry
        // both stringValue and booleanValue, or the !! checks below throw.
        val phoneForm = PhoneNumberFormView(context, parent, "FR", delegate)
        phoneForm.setPhoneNumberReference(item.stringValue!!)
        phoneForm.setIsValidReference(item.booleanValue!!)
        setEditTextActionDone(phoneForm.getPhoneField(), isLastEditText)
        return phoneForm.getView()
    }

    /**
     * Only an inputType exactly equal to TYPE_TEXT_VARIATION_PASSWORD (128) selects the password
     * form. A combined value such as TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_PASSWORD (129)
     * compares unequal and falls through to the plain text form.
     */
    private fun initFormInput(inputType: Int, context: Context): PUITextInputForm {
        return when (inputType) {
            InputType.TYPE_TEXT_VARIATION_PASSWORD -> {
                // Delegate methods are passed as callbacks, so actions in the field reach the
                // delegate held by this holder.
                initPasswordForm(context, delegate::passwordAction)
            }

            else -> initTextInputForm(context, delegate::textInputAction)
        }
    }

    private fun initPasswordForm(context: Context, action: () -> Unit): PUITextInputForm {
        return PUIPasswordForm(context, action = action)
    }

    private fun initTextInputForm(context: Context, action: () -> Unit): PUITextInputForm {
        return PUITextInputForm(context, action = action)
    }

    /**
     * Fields that are not last keep the imeOptions their form view was created with.
     */
    private fun setEditTextActionDone(editText: EditText, isLastEditText: Boolean) {
        if (isLastEditText)
            editText.imeOptions = EditorInfo.IME_ACTION_DONE
    }

    /**
     * Only RecyclerView.LayoutParams or LinearLayout.LayoutParams are handled, and they are
     * changed in place; any other params type leaves the margins as they were. Left, right and
     * bottom margins are always set to 0.
     */
    private fun setItemTopMargin(margin: Int, isFirstItem: Boolean, context: Context, parent: ConstraintLayout) {
        val recyclerLayoutParams = parent.layoutParams
        if (recyclerLayoutParams is RecyclerView.LayoutParams) {
            // if not first item -> put top margin, else none
            recyclerLayoutParams.setMargins(
                0,
                if (isFirstItem) 0 else Toolbox.DPtoPX(context.resources, margin).toInt(),
                0,
                0
            )
        }

        val linearLayoutParams = parent.layoutParams
        if (linearLayoutParams is LinearLayout.LayoutParams) {
            // if not first item -> put top margin, else none
            linearLayoutParams.setMargins(
                0,
                if (isFirstItem) 0 else Toolbox.DPtoPX(context.resources, margin).toInt(),
                0,
                0
            )
        }
    }

}
