/*
 * Hosts the guides screen and wires it to its presenter. The static start() puts a boolean extra
 * into the intent, and the activity reads it back to pick the presenter's AUTO or MANUAL start
 * mode. onCreate inflates and binds the layout, injects the presenter and the guides view, places
 * the view in the container and then takes the presenter through its setup calls. The activity
 * also serves as the presenter's listener and as an ActionCallback that maps to back navigation.
 */
package ru.zenrenix.taxophone.ui.guides

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import butterknife.BindView
import butterknife.ButterKnife
import components.GuidesComponent
import guides.GuidesMvpView
import guides.GuidesPresenter
import javax.inject.Inject
import modules.GuidesModule
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.MainActivity

class GuidesActivity : BaseActivity(), ActionCallback, GuidesPresenter.Listener {
    @BindView(R.id.container) lateinit var container: ViewGroup

    @Inject lateinit var presenter: GuidesPresenter
    @Inject lateinit var view: GuidesMvpView

    /**
     * Falls back to false, and so to MANUAL mode, when the activity was started without extras or
     * without the key.
     */
    private val startMode: Boolean
        get() {
            val bundle = intent?.extras ?: return false
            return bundle.getBoolean("start_mode")
        }

    fun injectDependencies() {
        GuidesComponent.builder()
            .module(GuidesModule(this))
            .build()
            .inject(this)
    }

    override fun openMainScreen() {
        MainActivity.start(this)
    }

    override fun call() {
        onBackPressed()
    }

    override fun provideFragmentManager(): FragmentManager = supportFragmentManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guides)
        ButterKnife.bind(this)
        // ButterKnife.bind must run first because container is read just below, and injection must
        // finish before view and presenter are used.
        injectDependencies()

        addViewById(container.id, view as View)

        presenter.apply {
            setStartMode(if (startMode) GuidesPresenter.StartMode.AUTO else GuidesPresenter.StartMode.MANUAL)
            initialize()
            setCallback(this@GuidesActivity)

            attachView(view)
            loadGuides()
            start()
        }
    }

    override fun onDestroy() {
        // Drops Glide's in-memory image cache before the activity is torn down.
        com.bumptech.glide.Glide.get(this).clearMemory()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // On every resume the presenter gets this activity and its class, then is asked to show
        // its content again.
        presenter.resume(this, GuidesActivity::class.java)
        presenter.showContent()
    }


    companion object {
        @JvmStatic
        fun start(context: Context, startMode: Boolean) {
            val intent = Intent(context, GuidesActivity::class.java)
            intent.putExtra("start_mode", startMode)
            context.startActivity(intent)
        }
    }
}
