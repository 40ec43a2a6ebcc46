/*
 * A screen for topping up the client's funds, reached from several order flows. The companion
 * launchers store the exit action, the exit target and the order mode in static fields and then
 * start the activity with an empty intent; onCreate passes the mode to the presenter. Setup binds
 * the views, injects the presenter and the contract view, inserts that view into the container,
 * and starts the presenter. The presenter reports back through the Callback methods: card gate,
 * authorization path, insufficient funds, content shown and finish. Back and finish both run the
 * stored action once and clear it; the payment manager's reload flag is checked on resume and on
 * destroy.
 */
package ru.zenrenix.taxophone.ui.funds_filling

import base.ActionCallback
import app.balance.detail.AccountDetailFragment
import clients.ClientInfoProvider
import ru.zenrenix.taxophone.ui.balance_detail.models.AccountModel
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.gms.wallet.PaymentData
import components.DaggerFundsFillingComponent
import ru.zenrenix.taxophone.view.activities.BasePaymentActivity
import funds.FundsFillingContract
import fundsfilling.FundsFillingPresenter
import javax.inject.Inject
import modules.FundsFillingModule
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import ru.zenrenix.taxophone.provider.payment_provider.models.CardBinding
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity
import ru.zenrenix.taxophone.view.activities.base.OrderActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import screens.ScreenNames
import helpers.UrlOpener

class FundsFillingActivity : BasePaymentActivity(), ActionCallback, FundsFillingPresenter.Callback {
    @BindView(R.id.container)
    lateinit var container: ViewGroup

    @BindView(R.id.shadow)
    lateinit var shadow: View

    @BindView(R.id.progress)
    lateinit var progress: ProgressBar

    @BindView(R.id.wait_msg)
    lateinit var waitMsg: TextView

    @JvmField
    @BindView(R.id.root_view)
    var rootView: ConstraintLayout? = null

    @BindView(R.id.top_bar_view)
    lateinit var topBarView: TopBarView

    @Inject
    lateinit var presenter: FundsFillingPresenter

    /**
     * The same injected object is also treated as a View in onCreate, so it must be a View
     * subclass or that cast throws.
     */
    @Inject
    lateinit var view: FundsFillingContract

    override fun showMessageRes(messageRes: Int) {
        showSnackbarById(rootView, messageRes, false)
    }

    override fun call() {
        // An action from ActionCallback takes the same exit path as a back press, including the
        // stored action and the main-screen return.
        onBackPressed()
    }

    override fun onCardGateReady(paymentGate: CardBinding?) {
        // The gate must be a CardForGate or null; any other CardBinding makes this cast throw.
        val cardForGate = paymentGate as CardForGate?
        if (cardForGate != null && cardForGate.needToOpenSBOL() && !cardForGate.getAuthorizationPath().isNullOrEmpty()) {
            UrlOpener.open(this, cardForGate.getAuthorizationPath()!!, presenter.logger())
        } else {
            // Opens the path externally only when the gate asks for it and the path is non-empty;
            // otherwise the in-app card screen is opened, with a path that may be null.
            AddCardActivity.start(this, cardForGate?.getAuthorizationPath())
        }
    }

    override fun onAuthorizationPathReceived(authorizationPath: String?) {
        if (!authorizationPath.isNullOrEmpty()) {
            AddCardActivity.start(this, authorizationPath)
        } else {
            AddCardActivity.start(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK results act: code 42 goes to payment-data handling and 421 reloads
            // the presenter; cancelled results and other codes are ignored.
            if (requestCode == 42) {
                handlePaymentIntent(intent)
            } else if (requestCode == 421) {
                presenter.reload()
            }
        }
    }

    // Reads the payment data returned by Google Pay
    private fun handlePaymentIntent(intent: Intent?) {
        // A null intent does nothing and reports no error.
        if (intent != null) {
            val paymentData = PaymentData.getFromIntent(intent)
            val json = getPaymentToken(paymentData)
            // A missing PaymentData, a null token or an empty token string all go to the error
            // path.
            if (paymentData == null || json == null || json.length <= 0) {
                presenter.onPaymentDataError()
            } else {
                // The card info is set before paying, so the presenter has it when it handles the
                // token payment.
                presenter.setCardInfo(getGpayCardInfo(paymentData))
                presenter.payWithToken(json)
            }
        }
    }

    override fun onBackPressed() {
        if (callback != null) {
            callback!!.run()
        }
        if (openMainOnExit) {
            MainActivity.start(this)
        }
        // The callback is static and shared by every instance, so clearing it keeps a later exit
        // from running the same action again.
        callback = null
        super.onBackPressed()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_funds_filling)
        // The binding must come before anything touches the lateinit views, and injection must
        // come before the presenter or contract view is used.
        ButterKnife.bind(this)
        initDependencies()
        view.setupTopBar(topBarView, this)
        view.setWaitViews(shadow, progress, waitMsg)
        addViewById(container.id, view as View)
        presenter.attachView(view)
        presenter.setOrderMode(orderMode)
        // The callback is registered before initialize and the loads, so anything the presenter
        // reports during them reaches this activity.
        presenter.setCallback(this)
        presenter.initialize()
        presenter.loadPaymentMethods()
        presenter.subscribe()
    }

    /** The client's personal account and its balance above the top-up, as the presenter loaded it. */
    private fun showAccount() {
        // Client info comes from the provider singleton; if there is none yet, the account
        // fragment is not shown.
        val client = ClientInfoProvider.getInstance().clientInfo ?: return
        val account = AccountModel(AccountModel.Type.PERSONAL, client.name, client.balance, true)
        replaceFragment(R.id.account_detail, AccountDetailFragment.newInstance(account), false)
    }

    override fun onDestroy() {
        // The view is detached first, so a reload triggered below cannot report to a destroyed
        // screen.
        presenter.detachView()
        super.onDestroy()
        if (presenter.paymentManager().isReloadRequired()) {
            presenter.reload()
            presenter.paymentManager().setReloadRequired(false)
        }
    }

    override fun onFinish() {
        if (callback != null) {
            callback!!.run()
        }
        if (openMainOnExit) {
            MainActivity.start(this)
        } else if (orderMode == FundsFillingPresenter.OrderMode.ORDER_EDIT) {
            SelectCrewActivity.open(this, null)
        }
        callback = null
        finish()
    }

    override fun onResume() {
        super.onResume()
        if (presenter.paymentManager().isReloadRequired()) {
            // The flag is cleared after reloading, so the same pending reload is not repeated on
            // the next resume.
            presenter.reload()
            presenter.paymentManager().setReloadRequired(false)
        }
        openNextScreen()
    }

    private fun openNextScreen() {
        presenter.screenTracker().open(this, ScreenNames.FUNDS_FILLING, FundsFillingActivity::class.java, Bundle())
    }

    override fun onFundsInsufficient() {
        // Without Google Pay enabled, an insufficient-funds report leaves the screen as it is.
        if (presenter.paymentManager().isGooglePayEnabled()) {
            requestGooglePayment()
        }
    }

    override fun onContentShown() {
        presenter.onContentShown()
        showAccount()
    }

    fun initDependencies() {
        DaggerFundsFillingComponent.builder().fundsFillingModule(FundsFillingModule(this)).build().inject(this)
    }

    companion object {
        /**
         * These are static, so the latest launcher call wins; if two launches happen before
         * onCreate, both get the last values.
         */
        private var callback: OrderActivity.Action? = null
        private var openMainOnExit = false
        private var orderMode: FundsFillingPresenter.OrderMode? = null

        @JvmStatic
        fun start(context: Context?, action: OrderActivity.Action?) = launchNewOrder(context, action)

        @JvmStatic
        fun launchNewOrder(context: Context?, action: OrderActivity.Action?) {
            openMainOnExit = false
            callback = action
            orderMode = FundsFillingPresenter.OrderMode.UNCREATED_ORDER
            val intent = Intent(context, FundsFillingActivity::class.java)
            // With a null context, the static state is still overwritten, but no screen starts.
            if (context != null) {
                context.startActivity(intent)
            }
        }

        @JvmStatic
        fun launchCreatedOrder(context: Context?, action: OrderActivity.Action?) {
            openMainOnExit = false
            callback = action
            orderMode = FundsFillingPresenter.OrderMode.CREATED_ORDER
            val intent = Intent(context, FundsFillingActivity::class.java)
            if (context != null) {
                context.startActivity(intent)
            }
        }

        @JvmStatic
        fun launchOrderEdit(context: Context?, action: OrderActivity.Action?) {
            openMainOnExit = false
            callback = action
            orderMode = FundsFillingPresenter.OrderMode.ORDER_EDIT
            val intent = Intent(context, FundsFillingActivity::class.java)
            if (context != null) {
                context.startActivity(intent)
            }
        }

        @JvmStatic
        fun launchWithMainReturn(context: Context?, action: OrderActivity.Action?) {
            // This is the only launcher that makes both back and finish open the main screen.
            openMainOnExit = true
            callback = action
            orderMode = FundsFillingPresenter.OrderMode.UNCREATED_ORDER
            val intent = Intent(context, FundsFillingActivity::class.java)
            if (context != null) {
                context.startActivity(intent)
            }
        }
    }
}
