/*
 * Hosts the sharing screen. After binding its layout and injecting a SharingPresenter and a
 * sharing view through a Dagger component, it places that view in a container, wires the close
 * icon to back navigation and gives the presenter the start mode decoded from the launch intent.
 * Each resume asks the presenter's router to open the sharing screen and reloads the current
 * client's promo codes into a list. Callers start it through launch, which stores an optional
 * finish callback in a companion field. The instance that is destroyed runs that callback once and
 * then clears it.
 */
package ru.zenrenix.taxophone.ui.sharing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.promo.PromoCode
import clients.ClientInfoProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import logging.AppLogger
import promo.PromoCodeProvider
import ru.zenrenix.taxophone.view.adapters.PromocodeAdapter
import butterknife.BindView
import butterknife.ButterKnife
import ie.DaggerSharingComponent
import javax.inject.Inject
import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import ke.SharingModule
import sharing.SharingView as ISharingView
import sharing.SharingPresenter
import screens.ScreenNames
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.base.OrderActivity

class SharingActivity : BaseActivity(), ActionCallback, SharingPresenter.Listener {
    /**
     * The companion's constants mirror these ordinals (0, 1, 2), so reordering the entries changes
     * how startMode decodes the extra.
     */
    enum class StartMode {
        ORDER_FINISH, MENU, PUSH, UNKNOWN
    }

    //region Bind view
    @BindView(R.id.lytRoot)
    @JvmField
    var rootView: ConstraintLayout? = null

    @BindView(R.id.imgClose)
    lateinit var closeImageView: ImageView

    @BindView(R.id.lytSharingContainer)
    lateinit var container: ViewGroup
    //endregion

    // Dependencies
    @Inject
    lateinit var presenter: SharingPresenter

    @Inject
    lateinit var view: ISharingView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sharing)
        ButterKnife.bind(this)

        // Injection has to come before the lines below, because view and presenter are lateinit
        // and would throw if touched earlier.
        initDependencies()

        // Passing this as the ActionCallback makes a tap on the close icon end up in call(), which
        // goes back.
        view.setImage(closeImageView, this)
        addViewById(container.id, view as View)
        presenter.attachView(view)
        presenter.attachListener(this)
        presenter.setShareType(startMode)
    }

    override fun onDestroy() {
        presenter.release()
        promoCodesLoading?.dispose()
        // The callback is held in the companion rather than per instance. Nulling it after it runs
        // means it fires at most once for each launch.
        finishCallback?.run()
        finishCallback = null
        super.onDestroy()
    }

    override fun onPause() {
        presenter.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter.resume()

        // Both calls run on every resume, not only the first, so coming back to the screen reopens
        // it and fetches the promo codes again.
        openSharingScreen()
        showPromoCodes()
    }

    private val promoCodesAdapter = PromocodeAdapter()
    private var promoCodesLoading: Disposable? = null

    /** The client's promo and referral codes, as the backend lists them, below the sharing view. */
    private fun showPromoCodes() {
        val list = findViewById<RecyclerView>(R.id.promo_codes_list)
        // The layout manager and adapter are attached only once, and later resumes reuse the same
        // adapter instance.
        if (list.adapter == null) {
            list.layoutManager = LinearLayoutManager(this)
            list.adapter = promoCodesAdapter
        }
        // A request still in flight from an earlier resume is disposed, so an older result can't
        // overwrite a newer one.
        promoCodesLoading?.dispose()
        // The fetch runs on the IO scheduler and delivers on the main thread. Each status is
        // paired with its position, so three statuses become PromoCodes with indices 0, 1 and 2.
        // Errors are only logged, and the list keeps its previous contents.
        promoCodesLoading = PromoCodeProvider.getInstance().loadBonusesFor(ClientInfoProvider.getInstance().currentClientId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ statuses ->
                promoCodesAdapter.setPromoCodes(statuses.mapIndexed { index, status -> PromoCode(status, index) })
                promoCodesAdapter.notifyDataSetChanged()
            }, { AppLogger.getInstance().logException(it) })
    }

    override fun onStop() {
        presenter.onPause()
        super.onStop()
    }

    // Start mode passed in the launch intent as the enum ordinal
    private val startMode: StartMode
        get() {
            // Bundle.getInt returns 0 for a missing key, so extras that lack start_mode decode as
            // ORDER_FINISH. UNKNOWN results only when there are no extras or the value matches no
            // branch. For example, launch with UNKNOWN stores ordinal 3, which falls through to
            // UNKNOWN.
            intent?.extras?.apply {
                getInt(START_MODE_EXTRA).run {
                    when (this) {
                        STARTED_FROM_ORDER_FINISH -> return StartMode.ORDER_FINISH
                        STARTED_FROM_MENU -> return StartMode.MENU
                        STARTED_FROM_PUSH -> return StartMode.PUSH
                    }
                }
            }
            return StartMode.UNKNOWN
        }

    private fun openSharingScreen() {
        presenter.router.openScreen(
                this,
                ScreenNames.SHARING,
                SharingActivity::class.java,  Bundle()
        )
    }

    override fun showMessage(message: String) {
        showSnackbar(rootView, message, false)
    }

    /**
     * Invoked by the close icon's click handler that the view installed in onCreate.
     */
    override fun call() {
        onBackPressed()
    }

    fun initDependencies() {
        DaggerSharingComponent
                .builder()
                .sharingModule(SharingModule(this))
                .build()
                .inject(this)
    }

    companion object {
        private var finishCallback: OrderActivity.Action? = null
        private const val START_MODE_EXTRA = "start_mode"
        private const val STARTED_FROM_ORDER_FINISH = 0
        private const val STARTED_FROM_MENU = 1
        private const val STARTED_FROM_PUSH = 2

        @JvmStatic
        fun launch(context: Context?, source: StartMode, finishCallback: OrderActivity.Action?) {
            start(context, source, finishCallback)
        }

        private fun start(context: Context?, source: StartMode, finishCallback: OrderActivity.Action?) {
            // The callback is stored before startActivity and even when context is null. In that
            // case no activity starts, but the previously stored callback is still replaced.
            Intent(context, SharingActivity::class.java).apply {
                setFinishCallback(finishCallback)
                putExtra(START_MODE_EXTRA, source.ordinal)
                context?.startActivity(this)
            }
        }

        private fun setFinishCallback(finishCallback: OrderActivity.Action?) {
            Companion.finishCallback = finishCallback
        }
    }
}
