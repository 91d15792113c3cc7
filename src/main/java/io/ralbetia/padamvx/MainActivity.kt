/*
 * Shows one fragment per tab in the main container, each tab view paired with a fragment class
 * name that also serves as the fragment's tag. Tapping a tab calls showTab. The options menu
 * offers the phone number page only with a signed-in user, and the user callback in App
 * invalidates the menu, so the entry appears once the user has loaded.
 */
package io.ralbetia.padamvx

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import io.ralbetia.core.Ralbetia
import io.ralbetia.padamvx.bookingsearch.mapsearch.MapSearchFragment
import io.ralbetia.padamvx.navigation.navigateTo
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.padamvx.navigation.nodes.Nodes
import io.ralbetia.padamvx.wallet.WalletFragment

/** The main page: a tab bar over the search and the wallet, search first. */
class MainActivity : ActivityNode() {

    override val name = "Activity_MAIN"

    /**
     * The first pair is the tab opened on a fresh start.
     */
    private val tabs = listOf(
        R.id.tab_search to MapSearchFragment::class.java.name,
        R.id.tab_wallet to WalletFragment::class.java.name
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tabs.forEach { (tabId, _) ->
            findViewById<TextView>(tabId).setOnClickListener { showTab(tabId) }
        }
        // A restored activity keeps its tab's fragment; a new one opens the first tab.
        showTab(tabs.firstOrNull { supportFragmentManager.findFragmentByTag(it.second) != null }?.first ?: tabs.first().first)
    }

    internal fun showTab(tabId: Int) {
        // An id not in tabs makes first throw NoSuchElementException.
        val fragmentClass = tabs.first { it.first == tabId }.second
        // The tag check keeps a tab's fragment when that tab is tapped again. replace removes the
        // other tab's fragment, so going back to it builds a new one.
        if (supportFragmentManager.findFragmentByTag(fragmentClass) == null) {
            val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, fragmentClass)
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_container, fragment, fragmentClass)
                .commit()
        }
        // Only the tapped tab view is marked selected; the others are cleared.
        tabs.forEach { (id, _) -> findViewById<TextView>(id).isSelected = id == tabId }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The phone number belongs to the signed-in user: no user, no entry.
        menu.findItem(R.id.action_phone_number).isVisible = Ralbetia.user != null
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_phone_number) {
            // Without a user the tap is still consumed and does nothing.
            val user = Ralbetia.user ?: return true
            // A user with no phone number opens the page with an empty string.
            navigateTo(Nodes.editPhonePage, hashMapOf(EXTRA_PHONE_NUMBER to (user.phoneNumber ?: "")))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val EXTRA_PHONE_NUMBER = "extra-phone-number"
    }
}
