/*
 * Builds the pass block into a container by filling a title, the pass name and the pass identifier
 * from the constructor arguments. No state is kept after init.
 */
package io.ralbetia.padamvx.wallet.pass

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.ralbetia.ralbetia_android_design_system_module.pui2.puitextview.PUITextviewCard
import io.ralbetia.ralbetia_android_design_system_module.pui2.puitextview.PUITextviewCardSecondary
import io.ralbetia.ralbetia_android_design_system_module.pui2.puitextview.PUITextviewTitle
import io.ralbetia.padamvx.R

/**
 * Pass block: the name and identifier of the customer's reduction. It becomes the only child of
 * viewParent.
 */
class PassWalletView(
    context: Context,
    viewParent: ViewGroup,
    passName: String,
    passIdentifier: String
) {
    /**
     * Inflated with attachToRoot false, so init can clear the container before adding it.
     */
    val view: View = LayoutInflater.from(context).inflate(R.layout.view_pass_wallet, viewParent, false)

    init {
        // Clearing first keeps a single pass block in the container across rebuilds.
        viewParent.removeAllViews()
        viewParent.addView(view)
        view.findViewById<PUITextviewTitle>(R.id.tv_pass_title).text = context.getString(R.string.LABEL_MY_PASS)
        view.findViewById<PUITextviewCard>(R.id.tv_pass_name).text = passName
        view.findViewById<PUITextviewCardSecondary>(R.id.tv_pass_identifier).text = passIdentifier
    }
}
