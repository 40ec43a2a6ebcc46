/*
 * Runs the family screen. On create it inflates the layout, binds views and injects a presenter
 * and a contract view through a component built with FamilyModule. It then places that view in the
 * container and hands it to the presenter before initialize and loadData. The presenter calls back
 * through the Listener methods to open card adding or handle a card gate result, and activity
 * results with request code 421 lead to a reload or a cancel notice. A static callback stored by
 * start runs when back is not consumed by the presenter, and on each resume the screen
 * re-registers as a back target and reloads if the payment manager asks for it.
 */
package ru.zenrenix.taxophone.ui.family

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import butterknife.BindView
import butterknife.ButterKnife
import ie.Injector
import javax.inject.Inject
import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import ke.FamilyModule
import screens.ScreenNames
import contract.FamilyContract
import pj.FamilyPresenter
import helpers.UrlOpener
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import ru.zenrenix.taxophone.provider.payment_provider.models.CardBinding
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity
import ru.zenrenix.taxophone.view.activities.base.OrderActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class FamilyActivity : BaseActivity(), ActionCallback, FamilyPresenter.Listener {

    companion object {
        // Invoked once when the screen is closed
        private var resultCallback: OrderActivity.Action? = null

        @JvmStatic
        fun start(context: Context?, callback: OrderActivity.Action?) {
            // Overwrites any callback stored by an earlier start that has not run yet.
            resultCallback = callback

            val intent = Intent(context, FamilyActivity::class.java)
            // With a null context nothing is launched, but the callback is still stored.
            context?.startActivity(intent)
        }
    }

    @BindView(R.id.containerLy) lateinit var container: ViewGroup
    @BindView(R.id.topBarView) lateinit var topBarView: TopBarView

    @Inject lateinit var presenter: FamilyPresenter
    @Inject lateinit var view: FamilyContract

    open fun injectDependencies() {
        Injector.getApplicationComponent()
                .plus(FamilyModule(this))
                .build()
                .inject(this)
    }

    private fun openFamilyScreen() {
        presenter.getScreenTracker().addBackTarget(this, ScreenNames.FAMILY, FamilyActivity::class.java, Bundle())
    }

    override fun openAddCard(familyPayToken: String?) {
        // A null or empty token opens the add-card screen without one.
        if (!familyPayToken.isNullOrEmpty())
            AddCardActivity.start(this, familyPayToken)
        else
            AddCardActivity.start(this)
    }

    override fun onCardGateResult(cardGateResponse: CardBinding?) {
        val data = cardGateResponse as? CardForGate
        // The URL is opened only when needToOpenSBOL is true and the path is non-empty; a null
        // response, one that is not a CardForGate, or an empty path goes to the add-card screen,
        // possibly with a null path.
        if (data?.needToOpenSBOL() == true && data.authorizationPath?.isNotEmpty() == true)
            UrlOpener.open(this, data.authorizationPath!!, presenter.getLogger())
        else
            AddCardActivity.start(this, data?.authorizationPath)
    }

    override fun call() {
        onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only code 421 is handled here; any result other than RESULT_OK, including a cancel, goes
        // to onAddCardCanceled.
        if (requestCode == 421) {
            if (resultCode == RESULT_OK) {
                presenter.reloadData()
            } else {
                presenter.onAddCardCanceled()
            }
        }
    }

    override fun onBackPressed() {
        // The presenter gets the back press first; the screen closes only when it returns false.
        if (presenter.handleBackPressed().not()) {
            resultCallback?.run()
            // Cleared after running so the callback fires at most once per start.
            resultCallback = null
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_family)
        ButterKnife.bind(this)

        // Must run before view or presenter is touched below, since both are lateinit and set by
        // injection.
        injectDependencies()

        view.setupTopBar(topBarView, this)

        // The contract view must also be an Android View, or this cast throws.
        addViewById(container.id, view as View)

        // Attach and listener come before initialize and loadData so their results can reach the
        // view and the listener.
        presenter.attachView(view)
        presenter.setListener(this)
        presenter.initialize()
        presenter.loadData()
    }

    override fun onDestroy() {
        // Detached before super so the presenter stops using the view before the activity is torn
        // down.
        presenter.detachView()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        openFamilyScreen()
        if (presenter.getPaymentManager().isReloadRequired()) {
            presenter.reloadData()
            // The flag is reset after reloading so later resumes do not reload again.
            presenter.getPaymentManager().setReloadRequired(false)
        }
    }
}
