/*
 * Drives the top-up screen through FundsFillingContract and reports to the host through Callback.
 * The host attaches the view and callback, then calls initialize to wire the action button and
 * amount field, then loadPaymentMethods to fetch the client and cards off the main thread and fill
 * the screen. Picking a way to pay either starts card adding or rechecks the button. Pressing the
 * button hands Google Pay to the host or pays with a saved card at once. onPaymentAnswer turns a
 * successful answer into the paid state, after which the same button finishes. All streams share
 * one CompositeDisposable that detachView clears.
 */
package fundsfilling

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import analytics.AddressSource
import api.PaymentRepository
import app.payment.PaymentManager
import clients.ClientInfoProvider
import config.AppConfig
import funds.FundsFillingContract
import funds.PaymentItem
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import logging.AppLogger
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.payment_provider.models.CardBinding
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import ru.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions

/**
 * Tops the client's account up: loads the client and its cards, takes the amount and the way to
 * pay (a saved card or Google Pay) and pays at the card gate (createPayment), shows its answer;
 * sends card adding to the add-card screen or the gate's page.
 */
class FundsFillingPresenter @Inject constructor(private val context: Context) {

    /** What the host does for the presenter. */
    interface Callback {
        fun showMessageRes(messageRes: Int)
        fun onCardGateReady(paymentGate: CardBinding?)
        fun onAuthorizationPathReceived(authorizationPath: String?)
        fun onFinish()
        fun onFundsInsufficient()
        fun onContentShown()
    }

    /** The order the top-up is for: not yet created, created, or being edited. */
    enum class OrderMode { UNCREATED_ORDER, CREATED_ORDER, ORDER_EDIT }

    /**
     * Null between detachView and the next attachView; each method that touches the screen returns
     * early or skips its view calls then.
     */
    private var view: FundsFillingContract? = null
    private var callback: Callback? = null
    private var orderMode: OrderMode? = null
    /**
     * Stored by setCardInfo for payWithToken; if it was never set, a blank GpayCardInfo is used.
     */
    private var cardInfo: PaymentOptions.GpayCardInfo? = null
    /**
     * Once true, the action button finishes instead of paying; nothing here sets it back to false.
     */
    private var paid = false
    private val disposables = CompositeDisposable()

    fun paymentManager(): PaymentManager = PaymentManager.getInstance()

    fun screenTracker(): AddressSource = AddressSource.getInstance()

    fun logger(): AppLogger = AppLogger.getInstance()

    fun attachView(view: FundsFillingContract) {
        this.view = view
    }

    fun detachView() {
        // clear disposes the running loads and payments but leaves the container usable, so a
        // later attachView can subscribe again.
        disposables.clear()
        view = null
    }

    fun setOrderMode(orderMode: OrderMode?) {
        this.orderMode = orderMode
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    fun initialize() {
        val view = view ?: return
        view.setActionButtonText(context.getString(R.string.funds_filling_screen_pay))
        // Stays off until an amount and a way to pay are chosen; updateActionButton turns it on.
        view.setActionButtonEnabled(false)
        view.setActionButtonClickListener { if (paid) callback?.onFinish() else pay() }
        // Each edit of the amount rechecks whether the button may be on.
        view.getCurrentValueEditText().addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) = updateActionButton()
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    /** The client with its balance, and the ways to pay: Google Pay, the saved cards, adding one. */
    fun loadPaymentMethods() {
        val view = view ?: return
        view.setClientInfoVisible(false)
        view.setUserInfoLoadVisible(true)
        view.showUpdatingCards()
        // The client loads first, then the cards on the same io thread; both reach the screen on
        // the main thread, and the client is read back from the provider rather than passed along.
        disposables.add(ClientInfoProvider.getInstance().load()
                .andThen(Single.fromCallable { PaymentRepository.loadCards(false, false) })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ cards ->
                    val client = ClientInfoProvider.getInstance().clientInfo
                    view.setUserInfoLoadVisible(false)
                    view.setClientInfo(client)
                    view.setAmount(paymentManager().formatAmount(client.balance))
                    view.setClientInfoVisible(true)
                    // After each load no way to pay is chosen, so the button stays off until the
                    // client picks one.
                    view.setSelectedPaymentItem(PaymentItem(""))
                    // In order: cards shown if payments are enabled, the Google Pay flag, order
                    // payment cards shown, adding cards enabled, SberPay not activated, the loaded
                    // cards, no commission text.
                    view.showPaymentOptions(::onPaymentItem, AppConfig.getInstance().isPaymentsEnabled,
                            paymentManager().isGooglePayEnabled, true, true, false, cards, null) {
                        callback?.showMessageRes(R.string.activity_add_card_limit)
                    }
                    updateActionButton()
                    callback?.onContentShown()
                }, {
                    view.setUserInfoLoadVisible(false)
                    onError(it)
                }))
    }

    fun reload() {
        loadPaymentMethods()
    }

    /** A card bound meanwhile (a card binding under way) brings the list up to date. */
    fun subscribe() {
        // Without a bind subject nothing is watched; each item it emits reloads the whole list.
        val binds = paymentManager().cardBindSubject ?: return
        disposables.add(binds.observeOn(AndroidSchedulers.mainThread())
                .subscribe({ reload() }, AppLogger.getInstance()::logException))
    }

    fun onContentShown() {
        view?.setListElementClickable(true)
        view?.setEditTextEnabled(true)
    }

    fun setCardInfo(cardInfo: PaymentOptions.GpayCardInfo) {
        this.cardInfo = cardInfo
    }

    fun payWithToken(token: String) {
        // The token is passed on as it came; the card is whatever setCardInfo stored.
        pay(cardInfo ?: PaymentOptions.GpayCardInfo(), token)
    }

    fun onPaymentDataError() {
        callback?.showMessageRes(R.string.funds_transfer_error_message)
    }

    private fun onPaymentItem(item: PaymentItem) {
        // add_card asks the host with a null path; add_sber asks the gate for a binding with four
        // empty card fields and passes the result to the host; any other id only rechecks the
        // button.
        when (item.id) {
            "add_card" -> callback?.onAuthorizationPathReceived(null)
            "add_sber" -> disposables.add(paymentManager().createCardBinding(CardForGate("", "", "", ""))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // the bank's page returns no result to this screen: its cards load again on return
                        paymentManager().isReloadRequired = true
                        callback?.onCardGateReady(it)
                    }, ::onError))
            else -> updateActionButton()
        }
    }

    /**
     * Accepts a comma or a dot: "150,5" gives 150.5; empty or unparsable text, or no view, gives
     * 0.0, which keeps the button off.
     */
    private fun amount(): Double = view?.getCurrentValueEditText()?.text?.toString()?.replace(',', '.')?.toDoubleOrNull() ?: 0.0

    private fun updateActionButton() {
        val view = view ?: return
        val item = view.getSelectedPaymentItem().id
        // An amount of 100 with a card id turns the button on; an amount of 0, no choice, or
        // "update" turns it off.
        view.setActionButtonEnabled(amount() > 0 && item != "" && item != "update")
    }

    /** Google Pay asks its sheet first; a saved card pays at once. */
    private fun pay() {
        val view = view ?: return
        view.hideValueKeyboard()
        // No payment is made here for Google Pay: the host is told through onFundsInsufficient,
        // and payWithToken is the path that pays with a token.
        if (view.getSelectedPaymentItem().id == "google_pay") {
            callback?.onFundsInsufficient()
        } else {
            // A saved card pays with its id in cardDetails and no token.
            pay(PaymentOptions.GpayCardInfo().apply { cardDetails = view.getSelectedPaymentItem().id }, null)
        }
    }

    private fun pay(card: PaymentOptions.GpayCardInfo, token: String?) {
        val view = view ?: return
        // Locks the screen while the gate answers; onContentShown unlocks it on failure or on an
        // unpaid answer.
        view.setWaitVisible(true)
        view.setListElementClickable(false)
        view.setEditTextEnabled(false)
        disposables.add(paymentManager().createGpayCardTransaction(card, token, amount())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::onPaymentAnswer) {
                    view.setWaitVisible(false)
                    onContentShown()
                    AppLogger.getInstance().logException(it)
                    // ::pay is the no-argument overload, so a retry reads the selected item and
                    // the amount again.
                    view.showCancelErrorDialog(::pay)
                })
    }

    /** The gate's answer: a paid transaction tops the account up; any other state leaves it as it was. */
    private fun onPaymentAnswer(transaction: CashlessTransaction) {
        val view = view ?: return
        view.setWaitVisible(false)
        // Only SUCCESS counts as paid; any other status unlocks the screen for another try.
        if (transaction.status == BaseTransaction.Status.SUCCESS) {
            paid = true
            view.hideContent()
            view.showTransferConfirmed()
            // The button gets new text and, because paid is now set, calls onFinish on its next
            // click.
            view.setActionButtonText(context.getString(R.string.app_error_dialog_btn))
            // Reloads the client info held by the provider after the top-up.
            ClientInfoProvider.getInstance().refresh()
        } else {
            onContentShown()
            callback?.showMessageRes(R.string.funds_filling_unpaid)
        }
    }

    /**
     * Shared by the load failure and the card-binding failure: the error is logged, then one
     * generic message is shown.
     */
    private fun onError(error: Throwable) {
        AppLogger.getInstance().logException(error)
        callback?.showMessageRes(R.string.funds_transfer_error_message)
    }
}
