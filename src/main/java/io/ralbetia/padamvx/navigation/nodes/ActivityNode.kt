/*
 * Base activity that reads the data passed by navigateTo, can hide its action bar, and maps the up
 * arrow to back. It also tracks which screen is in front. On every resume it stores itself in
 * resumed and runs checkPhoneValidation again, so coming back to a screen re-checks the user.
 * onPause clears resumed only if it still points to this screen.
 */
package io.ralbetia.padamvx.navigation.nodes

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import io.ralbetia.core.Ralbetia
import io.ralbetia.padamvx.navigation.EXTRA_HASHMAP
import io.ralbetia.padamvx.navigation.navigateTo

/**
 * The base of every screen. hideActionBar: for a screen that only shows dialogs. checkPhoneValidation:
 * a signed-in user whose phone number is not validated is sent to validate it when the screen comes up.
 */
abstract class ActivityNode(
    private val hideActionBar: Boolean = false,
    private val checkPhoneValidation: Boolean = true
) : AppCompatActivity() {

    abstract val name: String

    @Suppress("UNCHECKED_CAST")
    val data: HashMap<String, Any?>?
        get() = intent.getSerializableExtra(EXTRA_HASHMAP) as? HashMap<String, Any?>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (hideActionBar) {
            supportActionBar?.hide()
        }
    }

    /** The action bar's up arrow goes back. */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        resumed = this
        checkPhoneValidation()
    }

    override fun onPause() {
        // The identity check keeps a pause from clearing another screen that is already recorded
        // there.
        if (resumed === this) {
            resumed = null
        }
        super.onPause()
    }

    internal fun checkPhoneValidation() {
        // With no signed-in user, nothing is checked.
        val user = Ralbetia.user ?: return
        if (checkPhoneValidation && !user.isPhoneValidated) {
            navigateTo(Nodes.validatePhonePage)
        }
    }

    companion object {
        /** The screen in front, so a user loaded later can still be checked against it. */
        internal var resumed: ActivityNode? = null
    }
}
