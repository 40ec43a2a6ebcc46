/*
 * Runs the account deletion screen by inflating its layout, binding the views, building the
 * presenter and screen view through a component, and placing that view inside the container. The
 * presenter then drives the screen and calls back through setLoadingState, closeScreen and the
 * keyboard listener methods. The presenter is unbound in onDestroy, and the screen is registered
 * with the router again on every resume.
 */
package ru.zenrenix.taxophone.ui.account_delete

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import butterknife.BindView
import butterknife.ButterKnife
import ie.AccountDeleteComponent
import javax.inject.Inject
import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import ke.AccountDeleteModule
import screens.ScreenNames
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import yi.AccountDeletePresenter
import yi.AccountDeleteView

class AccountDeleteActivity : BaseActivity(), ActionCallback,
    AccountDeletePresenter.KeyboardListener {

    @BindView(R.id.container)
    lateinit var container: ViewGroup

    @BindView(R.id.top_bar_view)
    lateinit var topBarView: TopBarView

    @BindView(R.id.load_in_progress)
    lateinit var loadInProgress: ProgressBar

    @BindView(R.id.white_flap)
    lateinit var whiteFlap: View

    @Inject
    lateinit var presenter: AccountDeletePresenter

    @Inject
    lateinit var view: AccountDeleteView

    companion object {

        fun start(context: Context?) {
            // An Intent cannot be built without a context
            if (context == null) return
            val intent = Intent(context, AccountDeleteActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun closeScreen() {
        finish()
    }

    /**
     * Records this activity as the current screen under ACCOUNT_DELETE, with an empty Bundle.
     * Because onResume calls it, the registration happens again each time the screen returns to
     * the foreground.
     */
    private fun navigateToScreen() {
        presenter.getScreenRouter().apply {
            setCurrentScreen(this@AccountDeleteActivity, ScreenNames.ACCOUNT_DELETE,
                AccountDeleteActivity::class.java, Bundle())
        }
    }

    /**
     * The activity is passed to setupTopBar as the action, so the top bar's back action goes
     * through normal back handling.
     */
    override fun call() {
        onBackPressed()
    }

    fun injectDependencies() {
        AccountDeleteComponent.builder().accountDeleteModule(AccountDeleteModule(this)).build().inject(this)
    }

    /**
     * The two flags are independent. For example, isLoading=false with showFlap=true hides the
     * spinner but leaves the white overlay covering the screen.
     */
    override fun setLoadingState(isLoading: Boolean, showFlap: Boolean) {
        loadInProgress.visibility = if (isLoading) View.VISIBLE else View.GONE
        whiteFlap.visibility = if (showFlap) View.VISIBLE else View.GONE
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_account_delete)
        // Binding and injection must come first: addViewById reads container.id and the injected
        // view.
        ButterKnife.bind(this)
        injectDependencies()
        addViewById(container.id, view as View)

        // The listener and view are given to the presenter before initialize and start, so those
        // calls already have a bound view and a keyboard listener.
        presenter.apply {
            setListener(this@AccountDeleteActivity)
            bindView(view)
            setupTopBar(topBarView, this@AccountDeleteActivity)
            initialize()
            start()
        }

    }

    /**
     * The presenter drops its view before the activity's own teardown runs.
     */
    override fun onDestroy() {
        presenter.unbindView()
        super.onDestroy()
    }

    override fun onHideKeyboard(view: View) {
        hideKeyboard(view)
    }

    override fun onResume() {
        super.onResume()
        navigateToScreen()
    }

    /**
     * The keyboard is shown half a second later on the main thread, and each call creates a new
     * Handler for the post.
     */
    override fun onShowKeyboard(view: View) {
        val mHandler = Handler(Looper.getMainLooper())
        mHandler.postDelayed({ showKeyboard(view) }, 500L)
    }

    override fun onStop() {
        // Hides the keyboard for the injected view's edit field before the activity stops.
        onHideKeyboard(view.editView)
        super.onStop()
    }

}
