/*
 * Hosts the user-info screen and a drop-down top menu with logout and, when app settings allow it,
 * profile deletion. onCreate binds views, injects dependencies and prepares the menu. It then
 * inserts the injected view into the container, registers itself with the presenter as the menu
 * host, attaches the view, configures the top bar and loads user data. showMenu and hideMenu
 * animate the menu together with a backdrop, and inProgress tracks whether the menu is open, so
 * back closes the menu before it leaves the screen. Resume reports the screen to the router, and
 * destroy detaches the view.
 */
package ru.zenrenix.taxophone.ui.user_info

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import butterknife.BindView
import butterknife.ButterKnife
import components.UserInfoComponent
import javax.inject.Inject
import modules.UserInfoModule
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.AnimationTypes
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import screens.ScreenNames
import userinfo.UserInfoPresenter
import userinfo.UserInfoViewContract

class UserInfoActivity : BaseActivity(), ActionCallback, UserInfoPresenter.Menu {

  companion object {
    @JvmStatic
    fun start(context: Context?) {
      val intent = Intent(context, UserInfoActivity::class.java)
      context?.startActivity(intent)
    }
  }

  @Inject
  lateinit var presenter: UserInfoPresenter

  @Inject
  lateinit var view: UserInfoViewContract

  @BindView(R.id.container)
  lateinit var container: ViewGroup

  @JvmField
  @BindView(R.id.root_layout)
  var rootView: ConstraintLayout? = null

  @BindView(R.id.top_bar_view)
  lateinit var topBarView: TopBarView

  @BindView(R.id.top_menu_background)
  lateinit var topMenuBackground: View

  @BindView(R.id.top_menu_layout)
  lateinit var topMenuLayout: LinearLayout

  @BindView(R.id.top_menu_profile_delete_text_view)
  lateinit var menuUserDeleteTextView: TextView

  @BindView(R.id.top_menu_profile_remove_text_view)
  lateinit var menuUserExitTextView: TextView

  /**
   * Set to true in the callback given to the show animation and to false in the callback given to
   * the hide animation. onBackPressed reads it to decide between closing the menu and finishing.
   */
  private var inProgress: Boolean = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_user_info)
    ButterKnife.bind(this)
    injectDependencies()
    // setupTopMenu calls presenter.getAppSettings(), so it must come after injectDependencies.
    setupTopMenu()
    val viewId = container.id
    addViewById(viewId, view as View)
    presenter.setMenu(this)
    presenter.attachView(view)
    presenter.setupTopBar(topBarView, this)
    presenter.initialize()
    presenter.loadUserInfo()

  }

  override fun onResume() {
    super.onResume()
    routeToUserInfo()
  }

  override fun onDestroy() {
    presenter.detachView()
    super.onDestroy()
  }

  override fun applyTopInset(topInset: Int) {
    showSnackbarById(rootView, topInset, false)
  }

  override fun call() {
    // The top bar button goes through onBackPressed, so it also closes an open menu first.
    onBackPressed()
  }

  override fun onBackPressed() {
    if (inProgress) {
      // The call without arguments relies on a default for callback declared in
      // UserInfoPresenter.Menu, because a Kotlin override cannot declare its own default.
      hideMenu()
    } else {
      super.onBackPressed()
    }
  }

  override fun showMenu() {
    AnimationUtils.animateVisibility(topMenuBackground, true, null)
    // Only the menu layout's animation updates inProgress; the backdrop animation passes no
    // callback.
    AnimationUtils.animateVisibility(topMenuLayout, true) { inProgress = true }
  }

  override fun hideMenu(callback: (() -> Unit)?) {
    AnimationUtils.animateVisibility(topMenuBackground, false, null)
    // The caller's callback runs inside the hide animation's callback, so logout or deletion
    // starts only after the menu is hidden.
    AnimationUtils.animateVisibility(topMenuLayout, false) {
      callback?.invoke()
      inProgress = false
    }
  }

  private fun routeToUserInfo() =
      presenter.getRouter().setCurrentScreen(this, ScreenNames.USER_INFO, UserInfoActivity::class.java, Bundle())

  fun injectDependencies() = UserInfoComponent.builder().userInfoModule(UserInfoModule(this)).build().inject(this)

  private fun setupTopMenu() {
    topMenuBackground.visibility = View.GONE
    topMenuLayout.visibility = View.GONE

    menuUserExitTextView.text = getText(R.string.top_menu_layout_account_exit_text)
    // When deletion is disabled, the delete item keeps its layout text; it is hidden at the end of
    // this method.
    if (presenter.getAppSettings().isProfileDeletionEnabled()) {
      menuUserDeleteTextView.text = getText(R.string.top_menu_layout_account_delete_text)
    }

    // Tapping the backdrop closes the menu without running any action.
    topMenuBackground.setOnClickListener {
      hideMenu()
    }
    val removeIcon = BitmapUtils.getTintedDrawable(
        R.drawable.ic_remove_user_data,
        R.color.secondary_text_color
    )

    menuUserExitTextView.setCompoundDrawablesWithIntrinsicBounds(removeIcon, null, null, null)
    if (presenter.getAppSettings().isProfileDeletionEnabled()) {
      val deleteIcon = BitmapUtils.getTintedDrawable(
          R.drawable.ic_profile_delete,
          R.color.favorite_heart_color
      )

      menuUserDeleteTextView.setCompoundDrawablesWithIntrinsicBounds(deleteIcon, null, null, null)
    }

    // Both menu items get the larger of the two widths
    val removeAnim = AnimationTypes.measureWidth(menuUserExitTextView)
    val deleteAnim = AnimationTypes.measureWidth(menuUserDeleteTextView)
    AnimationTypes.setWidth(menuUserExitTextView, removeAnim.coerceAtLeast(deleteAnim))
    AnimationTypes.setWidth(menuUserDeleteTextView, removeAnim.coerceAtLeast(deleteAnim))

    menuUserExitTextView.setOnClickListener {
      hideMenu {
        presenter.logout()
      }
    }

    menuUserDeleteTextView.setOnClickListener {
      // The setting is checked again at tap time, so a tap triggers nothing when deletion is
      // disabled.
      if (presenter.getAppSettings().isProfileDeletionEnabled()) {
        hideMenu {
          presenter.deleteProfile()
        }
      }
    }

    // Visibility is set last, after both items have been measured and sized.
    menuUserDeleteTextView.visibility = if (presenter.getAppSettings().isProfileDeletionEnabled()) {
      View.VISIBLE
    } else {
      View.GONE
    }
  }
}
