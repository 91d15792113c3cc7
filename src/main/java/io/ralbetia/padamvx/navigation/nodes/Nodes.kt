package io.ralbetia.padamvx.navigation.nodes

object Nodes {
    private const val APP = "io.ralbetia.padamvx"

    val payRidePage = Node("payRidePage", "$APP.payment.payride.PayRideActivity")
    val freeRidePage = Node("freeRidePage", "$APP.bookingvalidation.FreeRideActivity")
    val shopCreditsPage = Node("shopCreditsPage", "$APP.wallet.credits.buy.CreditsShopActivity")
    val shopCreditsPayPage = Node("shopCreditsPayPage", "$APP.wallet.credits.buy.CreditsShopPayActivity")
    val addCBPage = Node("addCBPage", "$APP.wallet.creditcard.add.CreditCardAddWalletActivity")
    val manageCBPage = Node("manageCBPage", "$APP.wallet.creditcard.manage.CreditCardManageWalletActivity")
    val currentrideFunnel = Node("currentrideFunnel", "$APP.rides.CurrentRideActivity")
    val menuRides = Node("menuRides", "$APP.rides.RidesListActivity")
    val editPhonePage = Node("editPhonePage", "$APP.userinfo.account.editphone.EditUserPhoneActivity")
    val validatePhonePage = Node("validatePhonePage", "$APP.phoneverification.ValidatePhoneActivity")
}
