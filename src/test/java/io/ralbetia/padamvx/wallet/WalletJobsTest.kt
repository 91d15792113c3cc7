/*
 * Exercises the wallet screens under Robolectric against TestBackend, whose state starts with 3
 * credits and one saved card. The tab tests open MainActivity and wait for the wallet views; the
 * card tests drive the add and manage activities; the shop tests confirm a credits pack and then
 * drive the pay page or the web payment page by hand. Started activities are built from the shop's
 * recorded intents, and results are passed back through Robolectric's shadow, so every step runs
 * in a fixed order. Each check reads the backend's balance and cards after the await that ends its
 * flow.
 */
package io.ralbetia.padamvx.wallet

import android.content.ClipboardManager
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.core.Ralbetia
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.padamvx.MainActivity
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.map.assistancemap.HelpWebviewActivity
import io.ralbetia.padamvx.wallet.creditcard.add.CreditCardAddWalletActivity
import io.ralbetia.padamvx.wallet.creditcard.manage.CreditCardManageWalletActivity
import io.ralbetia.padamvx.wallet.credits.buy.CreditsShopActivity
import io.ralbetia.padamvx.wallet.credits.buy.CreditsShopPayActivity
import io.ralbetia.stubs.backend.BackendStub
import io.ralbetia.testing.TestBackend
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class WalletJobsTest {
    private lateinit var backend: BackendStub

    @Before
    fun setUp() {
        // Parameters are loaded here, unlike the ride payment tests, so every test starts with the
        // default payment features.
        backend = TestBackend.start()
        // Requires a logged-in user: the !! throws if there is none.
        Ralbetia.user!!.isPhoneValidated = true
    }

    @After
    fun tearDown() = TestBackend.stop()

    /**
     * Reads the backend's saved cards as a list, in the backend's order.
     */
    private fun backendCards() = backend.state.cards().getJSONArray("results").let { cards ->
        (0 until cards.length()).map { cards.getJSONObject(it) }
    }

    private fun balance() = backend.state.customer.getDouble("credit_balance")

    /**
     * Null when the latest dialog is not an AlertDialog or has no message view.
     */
    private fun latestMessage() =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Measures and lays out the list at a fixed size before reading a child, so rows exist even
     * though no window drew them.
     */
    private fun RecyclerView.row(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return getChildAt(position)
    }

    private fun openWalletTab(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.tab_wallet).performClick()
        // Both the pass and the balance views must be present, since the wallet parts can arrive
        // at different times.
        TestBackend.await { activity.findViewById<View?>(R.id.tv_pass_name) != null && activity.findViewById<View?>(R.id.tv_credit_balance) != null }
        return activity
    }

    @Test
    fun walletTabShowsBalanceCardsAndPass() {
        backend.state.customer.put("credit_balance", 1234.5)
        val activity = openWalletTab()
        // A balance of 1234.5 is shown capped as "99+ credits".
        assertEquals("99+ credits", activity.findViewById<TextView>(R.id.tv_credit_balance).text.toString())
        val cards = activity.findViewById<LinearLayout>(R.id.block_credit_cards)
        // One card, the one the backend starts with.
        assertEquals(1, cards.childCount)
        assertEquals("C MARTIN **** **** **** 4242", cards.getChildAt(0).findViewById<TextView>(R.id.tv_card_label).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.block_credit_card).visibility)
        assertEquals("Student pass", activity.findViewById<TextView>(R.id.tv_pass_name).text.toString())
        assertEquals("PASS-ST-0042", activity.findViewById<TextView>(R.id.tv_pass_identifier).text.toString())
    }

    @Test
    fun leavingTheWalletTabBeforeItsWalletArrivesIsSafe() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.tab_wallet).performClick()
        // Runs the pending fragment change so the wallet's loading dialog is shown before the tab
        // is left.
        activity.supportFragmentManager.executePendingTransactions()
        val walletLoading = ShadowDialog.getLatestDialog()
        activity.findViewById<View>(R.id.tab_search).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        // Waits for the wallet request to end after the tab change.
        TestBackend.await { !walletLoading.isShowing }
        // The wallet views were never added to the search tab.
        assertNull(activity.findViewById<View?>(R.id.block_credits))
    }

    @Test
    fun referralDialogCopiesTheCustomersCode() {
        val activity = openWalletTab()
        activity.findViewById<View>(R.id.btn_referral).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_referral_code).performClick()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // Clicking the code button copies it to the system clipboard.
        assertEquals("CAMILLE7", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun addingACardRefusesAnInvalidNumberAndSavesAValidOneAsDefault() {
        val activity = Robolectric.buildActivity(CreditCardAddWalletActivity::class.java).setup().get()
        val number = activity.findViewById<EditText>(R.id.edit_card_number)
        activity.findViewById<EditText>(R.id.edit_card_name).setText("C MARTIN")
        activity.findViewById<EditText>(R.id.edit_card_expiry).setText("12/40")
        activity.findViewById<EditText>(R.id.edit_card_security_code).setText("123")

        // Differs from the valid number only in its last digit, so it fails the checksum.
        number.setText("5555 5555 5555 4445")
        activity.findViewById<View>(R.id.btn_save).performClick()
        assertNotNull(number.error)
        number.setText("5555 5555 5555 4444")
        // A two-digit security code is refused even with a valid number.
        activity.findViewById<EditText>(R.id.edit_card_security_code).setText("12")
        activity.findViewById<View>(R.id.btn_save).performClick()
        assertNotNull(activity.findViewById<EditText>(R.id.edit_card_security_code).error)
        // Neither refusal saved a card.
        assertEquals(1, backendCards().size)

        activity.findViewById<EditText>(R.id.edit_card_security_code).setText("123")
        activity.findViewById<View>(R.id.btn_save).performClick()
        // The add screen finishes once the backend has saved the card.
        TestBackend.await { activity.isFinishing }
        val added = backendCards().last()
        assertEquals("**** **** **** 4444", added.getString("number"))
        // A newly added card becomes the default, and the check below confirms only one card holds
        // that flag.
        assertTrue(added.getBoolean("is_default"))
        assertEquals(1, backendCards().count { it.getBoolean("is_default") })
    }

    @Test
    fun managingCardsSetsTheDefaultAndDeletesAfterConfirmation() {
        // A second card is added to the backend before the screen loads, so the list shows two
        // rows.
        backend.state.addCard(JSONObject().put("number", "5555555555554444").put("expiration", "12/40")
            .put("security_code", "123").put("name", "WORK"))
        val activity = Robolectric.buildActivity(CreditCardManageWalletActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler_payment_cards)
        TestBackend.await { recycler.adapter?.itemCount == 2 }

        recycler.row(1).findViewById<View>(R.id.btn_set_default).performClick()
        // Row 1 is the added card; setting it as default clears the flag on the first card.
        TestBackend.await { backendCards()[1].getBoolean("is_default") }
        assertFalse(backendCards()[0].getBoolean("is_default"))

        // Waits until the list is redrawn with row 1 as default, which hides its set-default
        // button.
        TestBackend.await { recycler.row(1).findViewById<View>(R.id.btn_set_default).visibility == View.GONE }
        recycler.row(0).findViewById<View>(R.id.btn_delete).performClick()
        // Delete asks first: nothing is removed until the dialog is confirmed.
        assertEquals(2, backendCards().size)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_positive).performClick()
        TestBackend.await { backendCards().size == 1 }
        // The remaining card is the one added in this test.
        assertEquals("WORK", backendCards()[0].getString("name"))
    }

    /** Chooses the first credits pack in the shop and opens its pay page; returns the page's pay button. */
    private fun openFirstPackPayment(): View {
        val shop = Robolectric.buildActivity(CreditsShopActivity::class.java).setup().get()
        val packs = shop.findViewById<RecyclerView>(R.id.recycler_credits_pack)
        // The shop offers four packs.
        TestBackend.await { packs.adapter?.itemCount == 4 }
        packs.row(0).findViewById<View>(R.id.content).performClick()
        shop.findViewById<View>(R.id.btn_confirm).performClick()

        // The pay page is built from the intent the shop recorded when it started it.
        val pay = Robolectric.buildActivity(CreditsShopPayActivity::class.java, shadowOf(shop).nextStartedActivity).setup().get()
        val payButton = pay.findViewById<View>(R.id.btn_pay)
        // The button appears only after the pay page has loaded.
        TestBackend.await { payButton.visibility == View.VISIBLE }
        return payButton
    }

    @Test
    fun buyingCreditsIsDeclinedByDefaultAndRaisesTheBalanceOncePaid() {
        val payButton = openFirstPackPayment()
        val pay = payButton.context as CreditsShopPayActivity
        payButton.performClick()
        // The gateway declines by default, so the balance stays at 3 and the page stays open.
        TestBackend.await { latestMessage() == "Payment declined" }
        assertEquals(3.0, balance(), 0.0)
        assertFalse(pay.isFinishing)

        backend.gateway.payAccepted = true
        payButton.performClick()
        TestBackend.await { pay.isFinishing }
        // The first pack adds 10 credits: 3 becomes 13.
        assertEquals(13.0, balance(), 0.0)
    }

    @Test
    fun withCardPaymentsOffAPackHasNoPaymentModeAndItsPayButtonLeavesNoLoadingOpen() {
        // Card payments are switched off before the shop opens, so the pay page finds no payment
        // mode.
        ParametersManager.setParameters(backend.state.parameters().apply {
            getJSONObject("payment_features").getJSONObject("credit_card").put("enabled", false)
        })
        val payButton = openFirstPackPayment()
        payButton.performClick()
        // The click must not leave a loading dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(3.0, balance(), 0.0)
    }

    @Test
    fun buyingTheLastPackThroughPayzoneAsksForItsPriceAndBackingOutOfThePageCancels() {
        // Naming the external provider makes the shop pay through a web page started for a result.
        ParametersManager.setParameters(backend.state.parameters().apply {
            getJSONObject("payment_features").getJSONObject("credit_card").getJSONObject("provider_data").put("name", "PAYZONE")
        })
        val shop = Robolectric.buildActivity(CreditsShopActivity::class.java).setup().get()
        val packs = shop.findViewById<RecyclerView>(R.id.recycler_credits_pack)
        TestBackend.await { packs.adapter?.itemCount == 4 }
        // Chooses the last of the four packs.
        packs.row(3).findViewById<View>(R.id.content).performClick()
        /** Confirms the pack, then browse(page, its web view, its URL) plays the browser before the page closes. */
        fun pay(browse: (HelpWebviewActivity, WebView, String) -> Unit) {
            shop.findViewById<View>(R.id.btn_confirm).performClick()
            // peek leaves the started activity in the queue, so the next line can take it.
            TestBackend.await { shadowOf(shop).peekNextStartedActivityForResult() != null }
            val started = shadowOf(shop).nextStartedActivityForResult
            val page = Robolectric.buildActivity(HelpWebviewActivity::class.java, started.intent).setup().get()
            val webView = page.findViewById<WebView>(R.id.webview_viewer)
            browse(page, webView, shadowOf(webView).lastLoadedUrl)
            // Returns the web page's own result code to the shop, as Android would when it closes.
            shadowOf(shop).receiveResult(started.intent, shadowOf(page).resultCode, null)
        }
        // Backing out of the page cancels, and the shop reports the cancellation.
        pay { page, _, _ -> page.onBackPressed() }
        TestBackend.await { latestMessage() == shop.getString(R.string.FLOW_HELPER_ACTION_CANCELED) }
        assertEquals(3.0, balance(), 0.0)

        pay { _, webView, pageUrl ->
            val text = URL(pageUrl).readText()
            assertTrue(text.contains("Amount: 19.99<"))
            // The page gives the gateway's answer: declined until the test sets it to pay.
            val result = URL(URL(pageUrl), Regex("href=\"([^\"]+)\"").find(text)!!.groupValues[1])
            assertTrue(result.readText().contains("Payment declined"))
            backend.gateway.payAccepted = true
            // The same result URL answers again once the gateway accepts.
            assertTrue(result.readText().contains("Payment received"))
            // Reporting the result page as loaded is what lets the web page close with success.
            shadowOf(webView).webViewClient.onPageFinished(webView, result.toString())
        }
        TestBackend.await { shop.isFinishing }
        // The last pack adds 25 credits: 3 becomes 28.
        assertEquals(28.0, balance(), 0.0)
    }
}
