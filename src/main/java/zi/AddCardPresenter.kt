/*
 * Adds a payment card in one of two ways: through the in-app form, whose fields are kept here and
 * checked on each change, or through the gate's web page, opened when the screen starts with an
 * authorisation path or when binding the form's card answers with one. After the page, a card
 * counts as added only if the client's card list grew since the page opened. An added card either
 * finishes the screen at once or, when a check is required, goes through the amount dialog;
 * disposables holds the pending calls and is cleared on unbind and on going back.
 */
package zi

import android.app.Activity
import android.content.Context
import android.os.Bundle
import analytics.AddressSource
import api.PaymentRepository
import app.cardinput.CardInputView
import app.cardinput.GestureHandler
import app.payment.PaymentManager
import base.ActionCallback
import dialogs.ConfirmDialog
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import logging.AppLogger
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.payment_provider.models.CardBinding
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard
import ru.zenrenix.taxophone.provider.payment_provider.models.VerificationRequest
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import screens.ScreenNames

/**
 * Adds a bank card: takes it in the app's form and binds it at the card gate (bindCard), or shows
 * the gate's page where the bank authorises it; confirms it by the held amount where the company
 * asks for that (verifyCard).
 */
class AddCardPresenter @Inject constructor(private val context: Context) {

    /** What the host does for the presenter. */
    interface Listener {
        fun showAuthDialog()
        fun finishWithResult()
        fun onFinish()
    }

    private var view: AddCardScreenView? = null
    private var listener: Listener? = null
    private var authPath: String? = null
    private var number = ""
    private var date = ""
    private var cvv = ""
    private var holder = ""
    private var addedCard: PaymentCard? = null
    /**
     * True from sending the form until the gate answers or a failure; canGoBack refuses back while
     * it is set.
     */
    private var waiting = false

    /** The client's cards when the bank's page opened; -1 while none is open. */
    private var cardsBefore = -1
    private var authPaused = false
    private val disposables = CompositeDisposable()

    private val cardListener = object : CardInputView.Listener {
        override fun onActionDone() {
            // Done on the keyboard only submits a valid form; with an invalid one it does nothing.
            if (isFormValid()) addCard()
        }

        override fun onDateChanged(newValue: String) = update { date = newValue }
        override fun onCvvChanged(newValue: String) = update { cvv = newValue }
        override fun onHolderChanged(newValue: String) = update { holder = newValue }
        override fun onCardNumberChanged(newValue: String) = update { number = newValue }
    }

    private val pageListener = object : GestureHandler.Listener {
        override fun onAuthorizationFinished(url: String) = checkCards()
    }

    fun setAuthPath(authPath: String?) {
        this.authPath = authPath
    }

    fun bindView(view: AddCardScreenView) {
        this.view = view
    }

    fun unbindView() {
        disposables.clear()
        // clear, unlike dispose, leaves the composite usable, so after a new bindView the
        // presenter can start new calls.
        view = null
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setupTopBar(topBarView: TopBarView, action: ActionCallback) {
        view?.setupTopBar(topBarView, action, context.getString(R.string.add_card_title))
    }

    /** The gate's page when the screen was opened with one, else the app's card form. */
    fun start() {
        val view = view ?: return
        val path = authPath
        if (path != null) {
            showPage(path)
        } else {
            view.setAppTypeListener(cardListener)
            view.showActionButton(context.getString(R.string.add_card_button), true, ::addCard)
            view.setActionButtonState(false)
        }
    }

    fun initialize() {
        view?.setErrorVisible(false)
        view?.setWaitVisible(false)
    }

    fun onScreenResumed(activity: Activity, screen: Class<*>) {
        AddressSource.getInstance().setCurrentScreen(activity, ScreenNames.ADD_CARD, screen, Bundle())
    }

    fun isCardAdded() = addedCard != null

    fun canGoBack() = !waiting

    fun onGoBack() {
        disposables.clear()
    }

    /** The bank may finish the page's authorisation in its own app while this screen is away. */
    fun pauseAuthFlow() {
        authPaused = cardsBefore >= 0
    }

    fun resumeAuthFlow() {
        if (authPaused) checkCards()
        authPaused = false
    }

    fun getAuthDialogListener(): ConfirmDialog.ConfirmDialogListener = object : ConfirmDialog.ConfirmDialogListener {
        override fun onConfirm(amount: String) {
            val card = addedCard ?: return
            // The amount entered in the dialog is sent with the added card's id; a false answer
            // shows the same error as a failed call, with nothing logged.
            disposables.add(PaymentManager.getInstance().verifyCard(VerificationRequest(card.id, amount))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ verified -> if (verified) listener?.finishWithResult() else onFailed(null) }, ::onFailed))
        }

        override fun onCancel() {
            listener?.onFinish()
        }
    }

    private fun update(change: () -> Unit) {
        change()
        view?.setActionButtonState(isFormValid())
    }

    /**
     * Only digits count for number and date, so "4276-1600-1234-5678" (16 digits) and "12/27" (4
     * digits) pass; the CVV must be exactly 3 characters and the holder is not checked.
     */
    private fun isFormValid() = number.filter(Char::isDigit).length >= 16
            && date.filter(Char::isDigit).length == 4 && cvv.length == 3

    private fun addCard() {
        val view = view ?: return
        waiting = true
        view.hideError()
        view.setErrorVisible(false)
        view.setWaitVisible(true)
        view.setAddCardAppEnabled(false)
        // The number is sent with its separators stripped; date, CVV and holder go as typed.
        disposables.add(PaymentManager.getInstance().createCardBinding(CardForGate(number.filter(Char::isDigit), date, cvv, holder))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::onBinding, ::onFailed))
    }

    /** The gate keeps the card, or sends its page where the bank authorises it. */
    private fun onBinding(binding: CardBinding) {
        waiting = false
        view?.setWaitVisible(false)
        // A PaymentCard is taken first; otherwise a CardForGate carrying an authorisation path
        // opens the page, and any other answer is a failure.
        val path = (binding as? CardForGate)?.authorizationPath
        when {
            binding is PaymentCard -> onCardAdded(binding)
            path != null -> showPage(path)
            else -> onFailed(null)
        }
    }

    private fun onCardAdded(card: PaymentCard) {
        addedCard = card
        // The amount dialog's confirm handler reads addedCard, so it is set here before the dialog
        // is asked for.
        if (PaymentManager.getInstance().isCardCheckRequired) listener?.showAuthDialog() else listener?.finishWithResult()
    }

    private fun showPage(path: String) {
        val view = view ?: return
        view.hideAddCardButton()
        view.showWebPage(path, pageListener)
        // The count taken when the page opens is the baseline checkCards compares against; if this
        // load fails it is only logged and the baseline is not set.
        disposables.add(loadCards().subscribe({ cardsBefore = it.size }, AppLogger.getInstance()::logException))
    }

    /** After the bank's page: the card the gate kept meanwhile, if there is one more. */
    private fun checkCards() {
        // Without a baseline there is nothing to compare, so a page end or a resume before the
        // count arrived is ignored.
        if (cardsBefore < 0) return
        disposables.add(loadCards().subscribe({ cards ->
            if (cards.size > cardsBefore) {
                // With 2 cards before and 3 now, the baseline is reset so later page events are
                // ignored, and the last card in the list is taken as the new one; an unchanged
                // count shows the error instead.
                cardsBefore = -1
                onCardAdded(cards.last())
            } else onFailed(null)
        }, ::onFailed))
    }

    private fun loadCards() = Single.fromCallable { PaymentRepository.loadCards(false, false) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    private fun onFailed(error: Throwable?) {
        // Only real errors are logged; a null marks an answer that was not a success. waiting is
        // cleared even without a view, so back works again.
        error?.let(AppLogger.getInstance()::logException)
        waiting = false
        val view = view ?: return
        view.setWaitVisible(false)
        view.setAddCardAppEnabled(true)
        view.setErrorVisible(true)
        view.showError(context.getString(R.string.add_card_error), null, null)
    }
}
