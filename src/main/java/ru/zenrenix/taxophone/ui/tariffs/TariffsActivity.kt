/*
 * Hosts the tariffs screen. onCreate inflates the layout, binds views and builds the dependency
 * graph. It then places the injected view into the container, connects that view and this activity
 * to the presenter, and asks the presenter to load tariffs. The top bar's button ends in call(),
 * which acts like a system back press. Each resume reports this screen to the presenter's router,
 * and onDestroy detaches the view before the activity is torn down.
 */
package ru.zenrenix.taxophone.ui.tariffs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import butterknife.BindView
import butterknife.ButterKnife
import components.TariffsComponent
import javax.inject.Inject
import modules.TariffsModule
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import screens.ScreenNames
import tariffs.TariffsPresenter
import tariffs.TariffsViewContract

class TariffsActivity : BaseActivity(), ActionCallback, TariffsPresenter.Action {

  companion object {
    @JvmStatic
    fun start(context: Context?) {
      val intent = Intent(context, TariffsActivity::class.java)
      // With a null context the Intent is still built, but the safe call skips startActivity, so
      // nothing is launched.
      context?.startActivity(intent)
    }
  }

  @Inject
  lateinit var presenter: TariffsPresenter

  @Inject
  lateinit var view: TariffsViewContract

  @BindView(R.id.container)
  lateinit var container: ViewGroup

  @JvmField
  @BindView(R.id.root_layout)
  var rootView: ConstraintLayout? = null

  @BindView(R.id.top_bar_view)
  lateinit var topBarView: TopBarView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_tariffs)
    ButterKnife.bind(this)
    // This has to run before the next line, because view and presenter are lateinit and stay unset
    // until the component injects them.
    injectDependencies()
    view.setupTopBar(topBarView, this)
    val viewId = container.id
    // The cast throws ClassCastException if the injected contract implementation is not an Android
    // View.
    addViewById(viewId, view as View)
    presenter.attachView(view)
    presenter.setAction(this)
    presenter.initialize()
    presenter.loadTariffs()
  }

  override fun onResume() {
    super.onResume()
    // The router is told about this screen on every resume, so returning from another activity
    // marks tariffs as current again.
    routeToTariffs()
  }

  override fun onDestroy() {
    presenter.detachView()
    super.onDestroy()
  }

  override fun applyTopInset(topInset: Int) {
    showSnackbarById(rootView, topInset, false)
  }

  override fun call() {
    onBackPressed()
  }

  private fun routeToTariffs() =
      presenter.getRouter().setCurrentScreen(this, ScreenNames.TARIFFS, TariffsActivity::class.java, Bundle())

  fun injectDependencies() =
      TariffsComponent.builder().tariffsModule(TariffsModule(this)).build().inject(this)
}
