package userinfo

import analytics.AddressSource
import android.content.Context
import app.order.OrderDataCache
import auth.AuthProvider
import base.ActionCallback
import clients.ClientInfoProvider
import component.AppComponent
import config.AppConfig
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import logging.AppLogger
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity
import ru.zenrenix.taxophone.view.activities.load.InitialActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import session.SessionManager
import settings.AppSettings

/**
 * The signed-in client's profile (getClientInfo): the phone, and the e-mail, which can be changed
 * (updateClientInfo). The top bar's action opens the menu: log out, or delete the account.
 */
class UserInfoPresenter @Inject constructor(private val context: Context) {

  /** What the host does for the presenter: the top menu, and a message given by its string id. */
  interface Menu {
    fun applyTopInset(topInset: Int)

    fun showMenu()

    fun hideMenu(callback: (() -> Unit)? = null)
  }

  private val requests = CompositeDisposable()
  private var menu: Menu? = null
  private var view: UserInfoViewContract? = null

  /** Where the screen is logged as shown. */
  fun getRouter(): AddressSource = AddressSource.getInstance()

  fun getAppSettings(): AppSettings = AppSettings.getInstance()

  fun setMenu(menu: Menu) {
    this.menu = menu
  }

  fun attachView(view: UserInfoViewContract) {
    this.view = view
  }

  fun detachView() {
    requests.clear()
    view = null
  }

  fun setupTopBar(topBarView: TopBarView, callback: ActionCallback) {
    view?.setupTopBar(topBarView, callback) { menu?.showMenu() }
  }

  fun initialize() {
    view?.bind { saveEmail(it) }
  }

  fun loadUserInfo() {
    requests.add(AuthProvider.getInstance().loadProfile()
        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe({ view?.showUserInfo(AppConfig.getInstance().formatPhone(it.phone), it.email) }, { fail(it, R.string.user_info_load_error) }))
  }

  private fun saveEmail(email: String) {
    if (!OrderDataCache.getInstance().isValidEmail(email)) {
      menu?.applyTopInset(R.string.user_info_email_invalid)
      return
    }
    requests.add(AuthProvider.getInstance().updateEmail(email).andThen(ClientInfoProvider.getInstance().load())
        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe({ menu?.applyTopInset(R.string.user_info_email_saved) }, { fail(it, R.string.user_info_save_error) }))
  }

  private fun fail(error: Throwable, messageId: Int) {
    AppLogger.getInstance().logError(error)
    menu?.applyTopInset(messageId)
  }

  /** Forgets the sign-in and starts the app again from its launcher. */
  fun logout() {
    SessionManager.getInstance().clear()
    AppComponent.getInstance().reset()
    InitialActivity.start(context)
  }

  fun deleteProfile() = AccountDeleteActivity.start(context)
}
