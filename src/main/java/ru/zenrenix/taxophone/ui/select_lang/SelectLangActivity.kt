/*
 * Runs the language selection screen. It binds the layout, injects a LangView and a
 * SelectLangPresenter, adds the view to the container, and connects presenter, callback and top
 * bar before start(). The presenter drives the outcome through the callback. goBack() closes the
 * screen. showLangChangeDialog() asks for confirmation in a dialog that cannot be cancelled by
 * back or outside taps. Only the positive button reaches presenter.applyLanguageChange(). The top
 * bar's back click goes through onBackPressed().
 */
package ru.zenrenix.taxophone.ui.select_lang

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import butterknife.BindView
import butterknife.ButterKnife

import dialogs.AlertDialogs

import di.SelectLangComponent

import javax.inject.Inject

import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.BaseActivity

import lang.LangView
import lang.SelectLangPresenter

import modules.SelectLangModule

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class SelectLangActivity : BaseActivity(), ActionCallback, SelectLangPresenter.PresenterCallback {

    @BindView(R.id.container)
    lateinit var container: ViewGroup

    @BindView(R.id.top_bar_view)
    lateinit var topBarView: TopBarView

    @Inject
    lateinit var view: LangView

    @Inject
    lateinit var presenter: SelectLangPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        ButterKnife.bind(this)

        injectDependencies()

        // This needs the bound container and the injected view. The cast throws if the injected
        // LangView is not an Android View.
        addViewById(container.id, view as View)

        presenter.bindView(view)
        presenter.setCallback(this)
        presenter.setupTopBar(topBarView, this)
        presenter.start()
    }

    override fun onResume() {
        super.onResume()
        presenter.onScreenShown(this, SelectLangActivity::class.java)
    }

    override fun onDestroy() {
        presenter.destroy()
        super.onDestroy()
    }

    override fun goBack() {
        closeScreen()
    }

    /**
     * The negative button has a null listener, so it only dismisses the dialog and no language
     * change is applied.
     */
    override fun showLangChangeDialog() {
        AlertDialogs.AlertDialogBuilder(this)
            .setTitle(R.string.data_loss_dialog_title)
            .setMessage(R.string.lang_change_dialog_text)
            .setPositiveButton(R.string.activity_taxi_company_select_button) {
                // Inside this lambda, this is the activity, so the confirmation goes to this
                // activity's presenter.
                this.confirmLanguageChange(this)
            }
            .setNegativeButton(R.string.app_cancel, null)
            .setCancelable(false)
            .show(AlertDialogs.AlertDialogBuilder.defaultStyle())
    }

    override fun call() {
        onBackPressed()
    }

    fun injectDependencies() {
        SelectLangComponent.builder().selectLangModule(SelectLangModule(this)).build().inject(this)
    }

    private fun confirmLanguageChange(activity: SelectLangActivity) {
        activity.presenter.applyLanguageChange()
    }

    companion object Launcher {
        /**
         * No extras are passed, and no FLAG_ACTIVITY_NEW_TASK flag is added. A non-Activity
         * context would need that flag to start an activity, so callers pass an Activity.
         */
        fun launch(context: Context) {
            context.startActivity(Intent(context, SelectLangActivity::class.java))
        }
    }
}
