/*
 * Builds the add-card screen's view with two content variants: a native card-input form and a
 * gesture handler that loads a web page. Both are created once at init and attached to
 * add_card_container only when first requested. The presenter drives everything else through this
 * view: the fixed error text, a reused snackbar, the action button, a wait overlay and the top
 * bar. Each variant keeps the first listener it is given.
 */
package ru.zenrenix.taxophone.ui.add_card

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.snackbar.Snackbar
import app.cardinput.CardInputView
import app.cardinput.GestureHandler
import base.ActionCallback
import topbar.BackgroundType
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import zi.AddCardScreenView

class AddCardView(context: Context) : BaseView(context), AddCardScreenView {

    @BindView(R.id.root_view)
    lateinit var rootView: ConstraintLayout

    @BindView(R.id.add_card_button)
    lateinit var addCardButton: Button

    @BindView(R.id.error_text_view)
    lateinit var errorTextView: TextView

    @BindView(R.id.white_background_view)
    lateinit var whiteBackgroundView: View

    @BindView(R.id.wait_progress)
    lateinit var waitProgress: ProgressBar

    /**
     * Both variants are built eagerly in setupViews, even though only the ones the presenter asks
     * for are ever attached.
     */
    private lateinit var addCardAppType: CardInputView
    private lateinit var addCardWebType: GestureHandler

    /**
     * A single snackbar is created lazily on the first showError and reused after that.
     */
    private var snackbar: Snackbar? = null

    init {
        setupViews()
    }

    private fun setupViews() {
        // The layout must be inflated into this view before ButterKnife.bind, because the bound
        // fields come from it.
        LayoutInflater.from(context).inflate(R.layout.layout_add_card_view, this, true)
        ButterKnife.bind(this)
        addCardAppType = CardInputView(context)
        addCardWebType = GestureHandler(context)
        setErrorTitle()
    }

    private fun setErrorTitle() {
        // The error text is set once at init, and setErrorVisible only toggles its visibility.
        errorTextView.text =
            context.getText(R.string.dialog_about_unable_to_cancel_order_title)
    }

    override fun onViewReady() {
    }

    override fun setErrorVisible(visible: Boolean) {
        errorTextView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun showError(text: String, actionText: String?, action: (() -> Unit)?) {
        // Any visible snackbar is dismissed first. setText below updates a reused snackbar, so it
        // shows the new text rather than the text it was made with.
        snackbar?.run {
            if (isShown) {
                dismiss()
            }
        }

        if (snackbar == null) {
            snackbar = Snackbar.make(rootView, text, Snackbar.LENGTH_SHORT)
        }

        snackbar?.apply {
            setText(text)
            // With a null actionText the button gets the default label. For example,
            // showError("x", null, null) shows that label, and a click only dismisses the
            // snackbar.
            val okBtn = actionText ?: this@AddCardView.context.getString(R.string.app_error_dialog_btn)
            setAction(okBtn) {
                this.dismiss()
                action?.invoke()
            }
            show()
        }
    }

    override fun hideError() {
        snackbar?.run {
            if (isShown) {
                dismiss()
            }
        }
    }

    override fun hideAddCardButton() {
        addCardButton.apply {
            visibility = View.GONE
            // The click listener is cleared so the hidden button keeps no stale handler.
            setOnClickListener(null)
        }
    }

    override fun setAddCardAppEnabled(enabled: Boolean) {
        addCardAppType.setFieldsEnabled(enabled)
    }

    override fun setAppTypeListener(listener: CardInputView.Listener) {
        // The form is attached only once. Its listener is set only while it is null, so later
        // calls with a different listener are ignored.
        if (!hasChildView(R.id.add_card_container, addCardAppType)) {
            addChildView(R.id.add_card_container, addCardAppType)
        }
        if (addCardAppType.listener == null) {
            addCardAppType.listener = listener
        }
    }

    override fun setupTopBar(topBarView: TopBarView, action: ActionCallback?, title: String) {
        topBarView.setShouldShowTitle(true)
        topBarView.setButtonsVisibility(true, false)
        topBarView.resetButtons()

        val background = BackgroundType.WHITE
        topBarView.setBackgroundType(background)
        topBarView.setBackBackgroundType(background)
        // If the action is null, tapping the top bar does nothing.
        topBarView.setClickListener { action?.call() }
        topBarView.setTitle(title)
        // refresh comes last so the top bar applies all the settings above.
        topBarView.refresh()
    }

    override fun showActionButton(
        text: String, visible: Boolean,
        clickHandler: () -> Unit
    ) {
        addCardButton.apply {
            this.text = text
            visibility = if (visible) View.VISIBLE else View.GONE
            // Each call replaces the click handler, even when the button is hidden.
            setOnClickListener {
                clickHandler.invoke()
            }
        }
    }

    override fun setActionButtonState(enabled: Boolean) {
        addCardButton.isEnabled = enabled
    }

    override fun setWaitVisible(visible: Boolean) {
        // The white background and the progress bar always share the same visibility.
        val visibility = if (visible) View.VISIBLE else View.GONE
        whiteBackgroundView.visibility = visibility
        waitProgress.visibility = visibility
    }

    override fun showWebPage(url: String?, listener: GestureHandler.Listener) {
        // The URL is set on every call and onCreateContent runs each time, while attaching and
        // setting the listener happen only once.
        addCardWebType.setUrlString(url)
        if (!hasChildView(R.id.add_card_container, addCardWebType)) {
            addChildView(R.id.add_card_container, addCardWebType)
        }
        if (addCardWebType.listener == null) {
            addCardWebType.listener = listener
        }
        addCardWebType.onCreateContent()
    }

}
