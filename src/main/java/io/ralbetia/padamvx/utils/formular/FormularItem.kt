package io.ralbetia.padamvx.utils.formular

import kotlin.jvm.internal.Ref

/** A form field; it starts from its references and writes edits back (text or number; checked or valid). */
class FormularItem(
    val type: FormularItemType,
    val inputType: Int? = null,
    val hint: String? = null,
    val stringValue: Ref.ObjectRef<String>? = null,
    val booleanValue: Ref.BooleanRef? = null,
    val errorText: String? = null
)
