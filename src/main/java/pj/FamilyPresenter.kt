/*
 * Drives the family account screen through the FamilyContract view. initialize wires the form's
 * handlers, loadData fetches the client and its cards off the main thread, and show fills in the
 * payers, card options, members and push switches. The client kept by show is where openForm looks
 * members up, and editedId, set by openForm, decides whether sendMember adds or edits. Every
 * request goes into one CompositeDisposable, which detachView clears along with the view, so the
 * host calls attachView and setListener before initialize and loadData. After a member is added,
 * edited or removed, loadData runs again to show the server's state.
 */
package pj

import android.content.Context
import analytics.AddressSource
import api.PaymentRepository
import app.payment.PaymentManager
import clients.ClientInfoProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import config.AppConfig
import contract.FamilyContract
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import logging.AppLogger
import model.FamilyMember
import model.SelectedItem
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.CardBinding
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity
import session.SessionManager

/**
 * The family account: loads the client (getClientInfo) with its members and the cards, invites,
 * edits and removes members (changeEmployee) and keeps who pays and the owner's pushes
 * (setFamilyAccountOptions).
 */
class FamilyPresenter @Inject constructor(private val context: Context) {

    /** What the host opens for the presenter: card adding, or the card gate's page. */
    interface Listener {
        /**
         * Called with null when the client picks the add-card item. That item stays disabled until
         * onAddCardCanceled turns it back on.
         */
        fun openAddCard(familyPayToken: String?)
        /**
         * Receives the card binding created for the card gate item, after the payment manager's
         * reload flag has been set.
         */
        fun onCardGateResult(cardGateResponse: CardBinding?)
    }

    private var view: FamilyContract? = null
    private var listener: Listener? = null
    private val disposables = CompositeDisposable()
    /**
     * The last client shown. openForm looks members up in it, so it stays null until the first
     * successful load.
     */
    private var client: ClientInfo? = null

    /** The member the form edits; null while it invites a new one. */
    private var editedId: Int? = null

    fun getScreenTracker(): AddressSource = AddressSource.getInstance()

    fun getPaymentManager(): PaymentManager = PaymentManager.getInstance()

    fun getLogger(): AppLogger = AppLogger.getInstance()

    fun attachView(view: FamilyContract) {
        this.view = view
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun detachView() {
        // clear rather than dispose, so the same presenter accepts new subscriptions after a later
        // attachView.
        disposables.clear()
        view = null
    }

    fun initialize() {
        val view = view ?: return
        view.setTitles()
        // The view hands validate the form's member to switch the send button. The phone field
        // uses the configured mask.
        view.setInviteInputHandlers(::validate, AppConfig.getInstance().phoneMask)
        view.setInviteMemberSendHandler(::sendMember)
        view.setInviteMemberButton(context.getString(R.string.family_member_invite), true) { openForm(null) }
        view.showMainContent()
    }

    fun loadData() {
        val view = view ?: return
        // Progress and blocking stay on until show turns them off. On failure the error branch
        // unblocks and onError clears the progress.
        view.setCommonLoadProgress(true)
        view.setBlocked(true)
        view.addUpdatingCardsOption()
        // The client info load completes first, and only then are the cards loaded, both on the io
        // scheduler. show then reads the client from the provider that this load has just filled.
        disposables.add(ClientInfoProvider.getInstance().load()
                .andThen(Single.fromCallable { PaymentRepository.loadCards(false, false) })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ cards -> show(ClientInfoProvider.getInstance().clientInfo, cards) }, {
                    view.setBlocked(false)
                    onError(it)
                }))
    }

    fun reloadData() {
        loadData()
    }

    fun onAddCardCanceled() {
        view?.setAddCardEnabled(true)
    }

    /** Back leaves the member form or the invite's result for the main content first. */
    fun handleBackPressed(): Boolean {
        val view = view ?: return false
        // In MAIN the presenter does nothing and returns false, so the host handles back itself.
        // Otherwise returning true marks the press as consumed.
        if (view.getDisplayMode() == FamilyContract.DisplayMode.MAIN) return false
        view.hideKeyboard()
        view.showMainContent()
        view.setDisplayMode(FamilyContract.DisplayMode.MAIN)
        return true
    }

    private fun show(client: ClientInfo, cards: List<PaymentCard>) {
        val view = view ?: return
        // Stored before the view is filled, so the member handlers below find this same client.
        this.client = client
        view.setCommonLoadProgress(false)
        view.setBlocked(false)
        view.setSelectedItems(client.familyPaymentItems.map { SelectedItem(it) }.toMutableList())
        val payments = PaymentManager.getInstance()
        // Picking an item goes to onPaymentItem, and the second callback opens a new funds-filling
        // screen. Amounts are formatted by the payment manager.
        view.setPaymentOptions(::onPaymentItem, { FundsFillingActivity.launchNewOrder(context, null) },
                client.hasAccount(), client.accountId, null, payments.formatAmount(client.balance),
                true, false, AppConfig.getInstance().isPaymentsEnabled, cards,
                client.hasBonuses(), payments.formatAmount(client.bonusBalance), null)
        // Each member row opens its edit form or removes the member, both by id.
        view.setEmployees(client.employees, ::openForm, ::removeMember)
        // Toggling either push switch sends the whole option set again, read back from the view.
        view.setOrderCreatePushHandler({ sendOptions() }, client.isFamilyOrderCreatePush)
        view.setOrderFinishPushHandler({ sendOptions() }, client.isFamilyOrderFinishPush)
    }

    /**
     * Only the add-card and card gate items open something. Any other item is a payer choice and
     * sends the options at once.
     */
    private fun onPaymentItem(item: SelectedItem) {
        when (item.id) {
            "add_card" -> {
                // Disabled so a second tap cannot open card adding twice.
                view?.setAddCardEnabled(false)
                listener?.openAddCard(null)
            }
            "add_sber" -> disposables.add(PaymentManager.getInstance().createCardBinding(CardForGate("", "", "", ""))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // the bank's page returns no result to this screen: its cards load again on return
                        PaymentManager.getInstance().isReloadRequired = true
                        listener?.onCardGateResult(it)
                    }, ::onError))
            else -> sendOptions()
        }
    }

    /** Who pays and the owner's pushes, as the view shows them now. */
    private fun sendOptions() {
        val view = view ?: return
        val options = JsonObject()
        // The body holds the view's current state. For example, two selected items a and b give
        // family_payment_items [a, b] alongside both push flags.
        options.add("family_payment_items", JsonArray().apply { view.getSelectedItems().forEach { add(it.id) } })
        options.addProperty("family_order_create_push", view.isOrderCreatePushChecked())
        options.addProperty("family_order_finish_push", view.isOrderFinishPushChecked())
        // The success result is ignored; only a failure reaches onError and the snackbar.
        disposables.add(TaxophoneApi.data(TaxophoneApi.service().setFamilyAccountOptions(
                TaxophoneApi.url("setFamilyAccountOptions"), SessionManager.getInstance().sessionId, options))
                .subscribe({ }, ::onError))
    }

    /** The form for a new member (id null) or for the member of the id, filled in. */
    private fun openForm(id: Int?) {
        val view = view ?: return
        // A null id, or an id no member has, leaves employee null and opens the invite form.
        // editedId then becomes null as well, so sendMember adds.
        val employee = client?.employees?.firstOrNull { it.id == id }
        editedId = employee?.id
        if (employee == null) {
            view.resetFamilyMember()
        } else {
            // A missing name or phone is shown as empty text.
            view.setFamilyMember(FamilyMember().apply { name = employee.name ?: ""; phone = employee.phone ?: "" })
        }
        view.setDisplayMode(if (employee == null) FamilyContract.DisplayMode.INVITE else FamilyContract.DisplayMode.EDIT)
        view.setSendInviteButtonText(context.getString(
                if (employee == null) R.string.family_member_invite_send else R.string.family_member_save))
        // Editing starts with send enabled because the fields are already filled. Inviting starts
        // disabled until validate accepts the input.
        view.setInviteMemberSendState(employee != null)
        view.showInviteForm(employee != null)
    }

    private fun validate(member: FamilyMember) {
        val config = AppConfig.getInstance()
        // Needs a name and a normalized phone longer than the normalized phone prefix, so a field
        // holding only the prefix keeps send off.
        view?.setInviteMemberSendState(member.name.isNotEmpty()
                && config.normalizePhone(member.phone).length > config.normalizePhone(config.phonePrefix).length)
    }

    private fun sendMember() {
        val view = view ?: return
        val body = JsonObject()
        // Editing sends action edit with the member's id; inviting sends action add with no id.
        body.addProperty("action", if (editedId == null) "add" else "edit")
        editedId?.let { body.addProperty("id", it) }
        body.addProperty("name", view.getFamilyMemberName())
        body.addProperty("phone", AppConfig.getInstance().normalizePhone(view.getFamilyMemberPhone()))
        // Captured before the request, so the result is handled for the action that was actually
        // sent, whatever editedId becomes later.
        val inviting = editedId == null
        view.hideKeyboard()
        view.setBlocked(true)
        disposables.add(changeEmployee(body).subscribe({
            view.setBlocked(false)
            // An invite shows the success result page, while an edit returns to the main content.
            // Both then reload the data.
            if (inviting) {
                view.setDisplayMode(FamilyContract.DisplayMode.RESULT)
                view.showInviteResult(true)
            } else {
                view.setDisplayMode(FamilyContract.DisplayMode.MAIN)
                view.showMainContent()
            }
            loadData()
        }, {
            view.setBlocked(false)
            // A failed invite shows the failure on the result page. A failed edit keeps the form
            // and shows the error in a snackbar.
            if (inviting) {
                view.setDisplayMode(FamilyContract.DisplayMode.RESULT)
                view.showInviteResult(false)
            } else {
                onError(it)
            }
        }))
    }

    private fun removeMember(id: Int) {
        val body = JsonObject()
        body.addProperty("action", "remove")
        body.addProperty("id", id)
        // No blocking or progress here; the list refreshes only after the server confirms the
        // removal.
        disposables.add(changeEmployee(body).subscribe({ loadData() }, ::onError))
    }

    /**
     * Shared by sendMember and removeMember: posts the body with the current session id.
     */
    private fun changeEmployee(body: JsonObject) = TaxophoneApi.data(TaxophoneApi.service().changeEmployee(
            TaxophoneApi.url("changeEmployee"), SessionManager.getInstance().sessionId, body))

    private fun onError(error: Throwable) {
        AppLogger.getInstance().logException(error)
        view?.setCommonLoadProgress(false)
        // Falls back to the invite error text when the error has no message.
        view?.showSnackbar(error.message ?: context.getString(R.string.family_member_invite_error))
    }
}
