/*
 * The view side of the top-up screen, as FundsFillingPresenter calls it: the top bar, a wait
 * overlay, the client's info and balance, the amount field, the list of ways to pay with its
 * selection, and a single action button whose text, state and click handler the presenter sets.
 */
package funds

import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import base.ActionCallback
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/** The top-up screen as its presenter drives it. */
interface FundsFillingContract {
    fun setupTopBar(topBarView: TopBarView, backButtonClickListener: ActionCallback?)
    fun setWaitViews(shadow: View, bar: ProgressBar, message: TextView)
    fun setWaitVisible(visible: Boolean)
    fun setClientInfo(info: ClientInfo)
    fun setClientInfoVisible(visible: Boolean)
    fun setUserInfoLoadVisible(visible: Boolean)
    fun setAmount(amount: String?)
    /**
     * The presenter watches this field's text and parses it as the amount, reading a comma as a
     * decimal point.
     */
    fun getCurrentValueEditText(): EditText
    fun setEditTextEnabled(enabled: Boolean)
    fun hideValueKeyboard()
    fun hideContent()

    /**
     * listener receives each picked item; the presenter passes an errorHandler that shows the
     * card-limit message, and a null commission.
     */
    fun showPaymentOptions(
        listener: (PaymentItem) -> Unit,
        showCards: Boolean,
        showGooglePay: Boolean,
        showOrderPaymentCards: Boolean,
        addCardEnabled: Boolean,
        activateSberPay: Boolean,
        paymentCards: List<PaymentCard>?,
        orderPaymentCardCommission: String?,
        errorHandler: () -> Unit
    )
    fun showUpdatingCards()
    fun scrollCardsToEnd()
    fun setAddCardEnabled(enabled: Boolean)
    fun setAddSberPayEnabled(enabled: Boolean)
    fun setListElementClickable(clickable: Boolean)
    /**
     * Its id is "" before a choice is made; the presenter keeps the pay button off for "" and for
     * "update".
     */
    fun getSelectedPaymentItem(): PaymentItem
    fun setSelectedPaymentItem(paymentItem: PaymentItem)

    fun setActionButtonText(text: String)
    fun setActionButtonVisible(visible: Boolean)
    fun setActionButtonEnabled(enabled: Boolean)
    fun setActionButtonClickListener(listener: (View) -> Unit)
    fun showTransferConfirmed()
    /**
     * The listener given is the presenter's retry of the payment.
     */
    fun showCancelErrorDialog(listener: () -> Unit)
}
