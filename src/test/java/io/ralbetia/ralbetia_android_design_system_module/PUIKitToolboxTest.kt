/*
 * Checks the PUIKitToolbox dialog, toast and colour helpers under Robolectric, against a real
 * AppCompat activity that is rebuilt before every test. Each test calls a toolbox method and reads
 * back the latest dialog or toast that the Robolectric shadows recorded. It then asserts on that
 * dialog's or toast's child views by layout id, so the assertions depend on the ids the toolbox
 * inflates. The colour helper is a pure function and is checked directly.
 */
package io.ralbetia.ralbetia_android_design_system_module

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import io.ralbetia.ralbetia_android_design_system_module.puiutils.PUIKitToolbox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PUIKitToolboxTest {

    private lateinit var activity: AppCompatActivity

    @Before
    fun setUp() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set on the not-yet-created activity before setup() runs onCreate. AppCompat
        // activities and their AlertDialogs throw at creation without a Theme.AppCompat theme.
        controller.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar)
        activity = controller.setup().get()
    }

    /**
     * The cast fails the test if the latest dialog is some other dialog type. If nothing was shown
     * at all, the null result makes the cast throw.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Every view the tests read, the buttons included (Button extends TextView), is fetched as a
     * TextView. The !! turns a missing id into an immediate exception instead of a misleading
     * assertion.
     */
    private fun AlertDialog.view(id: Int) = findViewById<TextView>(id)!!

    @Test
    fun customDialogWithoutPositiveTextShowsTitleAndANegativeButtonThatDismisses() {
        PUIKitToolbox.showRalbetiaCustomDialog(activity, title = "Title", negativeText = "Close")
        val dialog = latestDialog()

        assertEquals("Title", dialog.view(R.id.tv_custom_dialog_title).text.toString())
        // With no message argument the message view is hidden, not shown empty; likewise no
        // positive text hides the positive button.
        assertEquals(View.GONE, dialog.view(R.id.tv_custom_dialog_message).visibility)
        assertEquals(View.GONE, dialog.view(R.id.btn_positive).visibility)
        assertEquals("Close", dialog.view(R.id.btn_negative).text.toString())
        // No cancel callback was passed, so the negative click falls back to closing the dialog.
        dialog.view(R.id.btn_negative).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun customDialogHandsItselfToEachButtonCallback() {
        var validated: AlertDialog? = null
        var cancelled: AlertDialog? = null
        PUIKitToolbox.showRalbetiaCustomDialog(activity, message = "Message", positiveText = "OK", negativeText = "Cancel",
                validate = { validated = it }, cancel = { cancelled = it })
        val dialog = latestDialog()

        assertEquals(View.GONE, dialog.view(R.id.tv_custom_dialog_title).visibility)
        assertEquals("Message", dialog.view(R.id.tv_custom_dialog_message).text.toString())
        assertEquals(View.VISIBLE, dialog.view(R.id.btn_positive).visibility)
        dialog.view(R.id.btn_positive).performClick()
        assertSame(dialog, validated)
        dialog.view(R.id.btn_negative).performClick()
        assertSame(dialog, cancelled)
        // Once callbacks are given, each receives the dialog itself and neither click closes it,
        // so dismissing is left to the caller's callback.
        assertTrue(dialog.isShowing)
    }

    @Test
    fun positiveButtonWithoutCallbackDismisses() {
        PUIKitToolbox.showRalbetiaCustomDialog(activity, positiveText = "OK", negativeText = "Cancel")
        val dialog = latestDialog()
        dialog.view(R.id.btn_positive).performClick()
        // Contrast with the test above: without a validate callback, the positive click closes the
        // dialog by itself.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun tempDialogsShowTheirIconAndMessage() {
        PUIKitToolbox.showSuccessTempDialog(activity, "Paid")
        assertTempDialog("Paid", R.color.pui_color_success)
        PUIKitToolbox.showErrorTempDialog(activity, "Refused")
        assertTempDialog("Refused", R.color.pui_color_error)
    }

    private fun assertTempDialog(message: String, colorId: Int) {
        // Temporary dialogs are toasts with a custom view, so the view is read from the latest
        // toast; view!! fails if a plain text toast was shown instead.
        val view = ShadowToast.getLatestToast().view!!
        assertEquals(message, view.findViewById<TextView>(R.id.tv_message).text.toString())
        val icon = view.findViewById<ImageView>(R.id.imageView_icon).drawable as GradientDrawable
        // The icon must be a GradientDrawable whose colour state list defaults to the resolved
        // success or error colour resource.
        assertEquals(activity.getColor(colorId), icon.color!!.defaultColor)
    }

    @Test
    fun contrastedColorIsBlackOnLightColoursAndWhiteOnDarkOnes() {
        // Yellow and pure red must both give black while the dark blue rgb(20, 40, 90) gives
        // white, so pure red has to count as a light colour for the helper.
        assertEquals(Color.BLACK, PUIKitToolbox.determineContrastedColor(Color.YELLOW))
        assertEquals(Color.BLACK, PUIKitToolbox.determineContrastedColor(Color.RED))
        assertEquals(Color.WHITE, PUIKitToolbox.determineContrastedColor(Color.rgb(20, 40, 90)))
    }
}
