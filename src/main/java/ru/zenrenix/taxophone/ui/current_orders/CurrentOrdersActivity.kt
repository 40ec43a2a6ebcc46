/*
 * Hosts the current orders screen, where an injected view and presenter show the orders or the
 * bundles tab and the activity performs the navigation the presenter requests. start records the
 * launching screen and the tab; onCreate reads both back and starts loading. Back navigation uses
 * the recorded caller to return to crew selection or bundle status after checking saved state,
 * falling back to the main screen.
 */
package ru.zenrenix.taxophone.ui.current_orders

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.ConnectivityActivity
import butterknife.BindView
import butterknife.ButterKnife
import currentorders.CurrentOrdersPresenter
import currentorders.CurrentOrdersTab
import currentorders.CurrentOrdersView
import di.DaggerCurrentOrdersComponent
import modules.CurrentOrdersModule
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import screens.ScreenNames

class CurrentOrdersActivity : ConnectivityActivity(), ActionCallback, CurrentOrdersPresenter.Listener {

    lateinit var presenter: CurrentOrdersPresenter
    lateinit var view: CurrentOrdersView
    /**
     * Simple class name of the launching screen, read from the intent; null when no extras were
     * given.
     */
    private var callerClassName: String? = null

    @BindView(R.id.container)
    lateinit var container: ViewGroup

    @BindView(R.id.top_bar_view)
    lateinit var topBarView: TopBarView

    fun injectDependencies() {
        DaggerCurrentOrdersComponent.builder().currentOrdersModule(CurrentOrdersModule(this)).build().inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)

        ButterKnife.bind(this)
        // presenter and view are lateinit and first used below, so injection has to come before
        // them.
        injectDependencies()

        callerClassName = readCallerClassName()

        view.setTopBar(topBarView, this, presenter.getTitle())
        addViewById(container.id, view as View)

        // Listener, tab and view are handed to the presenter before data is loaded.
        presenter.attachListener(this)
        presenter.showTab(readDisplayType())
        presenter.attachView(view)
        presenter.release()
        presenter.loadData()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Registers this screen as current with the router each time it comes to the front.
        openSelf()
        // Paired with the unregister in onPause, so the receiver is active only while resumed.
        registerConnectivityReceiver()
    }

    override fun onPause() {
        unregisterConnectivityReceiver()
        super.onPause()
    }

    override fun openMainScreen() = MainActivity.start(this)

    override fun handleError(e: Throwable) = super.shouldPropagateError(e)

    override fun openBundlesStatus() = BundlesStatusActivity.start(this)

    /**
     * call goes through the same back handling as the system back button.
     */
    override fun call() = onBackPressed()

    override fun openFinishOrder() = FinishOrderActivity.launchFinishOrder(this)

    override fun openSelectCrew() = SelectCrewActivity.start(this, null)

    override fun onNetworkRestored() {
        // Rechecks availability before dismissing the dialog and restarting the presenter.
        if (isNetworkAvailable()) {
            dismissPaymentFailureDialog()
            presenter.onStart()
        }
    }

    override fun onNetworkLost() {
        if (!isNetworkAvailable()) {
            showPaymentFailureDialog()
        }
    }

    override fun hasData(): Boolean {
        // True only if the base check passes and getOrders(true) returns at least one order; a
        // null or empty list gives false.
        val activeOrders = presenter.getUserSession().getOrders(true)
        return super.hasData() && !activeOrders.isNullOrEmpty()
    }

    // Goes back to the screen that opened this one, falling back to the main screen
    override fun onBackPressed() {
        // Null or empty when the activity was not started through start. The main screen then
        // opens and this activity is not finished.
        if (!callerClassName.isNullOrEmpty()) {
            when (callerClassName) {
                "SelectCrewActivity" -> returnToSelectCrew()
                "JaldaToBundleStatusActivity" -> returnToBundlesStatus()
                else -> MainActivity.start(this)
            }
            finish()
        } else {
            MainActivity.start(this)
        }
    }

    override fun onFinish() = finish()

    private fun returnToSelectCrew() {
        val order = presenter.getOrderManager().getCurrentOrder()
        // No current order, no state, or state "finished" leaves nothing to pick a crew for, so
        // the main screen opens.
        if (order == null || order.state == null || order.state == "finished") {
            MainActivity.start(this)
        } else {
            // Otherwise clears the bundle-opened flag and marks crew selection as restored before
            // reopening crew selection.
            presenter.getUserSettings().setBundleOpened(false)
            presenter.getOrderManager().setCrewSelectionRestored(true)
            SelectCrewActivity.start(this, null)
        }
    }

    private fun returnToBundlesStatus() {
        // Reopens bundle status only if a bundle is saved, marking it opened; otherwise the main
        // screen opens.
        if (presenter.getUserSettings().getOrderBundle() != null) {
            presenter.getUserSettings().setBundleOpened(true)
            BundlesStatusActivity.start(this)
        } else MainActivity.start(this)
    }

    private fun readDisplayType(): CurrentOrdersTab {
        val intent = intent
        intent?.extras?.apply {
            // getInt gives 0 when the key is missing. The value is matched against tab ordinals,
            // and one matching neither, e.g. 7, falls back to ORDERS.
            val displayTypeValue = getInt(KEY_ARG_DISPLAY_TYPE)
            if (displayTypeValue == CurrentOrdersTab.ORDERS.ordinal) {
                return CurrentOrdersTab.ORDERS
            } else if (displayTypeValue == CurrentOrdersTab.BUNDLES.ordinal) {
                return CurrentOrdersTab.BUNDLES
            }
        }
        return CurrentOrdersTab.ORDERS
    }

    private fun readCallerClassName(): String? {
        val intent = intent
        intent?.extras?.apply {
            // Returns null when the extras lack the key.
            return getString(KEY_ARG_CLASS_NAME)
        }
        return null
    }

    private fun openSelf() {
        presenter.getRouter().setCurrentScreen(this, ScreenNames.CURRENT_ORDERS, CurrentOrdersActivity::class.java, Bundle())
    }

    companion object {
        private const val KEY_ARG_CLASS_NAME = "class_name"
        private const val KEY_ARG_DISPLAY_TYPE = "display_type"

        @JvmStatic
        fun start(context: Context?, displayType: CurrentOrdersTab) {
            // A null context starts nothing.
            if (context != null) {
                val intent = Intent(context, CurrentOrdersActivity::class.java)
                // This is the name onBackPressed matches, e.g. starting from SelectCrewActivity
                // stores "SelectCrewActivity".
                intent.putExtra(KEY_ARG_CLASS_NAME, context.javaClass.simpleName)
                intent.putExtra(KEY_ARG_DISPLAY_TYPE, displayType.ordinal)
                context.startActivity(intent)
            }
        }
    }
}
