/*
 * Runs the sign-in screen: it builds the auth component, registers its presenter and view through
 * AuthActivityInjector, places the view in the container and starts the presenter with this
 * activity as its callback. Back presses and the top bar's back button are routed by the view's
 * display state, so a press can step back inside the flow, be swallowed, or finish the activity.
 * Results from the photo, camera and SMS requests are handed to the presenter. Launch options come
 * in as intent extras through startActivity, and a one-shot callback in a shared companion field.
 */
package ru.zenrenix.taxophone.ui.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.auth.binding.AuthActivityInjector
import app.auth.binding.AuthScreen
import app.auth.binding.AuthView2
import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.gms.auth.api.phone.SmsRetriever
import components.AuthComponent
import javax.inject.Inject
import modules.AuthModule
import screens.ScreenNames
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.activities.base.OrderActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class AuthActivity : BaseActivity(), ActionCallback, AuthScreen.AuthScreenCallback {

    @Inject
    lateinit var presenter: AuthScreen

    @Inject
    lateinit var view: AuthView2

    @BindView(R.id.fragment_container)
    lateinit var container: ViewGroup

    @JvmField
    @BindView(R.id.root)
    var rootView: ConstraintLayout? = null

    @BindView(R.id.top_bar_view)
    lateinit var topBarView: TopBarView

    /**
     * When true, finishing skips opening MainActivity; it is set from the launch extras.
     */
    private var backToUserInfo = false

    /**
     * onCreate passes intent.extras here; a missing key reads as false and a null bundle changes
     * nothing.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        savedInstanceState?.run {
            backToUserInfo = getBoolean(KEY_BACK_TO_USER_INFO)
            presenter.setVisible(getBoolean(KEY_START_MODE))
        }
    }

    private fun openAuthScreen() =
        presenter.getScreenTracker().openScreen(this, ScreenNames.AUTH, AuthActivity::class.java, Bundle())

    fun injectDependencies() {
        val component = AuthComponent.builder().authModule(AuthModule(this)).build()
        AuthActivityInjector.setPresenter(this, component.presenter())
        AuthActivityInjector.setView(this, component.view())
    }

    /**
     * Opens MainActivity first unless the screen was launched to go back to user info, then runs
     * the pending callback.
     */
    private fun finishWithCallback() {
        if (!backToUserInfo) {
            MainActivity.start(this)
        }
        // the callback is delivered only once
        pendingCallback?.run()
        pendingCallback = null
    }

    override fun onCancel() {
        super.onCancel()
    }

    override fun onSelect(requestCode: Int) {
        showSnackbarById(rootView, requestCode, false)
    }

    override fun onConfirm() {
        presenter.showDialog(this)
    }

    /**
     * Top bar back: in the code and mail states it either stops a load with resetPhoto or steps
     * back with finishScreen, without finishing; in INPUT_INFO a set photo shows the code hint and
     * a loaded photo swallows the press; in other states a loaded photo swallows it. Only the
     * remaining cases clear the photo and finish.
     */
    override fun call() {
        when (view.displayState) {
            AuthView.DisplayState.CHECK_CODE, AuthView.DisplayState.MAIL_CONFIRMED, AuthView.DisplayState.CHECK_MAIL -> {
                if (presenter.isLoading()) {
                    presenter.resetPhoto()
                    return
                }
                presenter.finishScreen()
                return
            }
            AuthView.DisplayState.INPUT_INFO -> {
                if (presenter.isPhotoSet()) {
                    presenter.showCodeHint()
                    return
                }
                if (presenter.isPhotoLoaded()) return
                presenter.clearPhoto()
                presenter.dismissScreen()
            }
            else -> {
                if (presenter.isPhotoLoaded()) return
                presenter.clearPhoto()
            }
        }
        // The base back handling below finishes without repeating the display state checks.
        finishWithCallback()
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQUEST_CODE_PHOTO -> {
                val uri = data?.data
                if (uri != null) presenter.showPhoto(uri)
            }
            REQUEST_CODE_CAMERA -> {
                // The camera thumbnail arrives as the "data" extra; anything that is not a Bitmap
                // is dropped.
                val bitmap = data?.extras?.get("data")
                if (bitmap is Bitmap) presenter.setProfileImage(bitmap)
            }
            REQUEST_CODE_ACCESS_CAMERA -> {
                val uri = data?.data
                if (uri != null) {
                    presenter.loadPhoto(uri)
                } else {
                    // Without a data URI, the intent action is parsed as a URI, falling back to
                    // the presenter's stored photo URI; if both are null nothing is loaded.
                    val photoUri = data?.action?.let { Uri.parse(it) } ?: presenter.getPhotoUri()
                    if (photoUri != null) presenter.loadPhoto(photoUri)
                }

            }
            REQUEST_CODE_SMS -> {
                val code = data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
                // The retrieved SMS message text is passed on only when it is non-empty.
                if (!code.isNullOrEmpty()) presenter.showError(code)
            }
            else -> {
            }
        }
    }

    /**
     * Same states as call(), but in INPUT_INFO a set or loaded photo both swallow the press and
     * otherwise loading is switched on, and every case that gets through also calls dismissScreen
     * before finishing.
     */
    override fun onBackPressed() {
        when (view.displayState) {
            AuthView.DisplayState.CHECK_CODE, AuthView.DisplayState.MAIL_CONFIRMED, AuthView.DisplayState.CHECK_MAIL -> {
                if (presenter.isLoading()) {
                    presenter.resetPhoto()
                    return
                }
                presenter.finishScreen()
                return
            }
            AuthView.DisplayState.INPUT_INFO -> {
                if (presenter.isPhotoSet() || presenter.isPhotoLoaded()) return
                presenter.setLoading(true)
            }
            else -> if (presenter.isPhotoLoaded()) return
        }
        presenter.clearPhoto()
        presenter.dismissScreen()
        finishWithCallback()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        ButterKnife.bind(this)
        injectDependencies()

        // injectDependencies must run before this, because view and presenter are lateinit.
        addViewById(container.id, view as View)

        presenter.attachView(view)
        presenter.setCallback(this)
        presenter.start()
        presenter.setupTopBar(topBarView, this)

        // Applied after start and setupTopBar, so setVisible from the start-mode extra comes last.
        restoreState(intent.extras)
    }

    override fun onDestroy() {
        presenter.setLoading(false)
        presenter.release()
        super.onDestroy()
    }

    override fun onPause() {
        presenter.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter.showProgress()
        presenter.hideProgress()
        openAuthScreen()
    }

    companion object {
        private const val KEY_START_MODE = "start_mode"
        private const val KEY_BACK_TO_USER_INFO = "backToUserInfo"
        private const val REQUEST_CODE_PHOTO = 845
        private const val REQUEST_CODE_CAMERA = 846
        private const val REQUEST_CODE_ACCESS_CAMERA = 847
        private const val REQUEST_CODE_SMS = 848
        /**
         * Shared by all instances: each startActivity call overwrites it, even with null, and
         * finishWithCallback runs it and then clears it.
         */
        private var pendingCallback: OrderActivity.Action? = null

        /**
         * The defaults give startMode and backToUserInfo false and clear any pending callback.
         */
        @JvmStatic
        fun start(context: Context?) = startActivity(context)

        @JvmStatic
        fun startWithMode(context: Context?, startMode: Boolean) {
            startActivity(context, startMode)
        }

        fun startActivity(
            context: Context?,
            startMode: Boolean = false,
            backToUserInfo: Boolean = false,
            callback: OrderActivity.Action? = null
        ) {
            // Stored before the null check on context, so the callback is kept even when no
            // activity starts.
            pendingCallback = callback
            val intent = Intent(context, AuthActivity::class.java)
            intent.putExtra(KEY_START_MODE, startMode)
            intent.putExtra(KEY_BACK_TO_USER_INFO, backToUserInfo)
            context?.startActivity(intent)
        }
    }

}
