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

object Nodes {
    val payRidePage = Node("payRidePage", PayRideActivity::class.java)
    val freeRidePage = Node("freeRidePage", FreeRideActivity::class.java)
    val shopCreditsPage = Node("shopCreditsPage", CreditsShopActivity::class.java)
    val shopCreditsPayPage = Node("shopCreditsPayPage", CreditsShopPayActivity::class.java)
    val addCBPage = Node("addCBPage", CreditCardAddWalletActivity::class.java)
    val manageCBPage = Node("manageCBPage", CreditCardManageWalletActivity::class.java)
    val currentrideFunnel = Node("currentrideFunnel", CurrentRideActivity::class.java)
    val menuRides = Node("menuRides", RidesListActivity::class.java)
    val editPhonePage = Node("editPhonePage", EditUserPhoneActivity::class.java)
    val validatePhonePage = Node("validatePhonePage", ValidatePhoneActivity::class.java)
}
