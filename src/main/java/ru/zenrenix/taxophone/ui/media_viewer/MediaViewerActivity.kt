/*
 * Hosts the media viewer screen with a top bar and wires it to its presenter. launch() stores an
 * optional finish action in a companion field and passes a mode string as an extra. onCreate binds
 * the views, injects the presenter and view, configures the top bar from the presenter's config,
 * inserts the view and then sets up and starts the presenter. As the presenter's listener, the
 * activity updates the top bar title and back style, triggers media loading and closes itself.
 * Back handling works in layers: it hides an open image or returns to the grid before the finish
 * action runs and the screen closes.
 */
package ru.zenrenix.taxophone.ui.media_viewer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import butterknife.BindView
import butterknife.ButterKnife
import components.MediaViewerComponent
import javax.inject.Inject
import mediaviewer.MediaViewerMvpView
import mediaviewer.MediaViewerPresenter
import modules.MediaViewerModule
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.base.OrderActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import screens.ScreenNames
import topbar.BackgroundType

class MediaViewerActivity : BaseActivity(), ActionCallback, MediaViewerPresenter.Listener {


    @Inject lateinit var presenter: MediaViewerPresenter
    @Inject lateinit var view: MediaViewerMvpView

    @BindView(R.id.container) lateinit var container: ViewGroup
    @BindView(R.id.top_bar_view) lateinit var topBarView: TopBarView

    private fun openViewer() {
        // On every resume the presenter's router is asked to open the MEDIA_VIEWER screen for this
        // class with an empty bundle.
        presenter.router()
            .openScreen(this, ScreenNames.MEDIA_VIEWER, MediaViewerActivity::class.java, Bundle())
    }

    override fun onFinishRequested() {
        finishCallback?.run()
        // Cleared after running so the action fires at most once, even if the screen is later
        // closed by another path.
        finishCallback = null
        finish()
    }

    override fun setBackButtonType(buttonType: BackgroundType) {
        topBarView.setBackBackgroundType(buttonType)
        // Each top bar setter is followed by refresh() so the change is shown.
        topBarView.refresh()
    }

    override fun setTitleText(title: String) {
        topBarView.setTitle(title)
        topBarView.refresh()
    }


    private val mode: String?
        get() {
            // Null when there are no extras or no mode key; the presenter receives it unchanged.
            val bundle = intent?.extras ?: return null
            return bundle.getString("mode")
        }


    override fun call() {
        handleBack()
    }

    override fun loadMedia() {
        presenter.loadMediaFor(this)
    }

    override fun onBackPressed() {
        // System back hides an open image only outside the root screen. On the root screen, or
        // when no image is open, the finish action runs and the activity closes.
        if (presenter.isImageShown() && !presenter.isRootScreen()) {
            presenter.hideImage()
            return
        } else {
            finishCallback?.run()
            finishCallback = null
            super.onBackPressed()
        }
    }

    // Closes the single image or returns to the grid before leaving the screen
    private fun handleBack() {
        // On the root screen the top bar button leaves at once, even with an image open, unlike
        // the system back path.
        if (presenter.isRootScreen()) {
            finishCallback?.run()
        } else {
            if (presenter.isImageShown()) {
                presenter.hideImage()
                return
            } else {
                if (presenter.isGridMode()) {
                    presenter.showGrid()
                    return
                } else {
                    finishCallback?.run()
                }
            }
        }
        // super.onBackPressed is the base class version, so this class's own image check is not
        // run a second time.
        finishCallback = null
        super.onBackPressed()
    }

    fun injectDependencies() {
        MediaViewerComponent.builder()
            .module(MediaViewerModule(this))
            .build()
            .inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        ButterKnife.bind(this)
        injectDependencies()

        view.setupTopBar(topBarView, this, presenter.getTopBarConfig())
        addViewById(container.id, view as View)

        presenter.apply {
            setListener(this@MediaViewerActivity)
            setMode(mode)
            attachView(view)
            load()
            start()
        }
    }

    override fun onDestroy() {
        // The presenter is released before the activity's own teardown.
        presenter.destroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        openViewer()
    }


    companion object {
        // Invoked once when the viewer is closed
        private var finishCallback: OrderActivity.Action? = null

        @JvmStatic
        fun launch(context: Context?, action: OrderActivity.Action?, mode: String?) {
            // Stored before the activity starts so it is already set by the first close; a later
            // launch replaces it.
            finishCallback = action

            val intent = Intent(context, MediaViewerActivity::class.java)
            intent.putExtra("mode", mode)
            context?.startActivity(intent)
        }
    }
}
