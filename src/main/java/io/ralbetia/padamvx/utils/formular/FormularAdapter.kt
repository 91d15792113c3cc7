/*
 * Adapts a list of form items to a RecyclerView. Every row comes from one layout, and each holder
 * gets the shared delegate.
 */
package io.ralbetia.padamvx.utils.formular

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.padamvx.R

/** A form's items, one FormularItemVH each; the last text or phone field gets the Done action. */
class FormularAdapter(private val items: List<FormularItem>, private val delegate: FormularDelegate) :
    RecyclerView.Adapter<FormularItemVH>() {

    /**
     * Recomputed on every bind. It is -1 when every item is a checkbox; then no position matches
     * and no row gets the last-field flag.
     */
    private val lastEditTextPosition: Int
        get() = items.indexOfLast { it.type != FormularItemType.CHECKBOX }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FormularItemVH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.formular_item_vh, parent, false)
        return FormularItemVH(view, delegate)
    }

    override fun onBindViewHolder(holder: FormularItemVH, position: Int) {
        holder.bindItemView(items[position], position, position == lastEditTextPosition)
    }

    override fun getItemCount(): Int = items.size
}
