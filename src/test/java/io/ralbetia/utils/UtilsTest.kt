/*
 * Unit checks, run under Robolectric for resources and dialogs, covering four areas: Toolbox price
 * formatting, the map and reduction-list extensions, string lookup by resource name, and the error
 * dialog. Each test stands alone, and the dialog test builds its own activity.
 */
package io.ralbetia.utils

import android.content.DialogInterface
import android.content.res.Resources
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import io.ralbetia.models.backend.PReductionInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    @Test
    fun pricesAreFormattedWithTheirCurrency() {
        // The expected strings use a dot as the decimal separator, so the default locale is pinned
        // to US before formatting.
        Locale.setDefault(Locale.US)
        // 12.5 gets two decimals, 10.0 drops its decimals, and 2.345 rounds to 2.35. Without a
        // currency there is no trailing space, and text that is not a number passes through
        // unchanged, followed by the currency.
        assertEquals("12.50 €", Toolbox.formatPrice("12.5", "€"))
        assertEquals("10 €", Toolbox.formatPrice("10.0", "€"))
        assertEquals("2.35 €", Toolbox.formatPrice("2.345", "€"))
        assertEquals("20", Toolbox.formatPrice("20.0"))
        assertEquals("n/a €", Toolbox.formatPrice("n/a", "€"))
    }

    @Test
    fun setupWithListsPairsByIndexAndMergeWithKeepsOneEntryPerReduction() {
        val map = hashMapOf("old" to 0)
        // The previous content ("old") is replaced, and keys pair with values by index; the extra
        // key "c", which has no value, is dropped.
        map.setupWithLists(listOf("a", "b", "c"), listOf(1, 2))
        assertEquals(mapOf("a" to 1, "b" to 2), map)

        val applied = arrayListOf(PReductionInfo().apply { reductionId = 1; passengersNumber = 0 })
        applied.mergeWith(listOf(
            PReductionInfo().apply { reductionId = 1; passengersNumber = 2 },
            PReductionInfo().apply { reductionId = 4; passengersNumber = 1 }
        ))
        // The entry for reduction 1 ends with 2 passengers instead of a duplicate being added, and
        // reduction 4 is appended after it.
        assertEquals(listOf(1 to 2, 4 to 1), applied.map { it.reductionId to it.passengersNumber })
    }

    @Test
    fun getStringByNameThrowsWhenMissing() {
        val context = RuntimeEnvironment.getApplication()
        // Looking a string up by its resource name must give the same text as the generated id for
        // that name.
        assertEquals(context.getString(io.ralbetia.padamvx.R.string.utils_loading), context.getString("utils_loading"))
        try {
            // An unknown name throws Resources.NotFoundException rather than returning null or an
            // empty string.
            context.getString("NO_SUCH_LABEL")
            throw AssertionError("expected Resources.NotFoundException")
        } catch (expected: Resources.NotFoundException) {
        }
    }

    @Test
    fun errorDialogShowsMessageAndButtonAndRunsOnConfirm() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var confirmed = false

        Toolbox.showErrorDialog(activity, "Card refused", positiveButtonText = "OK", onConfirm = { confirmed = true })
        assertDialog("Card refused", "OK", click = true)
        assertTrue(confirmed)
    }

    private fun assertDialog(message: String, button: String, click: Boolean = false) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The text is expected in android.R.id.message, the standard AlertDialog message view, so
        // it is set as the dialog's plain message and not through a custom layout.
        assertEquals(message, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        val positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(button, positive.text.toString())
        if (click) {
            positive.performClick()
            // AlertDialog posts its dismissal after a button click, so the looper is idled before
            // isShowing is checked.
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(dialog.isShowing)
        }
    }
}
