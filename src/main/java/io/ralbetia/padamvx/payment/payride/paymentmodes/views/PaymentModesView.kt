package io.ralbetia.padamvx.payment.payride.paymentmodes.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.backend.PWallet
import io.ralbetia.padamvx.App
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.payment.payride.paymentmodes.PaymentMode
import io.ralbetia.padamvx.payment.payride.paymentmodes.PaymentModeAdapter
import io.ralbetia.padamvx.payment.payride.paymentmodes.PaymentModeSmallAdapter
import io.ralbetia.padamvx.payment.payride.paymentmodes.PaymentModeViewDelegate
import io.ralbetia.padamvx.payment.payride.paymentmodes.creditcard.views.CreditCardPaymentMode
import io.ralbetia.padamvx.payment.payride.paymentmodes.creditcard.views.CreditCardPaymentModeDelegate
import io.ralbetia.padamvx.payment.payride.paymentmodes.credits.CreditsPaymentMode
import io.ralbetia.padamvx.payment.payride.paymentmodes.external.ExternalPaymentMode
import io.ralbetia.padamvx.payment.payride.paymentmodes.onboard.views.OnBoardPaymentMode
import io.ralbetia.padamvx.wallet.credits.CreditsWalletDelegate
import io.ralbetia.utils.hasMultipleItems
import io.ralbetia.utils.hide
import io.ralbetia.utils.remove
import io.ralbetia.utils.show
import kotlinx.android.synthetic.main.view_payment_modes.view.*

/**
 * Shows the payment modes to choose from.
 * The modes: credit cards, external payment, credits and on board.
 */
class PaymentModesView(private val context: Context,
                       parent: ViewGroup,
                       private val wallet: PWallet?,
                       private val listener: PaymentModeViewDelegate,
                       private val creditCardListener: CreditCardPaymentModeDelegate? = null,
                       private val creditsListener: CreditsWalletDelegate? = null,
                       private val isCreditCardOnly: Boolean = false,
                       private var preSelectedPaymentModeName: String? = null)
    : PaymentModeViewDelegate {

    private val view: View = LayoutInflater.from(context).inflate(R.layout.view_payment_modes, parent, false)
    var selectedPaymentMode: PaymentMode? = null
    var isSmallView: Boolean = false
    lateinit var paymentModes: List<PaymentMode>

    // The parent is emptied so this view is its only child.
    init {
        parent.apply {
            removeAllViews()
            addView(view)
        }
        initView()
    }

    /**
     * Sets up the main payment mode view.
     */
    private fun initView() {
        // Order matters: the title reads paymentModes, which is only assigned by
        // initPaymentModesView.
        initPaymentModesView()
        initPaymentModeTitle()
    }

    /**
     * Shows the payment mode title.
     */
    private fun initPaymentModeTitle() {
        view.tv_choose_payment_mode.show()
        when {
            // Credit-card-only takes priority; with a single mode the title is removed.
            isCreditCardOnly -> view.tv_choose_payment_mode.text = context.getString(R.string.LABEL_CB)
            paymentModes.hasMultipleItems() -> view.tv_choose_payment_mode.text = context.getString(R.string.LABEL_CHOOSE_PAYMENT_MODE).toUpperCase()
            else -> view.tv_choose_payment_mode.remove()
        }
    }

    /**
     * Shows the selected payment mode.
     * @param mode: the chosen payment mode.
     */
    override fun onSelectedPaymentMode(mode: PaymentMode) {
        initSmallOrNormalPaymentModesView(mode)
        // With a single mode the list is removed again, after initSmallPaymentModesView has just
        // shown it.
        if (!paymentModes.hasMultipleItems()) hidePaymentModesRecyclerView()
        listener.onSelectedPaymentMode(mode)
    }

    /**
     * Sets up the payment mode view.
     * Choosing the already selected mode again in the small view goes back to the normal view.
     */
    private fun initSmallOrNormalPaymentModesView(mode: PaymentMode) {
        // Tapping the already selected mode in the small view clears the selection and rebuilds
        // the full list from current parameters.
        if (isSmallView && selectedPaymentMode?.name == mode.name) {
            selectedPaymentMode = null
            view.block_payment_mode_view.remove()
            initView()
        } else {
            selectedPaymentMode = mode
            // The chosen mode's setupView receives block_payment_mode_view as its parent.
            mode.setupView(view.block_payment_mode_view)
            setupPaymentModeView()
            initSmallPaymentModesView()
        }
    }

    /**
     * Sets up the normal view of the payment modes.
     */
    private fun initPaymentModesView() {
        // Reset here because this method also runs when leaving the small view.
        isSmallView = false
        paymentModes = getPaymentModeList()
        if (paymentModes.hasMultipleItems()) {
            with(view.recycler_payment_mode) {
                // The normal view lays modes out in 3 columns; the small view uses 6.
                layoutManager = GridLayoutManager(this@PaymentModesView.context, 3,
                        LinearLayoutManager.VERTICAL, false)
                adapter = PaymentModeAdapter(this@PaymentModesView.context, paymentModes, this@PaymentModesView)
            }
            // The pre-selection is applied once and then cleared, so later rebuilds do not
            // reselect it.
            preSelectedPaymentModeName?.let { setPreSelectedPaymentMode(it) }
        } else {
            view.recycler_payment_mode.hide()
            // A single mode is selected automatically; an empty list selects nothing.
            paymentModes.firstOrNull()?.let { onSelectedPaymentMode(it) }
        }
    }

    /**
     * Sets up the payment modes view once the user has chosen a specific payment mode.
     */
    private fun initSmallPaymentModesView() {
        isSmallView = true
        view.recycler_payment_mode.show()
        with(view.recycler_payment_mode) {
            layoutManager = GridLayoutManager(this@PaymentModesView.context, 6,
                    LinearLayoutManager.VERTICAL, false)
            adapter = PaymentModeSmallAdapter(this@PaymentModesView.context, selectedPaymentMode, paymentModes, this@PaymentModesView)
        }
    }

    /**
     * Applies the payment mode chosen earlier.
     */
    private fun setPreSelectedPaymentMode(paymentModeName: String) {
        // The first mode with a matching name is used; a mode no longer offered is not selected.
        paymentModes.firstOrNull { it.name == paymentModeName }?.let { onSelectedPaymentMode(it) }
        preSelectedPaymentModeName = null
    }

    /**
     * Shows the payment layout.
     */
    private fun setupPaymentModeView() {
        view.block_payment_mode_view.show()
    }

    /**
     * Builds the list of available payment modes.
     */
    private fun getPaymentModeList(): ArrayList<PaymentMode> {
        val paymentList = ArrayList<PaymentMode>()

        // Card, external and credits modes require a wallet; on-board payment does not.
        if (wallet != null) {
            // Both card-based modes share the territory credit card switch, and each is added only
            // if its provider exists.
            if (ParametersManager.currentTerritoryCreditCardParam.isEnable) {
                App.paymentProviderManager.inAppPaymentProvider?.let { inAppProvider ->
                    paymentList.add(CreditCardPaymentMode(context,
                            wallet,
                            inAppProvider,
                            creditCardListener))
                }

                App.paymentProviderManager.externalPaymentProvider?.let { externalProvider ->
                    paymentList.add(ExternalPaymentMode(context, externalProvider))
                }
            }

            // creditsListener must be non-null whenever credits are enabled outside card-only
            // mode, or !! throws.
            if (!isCreditCardOnly && ParametersManager.currentTerritoryCreditParam.isEnable) paymentList.add(CreditsPaymentMode(context, wallet, creditsListener!!))
        }

        if (!isCreditCardOnly && ParametersManager.currentTerritoryOnBoardParam.isEnable) {
            paymentList.add(OnBoardPaymentMode(context))
        }

        return paymentList
    }

    /**
     * Hides the recyclerView
     */
    private fun hidePaymentModesRecyclerView() {
        view.recycler_payment_mode.remove()
    }

}
