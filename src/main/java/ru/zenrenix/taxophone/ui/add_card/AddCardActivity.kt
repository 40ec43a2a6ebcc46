/*
 * Runs the add-card screen, which callers open for a result with request code 421 and an optional
 * auth path extra. onCreate blocks screenshots, builds the presenter and view through a component,
 * and gives the presenter the auth path before starting it. Back presses either return RESULT_OK
 * once a card is added or defer to the presenter. The presenter's auth flow is paused and resumed
 * with the activity's onPause and onResume.
 */
package ru.zenrenix.taxophone.ui.add_card

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import butterknife.BindView
import butterknife.ButterKnife
import dialogs.ConfirmDialog
import ie.AddCardComponent
import javax.inject.Inject
import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import ke.AddCardModule
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import zi.AddCardPresenter
import zi.AddCardScreenView

class AddCardActivity : BaseActivity(), ActionCallback, AddCardPresenter.Listener {

    @BindView(R.id.container)
    lateinit var container: ViewGroup

    @BindView(R.id.top_bar_view)
    lateinit var topBarView: TopBarView

    @Inject
    lateinit var presenter: AddCardPresenter

    @Inject
    lateinit var view: AddCardScreenView

    companion object {
        private const val AUTH_PATH_KEY = "auth_path"

        /**
         * A null authPath is still put as an extra, so getAuthPath returns null. Callers check
         * request code 421 in their onActivityResult.
         */
        @JvmStatic
        fun start(activity: Activity, authPath: String? = null) {
            val intent = Intent(activity, AddCardActivity::class.java).apply {
                putExtra(AUTH_PATH_KEY, authPath)
            }
            activity.startActivityForResult(intent, 421)
        }
    }

    /**
     * Returns null when the activity was started with no extras at all.
     */
    private fun getAuthPath() = intent.extras?.getString(AUTH_PATH_KEY)

    /**
     * Using FLAG_SECURE as both the value and the mask blocks screenshots and screen recording of
     * this window. It runs before setContentView.
     */
    private fun disableScreenshots() {
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    }

    override fun showAuthDialog() {
        // The dialog cannot be dismissed by back press or an outside touch, so only the
        // presenter's listener decides what happens next.
        ConfirmDialog().apply {
            setCancelable(false)
            setListener(presenter.getAuthDialogListener())
            show(supportFragmentManager, "CARD_AUTH_DIALOG_TAG")
        }
    }

    override fun call() {
        onBackPressed()
    }

    override fun finishWithResult() {
        // The result carries only RESULT_OK and an empty Intent, with no card data.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    fun initDependencies() {
        AddCardComponent.builder().addCardModule(AddCardModule(this)).build().inject(this)
    }

    /**
     * There are three outcomes: if a card was added, finish with a result; if the presenter allows
     * it, notify onGoBack and then go back; otherwise ignore the press.
     */
    override fun onBackPressed() {
        if (presenter.isCardAdded()) {
            finishWithResult()
        } else {
            if (presenter.canGoBack()) {
                presenter.onGoBack()
                super.onBackPressed()
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        disableScreenshots()

        setContentView(R.layout.activity_tariffs)
        ButterKnife.bind(this)
        initDependencies()
        addViewById(container.id, view as View)

        // The auth path is set before start and initialize. Unlike the account deletion screen,
        // start runs before initialize here.
        presenter.apply {
            setAuthPath(getAuthPath())
            bindView(view)
            setListener(this@AddCardActivity)
            setupTopBar(topBarView, this@AddCardActivity)
            start()
            initialize()
        }
    }

    override fun onDestroy() {
        presenter.unbindView()
        super.onDestroy()
    }

    /**
     * Because this goes through onBackPressed, finishing after a card is added still returns
     * RESULT_OK.
     */
    override fun onFinish() {
        onBackPressed()
    }

    private fun pauseAuthFlow() = presenter.pauseAuthFlow()

    private fun resumeAuthFlow() = presenter.resumeAuthFlow()

    override fun onPause() {
        // The auth flow pauses before the activity pauses, and it resumes only after the presenter
        // has been told the screen is back.
        pauseAuthFlow()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter.onScreenResumed(this, AddCardActivity::class.java)
        resumeAuthFlow()
    }


}
