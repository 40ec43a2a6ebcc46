/*
 * Declares everything the presenter may call on the family account view: it switches among the
 * four display modes and sets the top bar, blocking and progress. It also fills the payment
 * options and the member list, runs the invite or edit form, and shows the push switches. Input
 * comes back to the presenter only through the lambdas it hands in and through getters it polls,
 * such as the selected payment items, the form's member and the switch states.
 */
package contract

import base.ActionCallback
import model.FamilyMember
import model.SelectedItem
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/** The family account screen as its presenter drives it. */
interface FamilyContract {

    /** MAIN: who pays, the members and the pushes; INVITE and EDIT: the member form; RESULT: the invite's outcome. */
    enum class DisplayMode { MAIN, INVITE, EDIT, RESULT }

    fun getDisplayMode(): DisplayMode
    fun setDisplayMode(mode: DisplayMode)
    fun setupTopBar(topBarView: TopBarView, backButtonClickListener: ActionCallback?)
    fun setTopBarTitle(title: String?)
    fun setTitles()
    fun setBlocked(blocked: Boolean)
    fun setCommonLoadProgress(show: Boolean)
    fun hideKeyboard()
    fun showSnackbar(text: String)
    fun hideSnackbar()

    /**
     * Sets up the whole payment block in one call; the chosen item comes back through listener,
     * and the nullable strings and card list may be passed as null.
     */
    fun setPaymentOptions(
        listener: (SelectedItem) -> Unit,
        addFundsClickHandler: () -> Unit,
        showAbonentPayment: Boolean,
        contractName: String?,
        contractPromisePayment: String?,
        contractBalance: String?,
        addCardEnabled: Boolean,
        shouldAddSberPayOption: Boolean,
        addCardOption: Boolean,
        paymentCards: List<PaymentCard>?,
        shouldAddBonusOption: Boolean,
        bonusBalance: String,
        debtCommissionPercent: String?
    )
    fun addUpdatingCardsOption()
    fun setAddCardEnabled(enabled: Boolean)
    fun setPaymentSubtitle(subtitle: String?)
    fun getSelectedItems(): MutableList<SelectedItem>
    fun setSelectedItems(items: MutableList<SelectedItem>)

    /**
     * A null list is accepted; edit and remove taps come back as an Int passed to the matching
     * lambda.
     */
    fun setEmployees(employees: List<ClientInfo.Employee>?, editListener: (Int) -> Unit, removeListener: (Int) -> Unit)
    fun setInviteMemberButton(buttonText: String?, enabled: Boolean, clickHandler: () -> Unit)
    fun setInviteMemberButtonState(enabled: Boolean)
    fun setInviteInputHandlers(validator: (FamilyMember) -> Unit, maskTemplate: String)
    fun setInviteMemberSendHandler(clickHandler: () -> Unit)
    fun setInviteMemberSendState(enabled: Boolean)
    fun setSendInviteButtonText(text: String)
    fun resetFamilyMember()
    fun getFamilyMember(): FamilyMember
    fun setFamilyMember(member: FamilyMember)
    fun getFamilyMemberName(): String
    fun getFamilyMemberPhone(): String
    fun showMainContent()
    fun showInviteForm(show: Boolean)
    fun showInviteResult(result: Boolean)

    /**
     * currentState gives the switch its starting position, and onChangeState receives the new
     * state on each change.
     */
    fun setOrderCreatePushHandler(onChangeState: (Boolean) -> Unit, currentState: Boolean)
    fun setOrderFinishPushHandler(onChangeState: (Boolean) -> Unit, currentState: Boolean)
    fun isOrderCreatePushChecked(): Boolean
    fun isOrderFinishPushChecked(): Boolean
}
