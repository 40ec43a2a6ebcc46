package ru.zenrenix.taxophone.ui.agreement

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import agreement.AgreementViewContract
import base.ActionCallback
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.snackbar.Snackbar
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.TouchImageView
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import topbar.BackgroundType

/**
 * The layout is inflated in init and added as a child of this view.
 */
class AgreementView(context: Context) : BaseView(context), AgreementViewContract {

    @BindView(R.id.root)
    lateinit var rootLayout: ConstraintLayout

    @BindView(R.id.wait_progress_bar)
    lateinit var waitProgressBar: ProgressBar

    @BindView(R.id.imageview)
    lateinit var imageView: TouchImageView

    @BindView(R.id.share_button)
    lateinit var shareButton: Button

    /**
     * Kotlin runs initializers in declaration order, so this runs before snackbar and MAX_ZOOM are
     * set; inflateLayout must not read them.
     */
    init {
        inflateLayout()
    }

    private var snackbar: Snackbar? = null
    private val MAX_ZOOM = 5f

    private fun inflateLayout() {
        val layout = LayoutInflater.from(context).inflate(R.layout.layout_agreement_view, this, false)
        addView(layout)
        // Bind after addView, so the ids are found among the inflated children.
        ButterKnife.bind(this)
    }


    override fun setLoading(isLoading: Boolean) {
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        waitProgressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun onContentCleared() {
        //nothing
    }

    override fun setupTopBar(topBarView: TopBarView, actionCallback: ActionCallback?) {
        with(topBarView) {
            setShouldShowTitle(true)
            setButtonsVisibility(true, false)
            resetButtons()
            setBackgroundType(BackgroundType.WHITE)
            setBackBackgroundType(BackgroundType.WHITE)
            setClickListener { view -> handleTopBarBack(actionCallback, view) }
            setTitle(context.getString(R.string.offer_site_title))
            refresh()
        }
    }

    override fun showError(message: String, actionName: String?, action: (() -> Unit)?) {
        // dismiss a snackbar that is still on screen before reusing it
        snackbar?.run { if(M()) y() }

        // A single Snackbar is kept and reused; it is built once, and later messages only replace
        // its text.
        if (snackbar == null) snackbar = Snackbar.make(rootLayout, message, Snackbar.LENGTH_SHORT)

        snackbar?.apply {
            setText(message)
            // With no action name, the generic error button label is shown.
            setAction(actionName ?: this@AgreementView.context.getString(R.string.app_error_dialog_btn) ) { view -> handleSnackbarAction(this@AgreementView,action, view) }
            Z()
        }

    }

    override fun setOnShareListener(onShare: () -> Unit) {
        with(shareButton) {
            text = this@AgreementView.context.getText(R.string.download_agreement_title)
            setOnClickListener { view -> handleShareClick(onShare, view) }
        }
    }

    override fun showAgreementImage(bitmap: Bitmap?) {
        with(imageView) {
            // Zoom is reset before the new bitmap goes in, so it does not keep the previous
            // image's zoom.
            resetZoom()
            setImageBitmap(bitmap)
            visibility = View.VISIBLE
            setMaxZoom(MAX_ZOOM)
        }
    }


    //--------------------HANDLERS-----------------------

    private fun handleTopBarBack(actionCallback: ActionCallback?, view: View){
        actionCallback?.call()
    }

    private fun handleShareClick(onShare: () -> Unit, view: View){
        onShare.invoke()
    }

    private fun handleSnackbarAction(agreementView: AgreementView, action: (() -> Unit)?,  view: View){
        // This handler is only reached from the snackbar's own action, so snackbar is set here.
        agreementView.snackbar!!.dismiss()
        action?.invoke()
    }
}
