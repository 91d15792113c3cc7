/*
 * An error message with an optional code, null when none is given.
 */
package io.ralbetia.models.backend

class PRestError(var message: String = "", var code: Int? = null)
