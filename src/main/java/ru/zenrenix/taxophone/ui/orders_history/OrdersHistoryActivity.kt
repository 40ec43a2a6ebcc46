/*
 * Hosts the orders history screen, where an injected presenter switches one injected view between
 * display types: list, detail, chat, chat map, comment, feedback and track. onCreate binds the
 * layout, builds the dependency graph, adds the view to the container and configures the presenter
 * before initialize and start. Back presses and the top bar action both become display-type
 * changes, and the activity finishes only from the outermost type. The presenter calls back into
 * the activity to show the feedback-sending overlay, dialogs and the media viewer, and to close. A
 * static close callback stored by start() runs at most once and is then cleared.
 */
package ru.zenrenix.taxophone.ui.orders_history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import dialogs.AlertDialogs

import di.DiComponent

import base.ActionCallback
import ru.zenrenix.taxophone.view.activities.base.ConnectivityActivity

import javax.inject.Inject

import modules.OrdersHistoryModule

import historyoptions.OrderHistoryOptionsDialog

import ui.orders_history.OrdersDisplayType
import ui.orders_history.OrdersHistoryContract
import ui.orders_history.OrdersHistoryView

import screens.ScreenNames

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.activities.base.OrderActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class OrdersHistoryActivity : ConnectivityActivity(), OrdersHistoryContract.Callbacks, ActionCallback {

    interface CloseCallback : OrderActivity.Action {
        override fun run()
    }

    companion object {
        // Notified once when the history screen is left
        private var callback: CloseCallback? = null

        /**
         * Does nothing when context is null. startMode travels as an intent extra and is read back
         * by readStartMode().
         */
        @JvmStatic
        fun start(context: Context?, startMode: Boolean, callback: CloseCallback?) {
            if (context != null) {
                val intent = Intent(context, OrdersHistoryActivity::class.java).apply {
                    putExtra(START_MODE, startMode)
                }

                // The callback is static, so a second start() before the first screen is left
                // replaces the earlier callback and that one never runs.
                OrdersHistoryActivity.callback = callback

                context.startActivity(intent)
            }
        }
    }

    @BindView(R.id.topBarView) lateinit var topBarView: TopBarView
    @BindView(R.id.topBarShadowView) lateinit var topBarShadowView: View
    @BindView(R.id.feedbackBackground) lateinit var feedbackBackground: View
    @BindView(R.id.feedbackSendBar) lateinit var feedbackSendBar: ProgressBar
    @BindView(R.id.feedbackSendTitle) lateinit var feedbackSendTitle: TextView
    @BindView(R.id.feedbackSendMsg) lateinit var feedbackSendMsg: TextView
    @BindView(R.id.container) lateinit var container: ViewGroup

    @Inject lateinit var presenter: OrdersHistoryContract
    @Inject lateinit var view: OrdersHistoryView

    private var startMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_orders_history)

        // startMode must be read here because the presenter setup below needs it.
        startMode = readStartMode()

        // The bound views are lateinit, so this bind must happen before container is read in
        // addViewById.
        ButterKnife.bind(this)

        injectDependencies()

        // The injected view is cast to View and placed inside the container.
        addViewById(container.id, view as View)

        presenter.setCallbacks(this)
        presenter.setStartMode(startMode)

        // With startMode true the screen opens on ORDER_DETAIL; with false it opens on
        // ORDERS_LIST.
        val ordersDisplayType = if (startMode) {
            OrdersDisplayType.ORDER_DETAIL
        } else {
            OrdersDisplayType.ORDERS_LIST
        }
        presenter.setDisplayType(ordersDisplayType)

        // The presenter gets its callbacks, start mode and display type before its view, and only
        // then initialize() and start().
        presenter.setView(view)

        presenter.bindTopBar(topBarView, this)

        presenter.initialize()
        presenter.start()
    }

    override fun onResume() {
        super.onResume()

        // The screen is reported to the tracker on every resume, not only on first creation.
        openHistoryScreen()

        // The connectivity receiver is active only between onResume and onPause, so network
        // callbacks arrive only while the screen is in the foreground.
        registerConnectivityReceiver()
    }

    override fun onPause() {
        unregisterConnectivityReceiver()

        super.onPause()
    }

    override fun onDestroy() {
        // In start mode the presenter is not released and Glide's memory cache is kept.
        if (!startMode) {
            presenter.release()
            com.bumptech.glide.Glide.get(this).clearMemory()
        }

        super.onDestroy()
    }

    /**
     * Each display type steps back to its parent. Outside start mode: ORDER_COMMENT goes to
     * ORDER_FEEDBACK, then to ORDER_DETAIL (with onFeedbackClosed), then to ORDERS_LIST unless the
     * presenter handles back itself, and then the activity closes and the callback runs.
     */
    override fun onBackPressed() {
        if (startMode) {
            // Opened on an order's details: every nested screen goes back to them
            when (presenter.currentDisplayType()) {
                OrdersDisplayType.ORDER_CHAT,
                OrdersDisplayType.ORDER_COMMENT,
                OrdersDisplayType.ORDER_CHAT_MAP,
                OrdersDisplayType.ORDER_FEEDBACK,
                OrdersDisplayType.ORDER_TRACK -> {
                    presenter.setDisplayType(OrdersDisplayType.ORDER_DETAIL)
                    presenter.refreshDisplay()
                }
                else -> {
                    super.onBackPressed()

                    // Running the callback and then nulling it keeps it from running twice when
                    // several exit paths are hit.
                    callback?.run()
                    callback = null
                }
            }
        } else {
            when (presenter.currentDisplayType()) {
                OrdersDisplayType.ORDERS_LIST -> {
                    super.onBackPressed()

                    callback?.run()
                    callback = null
                }
                OrdersDisplayType.ORDER_DETAIL -> {
                    // The presenter gets the first chance to use back inside the detail screen
                    // before it falls back to the list.
                    if (presenter.canHandleBack()) {
                        presenter.handleBack()
                    } else {
                        presenter.setDisplayType(OrdersDisplayType.ORDERS_LIST)
                        presenter.refreshDisplay()
                    }
                }
                OrdersDisplayType.ORDER_CHAT_MAP -> {
                    presenter.setDisplayType(OrdersDisplayType.ORDER_CHAT)
                    presenter.refreshDisplay()
                }
                OrdersDisplayType.ORDER_COMMENT -> {
                    presenter.setDisplayType(OrdersDisplayType.ORDER_FEEDBACK)
                    presenter.refreshDisplay()
                }
                OrdersDisplayType.ORDER_CHAT,
                OrdersDisplayType.ORDER_TRACK -> {
                    presenter.setDisplayType(OrdersDisplayType.ORDER_DETAIL)
                    presenter.refreshDisplay()
                }
                OrdersDisplayType.ORDER_FEEDBACK -> {
                    presenter.setDisplayType(OrdersDisplayType.ORDER_DETAIL)
                    presenter.refreshDisplay()
                    presenter.onFeedbackClosed()
                }
                else -> {}
            }
        }
    }

    /**
     * The activity is passed to bindTopBar as its action callback, so the top bar's action follows
     * the same back rules.
     */
    override fun call() {
        onBackPressed()
    }

    override fun topBarShadow(): View = topBarShadowView

    /**
     * Choosing to write a comment switches to ORDER_COMMENT. Back from there returns to
     * ORDER_FEEDBACK.
     */
    override fun showNegativeFeedbackCommentDialog() {
        AlertDialogs.AlertDialogBuilder(this)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.negative_feedback_comment_dialog_msg)
            .setPositiveButton(R.string.set_comment) {
                presenter.setDisplayType(OrdersDisplayType.ORDER_COMMENT)
                presenter.refreshDisplay()
            }
            .setNegativeButton(R.string.app_error_dialog_btn, null)
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.defaultStyle())
    }

    override fun close() {
        callback?.run()
        callback = null

        finish()
    }

    /**
     * Hides every part of the sending overlay that showFeedbackSending makes visible.
     */
    override fun hideFeedbackSending() {
        feedbackBackground.visibility = View.GONE
        feedbackSendBar.visibility = View.GONE
        feedbackSendTitle.visibility = View.GONE
        feedbackSendMsg.visibility = View.GONE
    }

    /**
     * The title and message texts are set again each time before the overlay is shown.
     */
    override fun showFeedbackSending() {
        feedbackBackground.visibility = View.VISIBLE
        feedbackSendTitle.setText(R.string.feedback_send_title)
        feedbackSendMsg.setText(R.string.feedback_send_msg)
        feedbackSendBar.visibility = View.VISIBLE
        feedbackSendTitle.visibility = View.VISIBLE
        feedbackSendMsg.visibility = View.VISIBLE
    }

    /**
     * The dialog cannot be cancelled, so the user must either retry through resendFeedback or
     * dismiss it.
     */
    override fun showFeedbackSendError() {
        AlertDialogs.AlertDialogBuilder(this)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.feedback_send_failure_msg)
            .setPositiveButton(R.string.chat_msg_send_error_repeat) {
                presenter.resendFeedback()
            }
            .setNegativeButton(R.string.app_error_dialog_btn, null)
            .setCancelable(false)
            .show(AlertDialogs.AlertDialogBuilder.defaultStyle())
    }

    /**
     * The callback runs before MainActivity is launched and this screen finishes.
     */
    override fun closeToMainScreen() {
        callback?.run()
        callback = null

        MainActivity.start(this)
        finish()
    }

    override fun openMediaViewer(streamUrl: String?, liveStream: Boolean, callback: CloseCallback?) {
        MediaViewerActivity.launch(this, callback, streamUrl)
    }

    /**
     * A null item shows nothing. Options chosen in the dialog go to the presenter's listener, and
     * the tag names the fragment in the fragment manager.
     */
    override fun showOrderOptions(ordersHistoryItem: OrdersHistoryItem?) {
        ordersHistoryItem?.let {
            val dialog = OrderHistoryOptionsDialog().apply {
               setOrder(ordersHistoryItem)
               setOptionsListener(presenter.optionsListener())
            }

            dialog.show(supportFragmentManager, ORDER_HISTORY_OPTIONS_DIALOG_TAG)
        }
    }

    /**
     * The scroll to the focused view is posted to the main looper 500 ms later instead of running
     * at once.
     */
    override fun onShowKeyboard(focusedView: View) {
        Handler(Looper.getMainLooper())
            .postDelayed({ scrollToFocusedView(focusedView) }, 500)
    }

    override fun onHideKeyboard(focusedView: View) {
        hideKeyboard(focusedView)
    }

    /**
     * The availability flag is checked again, so the payment failure dialog appears only if the
     * network is still unavailable.
     */
    override fun onNetworkLost() {
        if (!isNetworkAvailable) {
            showPaymentFailureDialog()
        }
    }

    /**
     * The dialog is dismissed only if the network is actually available again.
     */
    override fun onNetworkRestored() {
        if (isNetworkAvailable) {
            dismissPaymentFailureDialog()
        }
    }

    private fun openHistoryScreen() {
        presenter.screenTracker().setCurrentScreen(this, ScreenNames.ORDERS_HISTORY,  OrdersHistoryActivity::class.java, Bundle())
    }

    fun injectDependencies() {
        DiComponent.builder()
            .ordersHistoryModule(OrdersHistoryModule(this))
            .build()
            .inject(this)
    }

    /**
     * A missing intent, missing extras or a missing key all give false, which is list mode.
     */
    private fun readStartMode(): Boolean {
        return intent?.extras?.getBoolean(START_MODE) ?: false
    }

}

/**
 * The extra key shared by start() and readStartMode().
 */
private const val START_MODE = "START_MODE"

/**
 * The fragment tag under which the order options dialog is shown.
 */
private const val ORDER_HISTORY_OPTIONS_DIALOG_TAG = "ORDER_HISTORY_OPTIONS_DIALOG_TAG"
