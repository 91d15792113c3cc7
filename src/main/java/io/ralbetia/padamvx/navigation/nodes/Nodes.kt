/*
 * Holds one Node per destination, each naming the activity to start; callers pass these to
 * navigateTo and its variants instead of building intents. ActivityNode uses validatePhonePage to
 * send users whose phone number is not validated.
 */
package io.ralbetia.padamvx.navigation.nodes

import io.ralbetia.padamvx.bookingvalidation.FreeRideActivity
import io.ralbetia.padamvx.payment.payride.PayRideActivity
import io.ralbetia.padamvx.phoneverification.ValidatePhoneActivity
import io.ralbetia.padamvx.rides.CurrentRideActivity
import io.ralbetia.padamvx.rides.RidesListActivity
import io.ralbetia.padamvx.userinfo.account.editphone.EditUserPhoneActivity
import io.ralbetia.padamvx.wallet.creditcard.add.CreditCardAddWalletActivity
import io.ralbetia.padamvx.wallet.creditcard.manage.CreditCardManageWalletActivity
import io.ralbetia.padamvx.wallet.credits.buy.CreditsShopActivity
import io.ralbetia.padamvx.wallet.credits.buy.CreditsShopPayActivity

/**
 * Each Node is created once, when the object is first used, and the same instance is shared by
 * every caller.
 */
object Nodes {
    val payRidePage = Node(PayRideActivity::class.java)
    val freeRidePage = Node(FreeRideActivity::class.java)
    val shopCreditsPage = Node(CreditsShopActivity::class.java)
    val shopCreditsPayPage = Node(CreditsShopPayActivity::class.java)
    val addCBPage = Node(CreditCardAddWalletActivity::class.java)
    val manageCBPage = Node(CreditCardManageWalletActivity::class.java)
    val currentrideFunnel = Node(CurrentRideActivity::class.java)
    val menuRides = Node(RidesListActivity::class.java)
    val editPhonePage = Node(EditUserPhoneActivity::class.java)
    val validatePhonePage = Node(ValidatePhoneActivity::class.java)
}
