/*
 * Hosts the agreement screen: it inflates its shell layout, gets the presenter and view from the
 * agreement component, puts the view into the fragment container and attaches it to the presenter
 * before starting it. The top bar's back button reaches the activity through ActionCallback, which
 * turns it into a normal back press.
 */
package ru.zenrenix.taxophone.ui.agreement

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import agreement.AgreementPresenter
import agreement.AgreementViewContract
import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import butterknife.BindView
import butterknife.ButterKnife
import components.AgreementComponent
import javax.inject.Inject
import modules.AgreementModule
import screens.ScreenNames
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class AgreementActivity : BaseActivity(), ActionCallback {

    @Inject
    lateinit var presenter: AgreementPresenter

    @Inject
    lateinit var view: AgreementViewContract

    @BindView(R.id.fragment_container)
    lateinit var container: ViewGroup

    @BindView(R.id.root_view)
    lateinit var rootViewGroup: ViewGroup

    @BindView(R.id.top_bar_view)
    lateinit var topBarView: TopBarView

    override fun call() {
        onBackPressed()
    }

    /**
     * Must run after ButterKnife.bind and before any use of presenter or view, since those
     * lateinit fields stay unset until inject fills them.
     */
    fun injectDependencies() {
        AgreementComponent.builder().agreementModule(AgreementModule(this)).build().inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        ButterKnife.bind(this)
        injectDependencies()

        view.setupTopBar(topBarView, this)
        addViewById(container.id, view as View)

        presenter.attachView(view)
        presenter.start()
    }

    override fun onDestroy() {
        presenter.release()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first, so returning to the screen reports AGREEMENT
        // to the router again with an empty bundle.
        openAgreementScreen()
    }

    private fun openAgreementScreen() =
        presenter.getRouter().openScreen(this, ScreenNames.AGREEMENT, AgreementActivity::class.java, Bundle())

    companion object {
        @JvmStatic
        fun start(context: Context?) {
            // A null context still builds the intent but starts nothing.
            val intent = Intent(context, AgreementActivity::class.java)
            context?.startActivity(intent)
        }
    }
}
