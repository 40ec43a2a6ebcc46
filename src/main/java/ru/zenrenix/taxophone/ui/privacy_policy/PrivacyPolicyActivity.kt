/*
 * Runs the privacy policy screen. It binds the layout, injects a PolicyView and a PolicyPresenter
 * through a component, and adds the view into the container. It then configures the presenter with
 * the mode read from the launch intent, this activity as callback, the view and the top bar, and
 * only after that calls prepare() and start(). Back navigation passes through the presenter's
 * canGoBack() gate. The presenter ends the flow through openMainAndFinish().
 */
package ru.zenrenix.taxophone.ui.privacy_policy

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import butterknife.BindView
import butterknife.ButterKnife

import di.PrivacyPolicyComponent

import javax.inject.Inject

import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.BaseActivity

import policy.PolicyMode
import policy.PolicyPresenter
import policy.PolicyView

import modules.PrivacyPolicyModule

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class PrivacyPolicyActivity : BaseActivity(), ActionCallback, PolicyPresenter.PresenterCallback {

    @BindView(R.id.container)
    lateinit var container: ViewGroup

    @BindView(R.id.top_bar_view)
    lateinit var topBarView: TopBarView

    @Inject
    lateinit var view: PolicyView

    @Inject
    lateinit var presenter: PolicyPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        ButterKnife.bind(this)

        // Injection must follow ButterKnife.bind and come before anything touches view or
        // presenter, because both are lateinit and throw if read before assignment.
        injectDependencies()

        // This needs the bound container and the injected view. The cast throws ClassCastException
        // if the injected PolicyView is not an Android View.
        addViewById(container.id, view as View)

        presenter.setMode(readPolicyMode())
        presenter.setCallback(this)
        presenter.bindView(view)
        presenter.setupTopBar(topBarView, this)
        presenter.prepare()

        presenter.start()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the presenter hears about each return to this screen, not
        // only the first display.
        presenter.onScreenShown(this, PrivacyPolicyActivity::class.java)
        updateScreen()
    }

    override fun onBackPressed() {
        // When canGoBack() is false the press is swallowed completely. The top bar's back click is
        // blocked too, because call() routes through here.
        if (presenter.canGoBack()) {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        presenter.destroy()
        super.onDestroy()
    }

    override fun openMainAndFinish() {
        MainActivity.start(this)
        finish()
    }

    override fun call() {
        onBackPressed()
    }

    fun injectDependencies() {
        PrivacyPolicyComponent.builder().privacyPolicyModule(PrivacyPolicyModule(this)).build().inject(this)
    }

    /**
     * Every path without a recognised mode falls back to CURRENT. A missing intent or missing
     * extras returns CURRENT. A missing key makes getInt return 0, which is MODE_CURRENT.
     * Start(activity, 1) yields UPDATED, while start(activity, 7) hits else and yields CURRENT.
     */
    private fun readPolicyMode(): PolicyMode {
        val extras = intent?.extras
        return if (extras != null) {
            when (extras.getInt(KEY_MODE)) {
                MODE_CURRENT -> PolicyMode.CURRENT
                MODE_UPDATED -> PolicyMode.UPDATED
                else -> PolicyMode.CURRENT
            }
        } else {
            PolicyMode.CURRENT
        }
    }

    companion object Launcher {
        private const val KEY_MODE = "mode"
        private const val MODE_CURRENT = 0
        private const val MODE_UPDATED = 1

        /**
         * JvmStatic lets Java callers write PrivacyPolicyActivity.start(...). The mode constants
         * are private, so outside callers must pass the raw 0 or 1.
         */
        @JvmStatic
        fun start(activity: Activity, mode: Int) {
            val intent = Intent(activity, PrivacyPolicyActivity::class.java)
            intent.putExtra(KEY_MODE, mode)
            activity.startActivity(intent)
        }
    }
}
