/*
 * Builds the family screen as an Android view that a FamilyContract caller drives. It has three
 * layouts: the main content (payment options, family members and two push switches), an invite
 * form, and an invite result. showMainContent, showInviteForm and showInviteResult switch between
 * them only by changing visibility; the stored displayMode is separate, and none of those methods
 * change it. setPaymentOptions rebuilds the payment rows. Tapping a row toggles an entry in
 * selectedItems, restyles what depends on it, and then calls the caller's listener. Edits in the
 * invite form are copied into familyMember and passed to a validator. setBlocked shows an overlay
 * and clears inputEnabled, which every click handler checks.
 */
package ru.zenrenix.taxophone.ui.family

import android.content.Context
import android.graphics.drawable.Animatable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import butterknife.BindView
import butterknife.ButterKnife
import base.ActionCallback
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import contract.FamilyContract
import routing.MaskFactory
import app.mask.parser.UnderscoreDigitSlotsParser
import app.mask.slots.PredefinedMasks
import app.route.RouteController
import app.route.BaseRouteController
import model.FamilyMember
import model.SelectedItem
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthConstants
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard
import ru.zenrenix.taxophone.ui.family.views.EmployeeItemView
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.view.CashLessView
import ru.zenrenix.taxophone.view.view.PaymentCardView
import ru.zenrenix.taxophone.view.view.TaxophoneCheckbox
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import topbar.BackgroundType

class FamilyView(context: Context) : BaseView(context), FamilyContract {

    @BindView(R.id.scroll_view)
    lateinit var scrollView: NestedScrollView

    @BindView(R.id.root_layout)
    lateinit var rootLayout: ConstraintLayout

    @BindView(R.id.family_payments_title_text_view)
    lateinit var familyPaymentsTitleTextView: TextView

    @BindView(R.id.family_payments_subtitle_text_view)
    lateinit var familyPaymentsSubtitleTextView: TextView

    @BindView(R.id.payments_delimiter_view)
    lateinit var paymentsDelimiterView: View

    @BindView(R.id.family_payments_title_divider_view)
    lateinit var familyPaymentsTitleDividerView: View

    @BindView(R.id.family_payments_subtitle_divider_view)
    lateinit var familyPaymentsSubtitleDividerView: View

    @BindView(R.id.push_delimiter_view)
    lateinit var pushDelimiterView: View

    @BindView(R.id.family_push_title_text_view)
    lateinit var familyPushTitleTextView: TextView

    @BindView(R.id.family_push_title_divider_view)
    lateinit var familyPushTitleDividerView: View

    @BindView(R.id.family_push_subtitle_text_view)
    lateinit var familyPushSubtitleTextView: TextView

    @BindView(R.id.family_members_title_text_view)
    lateinit var familyMembersTitleTextView: TextView

    @BindView(R.id.family_members_subtitle_text_view)
    lateinit var familyMembersSubtitleTextView: TextView

    @BindView(R.id.family_order_create_push)
    lateinit var familyOrderCreatePush: TaxophoneCheckbox

    @BindView(R.id.family_order_finish_push)
    lateinit var familyOrderFinishPush: TaxophoneCheckbox

    @BindView(R.id.payments_container_layout)
    lateinit var paymentsContainerLayout: LinearLayout

    @BindView(R.id.family_members_layout)
    lateinit var familyMembersLayout: LinearLayout

    @BindView(R.id.white_flap)
    lateinit var whiteFlap: View

    @BindView(R.id.action_in_progress)
    lateinit var actionInProgress: ProgressBar

    @BindView(R.id.invite_family_member_button)
    lateinit var inviteFamilyMemberButton: Button
    @BindView(R.id.invite_family_member_send_button)
    lateinit var inviteFamilyMemberSendButton: Button
    @BindView(R.id.phone_text_input)
    lateinit var phoneTextInput: TextInputEditText
    @BindView(R.id.name_text_input)
    lateinit var nameTextInput: TextInputEditText
    @BindView(R.id.family_invite_result_image)
    lateinit var familyInviteResultImage: ImageView
    @BindView(R.id.family_invite_result_comment)
    lateinit var familyInviteResultComment: TextView

    /**
     * This is only stored and returned. The show* methods never change it, so the caller must keep
     * it in step with the layout it shows.
     */
    private var displayMode: FamilyContract.DisplayMode = FamilyContract.DisplayMode.MAIN
    override fun getDisplayMode() = displayMode

    override fun setDisplayMode(mode: FamilyContract.DisplayMode) {
        displayMode = mode
    }

    /**
     * Set by setupTopBar. setTopBarTitle reads it, so calling setTopBarTitle first throws
     * UninitializedPropertyAccessException.
     */
    lateinit var topBarView: TopBarView

    /**
     * These fields hold the most recent row of each kind created by setPaymentOptions. The update
     * methods return early while the matching field is still null.
     */
    private var cashLessView: CashLessView? = null
    private var bonusView: PaymentCardView? = null

    private var sberPayView: PaymentCardView? = null
    private var addCardView: PaymentCardView? = null
    /**
     * Set only by addUpdatingCardsOption. The row it points to leaves the screen when
     * setPaymentOptions calls removeAllViews.
     */
    private var updatingCardsView: PaymentCardView? = null

    /**
     * The mask controller attached to phoneTextInput. showInviteForm(false) detaches it, clears
     * the phone text, and then attaches it again.
     */
    private var phoneMaskWatcher: BaseRouteController? = null
    /**
     * Snapshots taken when setBlocked(true) runs, and restored when setBlocked(false) runs. While
     * a snapshot is still null it restores as false. So setBlocked(false) before any block leaves
     * both invite buttons disabled.
     */
    private var inviteButtonWasEnabled: Boolean? = null
    private var sendButtonWasEnabled: Boolean? = null

    /**
     * The invite draft. The text watchers write into whatever object this field holds when an edit
     * happens. After setFamilyMember, edits go into the new object, and the previous one stops
     * changing.
     */
    private var familyMember: FamilyMember = FamilyMember()

    /**
     * Cleared and refilled by addPaymentCards, with one view per card. Its only other use is the
     * non-empty guard in updatePaymentCardView.
     */
    private val paymentCardViews = ArrayList<PaymentCardView>()

    private var snackbar: Snackbar? = null

    /**
     * Every click, switch and button handler in this view checks this flag. Only setBlocked
     * changes it.
     */
    private var inputEnabled = true
    /**
     * Matching uses contains and remove, which rely on equals. A new SelectedItem(id) finds an
     * existing entry only if SelectedItem equality covers the id. setSelectedItems stores a copy,
     * but getSelectedItems returns this live list.
     */
    private var selectedItems = ArrayList<SelectedItem>()

    init {
        initView()
    }

    /**
     * Inflation must come before ButterKnife.bind, because binding looks up the ids inside this
     * view's own hierarchy. The bound scroll view is then passed to the base class.
     */
    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_family_view, this, true)
        ButterKnife.bind(this)
        setScrollableView(scrollView)
    }

    /**
     * Appends a greyed bank-card row with its progress indicator turned on, after the rows already
     * present. Nothing here removes it. The next setPaymentOptions clears it along with every
     * other row.
     */
    override fun addUpdatingCardsOption() {
        val cardView = PaymentCardView(context)
        cardView.setCardIcon(
            BitmapUtils.getTintedDrawable(
                R.drawable.ic_bank_card,
                R.color.icon_disabled_color
            ),
            false,
            false
        )
        cardView.setTitle(R.string.select_payment_options_updating_cards)
        cardView.setActiveTitle(false)
        cardView.setCardProgress(true)
        cardView.setRemoveCardImageVisibility(false)
        updatingCardsView = cardView

        paymentsContainerLayout.addView(cardView)
    }

    /**
     * Keeps the top bar for later title changes. The back callback may be null, in which case a
     * click does nothing. refresh is called after all the settings so they apply together.
     */
    override fun setupTopBar(topBarView: TopBarView, backButtonClickListener: ActionCallback?) {
        this.topBarView = topBarView

        topBarView.setShouldShowTitle(true)
        topBarView.setButtonsVisibility(true, false)
        topBarView.resetButtons()
        topBarView.setBackgroundType(BackgroundType.WHITE)
        topBarView.setBackBackgroundType(BackgroundType.WHITE)
        topBarView.setClickListener {
            backButtonClickListener?.call()
        }
        topBarView.setTitle(topBarView.context.getString(R.string.nav_item_favorites_family_msg))
        topBarView.refresh()
    }

    override fun hideSnackbar() {
        snackbar?.dismiss()
    }

    /**
     * Hides the keyboard from whichever input has focus. If neither input has focus, it uses this
     * view.
     */
    override fun hideKeyboard() {
        when {
            nameTextInput.hasFocus() -> hideKeyboardFrom(nameTextInput)
            phoneTextInput.hasFocus() -> hideKeyboardFrom(phoneTextInput)
            else -> hideKeyboardFrom(this@FamilyView)
        }
    }

    /**
     * Calls must alternate. A second setBlocked(true) would snapshot the already disabled buttons
     * (false), and the next unblock would then leave them disabled. Only isEnabled is restored,
     * not clickable or focusable. Only the invite button gets the 0.15 alpha.
     */
    override fun setBlocked(blocked: Boolean) {
        if (blocked) {
            inputEnabled = false
            whiteFlap.visibility = View.VISIBLE
            inviteFamilyMemberButton.alpha = 0.15f
            familyOrderCreatePush.isEnabled = false
            familyOrderFinishPush.isEnabled = false
            inviteButtonWasEnabled = inviteFamilyMemberButton.isEnabled
            inviteFamilyMemberButton.isEnabled = false
            sendButtonWasEnabled = inviteFamilyMemberSendButton.isEnabled
            inviteFamilyMemberSendButton.isEnabled = false
        } else {
            whiteFlap.visibility = View.GONE
            inviteFamilyMemberButton.alpha = 1f
            familyOrderCreatePush.isEnabled = true
            familyOrderFinishPush.isEnabled = true
            inviteFamilyMemberButton.isEnabled = inviteButtonWasEnabled ?: false
            inviteFamilyMemberSendButton.isEnabled = sendButtonWasEnabled ?: false
            inputEnabled = true
        }
    }

    /**
     * The hints go on the TextInputLayout two levels above each edit text. If the layout nests the
     * fields differently, the cast throws ClassCastException. The push checkboxes get a plain
     * title and no description.
     */
    override fun setTitles() {
        familyPaymentsTitleTextView.setText(R.string.family_payments_title)
        familyPaymentsSubtitleTextView.setText(R.string.family_payments_subtitle)
        familyMembersTitleTextView.setText(R.string.family_members_title)
        familyPushTitleTextView.setText(R.string.push_request)
        familyPushSubtitleTextView.setText(R.string.family_members_push_subtitle)
        familyOrderCreatePush.setTitleText(R.string.family_members_push_create_order)
        familyOrderCreatePush.setTitleStyleBold(false)
        familyOrderCreatePush.setDescText(null)
        familyOrderFinishPush.setTitleText(R.string.family_members_push_finish_order)
        familyOrderFinishPush.setTitleStyleBold(false)
        familyOrderFinishPush.setDescText(null)
        (nameTextInput.parent.parent as TextInputLayout).hint = context.getString(R.string.family_members_phone_hint)
        (phoneTextInput.parent.parent as TextInputLayout).hint = context.getString(R.string.auth_view_phone_hint)
    }

    override fun setCommonLoadProgress(show: Boolean) {
        actionInProgress.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Enabled, clickable and focusable are changed together. setBlocked later touches only
     * isEnabled, and restores it from its snapshot.
     */
    override fun setInviteMemberSendState(enabled: Boolean) {
        inviteFamilyMemberSendButton.isEnabled = enabled
        inviteFamilyMemberSendButton.isClickable = enabled
        inviteFamilyMemberSendButton.isFocusable = enabled
    }

    override fun setSendInviteButtonText(text: String) {
        inviteFamilyMemberSendButton.text = text
    }

    /**
     * Unlike the invite button, this handler does not check inputEnabled. During a block it relies
     * on setBlocked having disabled the button.
     */
    override fun setInviteMemberSendHandler(clickHandler: () -> Unit) {
        inviteFamilyMemberSendButton.setOnClickListener {
            clickHandler.invoke()
        }
    }

    override fun resetFamilyMember() {
        familyMember = FamilyMember()
    }

    override fun getFamilyMember() = familyMember

    override fun setFamilyMember(member: FamilyMember) {
        familyMember = member
    }

    /**
     * These read the fields directly, trimmed. They do not go through familyMember.
     */
    override fun getFamilyMemberName() = nameTextInput.text.toString().trim()

    override fun getFamilyMemberPhone() = phoneTextInput.text.toString().trim()

    /**
     * Each call adds another pair of validation watchers and attaches a new mask controller.
     * Calling it twice would run the validator twice per edit.
     */
    override fun setInviteInputHandlers(validator: (FamilyMember) -> Unit, maskTemplate: String) {
        setPhoneMaskAndWatcher(maskTemplate)
        addValidationWatcher(nameTextInput, validator)
        addValidationWatcher(phoneTextInput, validator)
    }

    /**
     * The click is forwarded only while inputEnabled is true. The enabled state is applied before
     * the text and listener.
     */
    override fun setInviteMemberButton(buttonText: String?, enabled: Boolean, clickHandler: () -> Unit) {
        setInviteMemberButtonState(enabled)
        inviteFamilyMemberButton.text = buttonText
        inviteFamilyMemberButton.setOnClickListener {
            if (inputEnabled) {
                clickHandler.invoke()
            }
        }
    }

    /**
     * A null or empty subtitle hides the view and clears its text. showMainContent later decides
     * visibility from this text, so the text is what carries the state across screen switches.
     */
    override fun setPaymentSubtitle(subtitle: String?) {
        if (!subtitle.isNullOrEmpty()) {
            familyMembersSubtitleTextView.text = subtitle
            familyMembersSubtitleTextView.visibility = View.VISIBLE
        } else {
            familyMembersSubtitleTextView.text = null
            familyMembersSubtitleTextView.visibility = View.GONE
        }
    }

    override fun isOrderCreatePushChecked(): Boolean {
        return familyOrderCreatePush.isChecked()
    }

    override fun isOrderFinishPushChecked(): Boolean {
        return familyOrderFinishPush.isChecked()
    }

    /**
     * Copies the list, so later toggles here do not change the caller's list.
     */
    override fun setSelectedItems(items: MutableList<SelectedItem>) {
        selectedItems = ArrayList(items)
    }

    override fun setTopBarTitle(title: String?) {
        topBarView.setTitle(title)
        topBarView.refresh()
    }

    override fun getSelectedItems() = selectedItems

    /**
     * Rows are rebuilt in a fixed order: cashless contract, bonus, SberPay, saved cards, then add
     * card. Cards and the add-card row appear only when addCardOption is true. The SberPay row
     * also receives addCardOption as its enable flag. selectedItems is not reset here, so rows are
     * styled from the current selection; call setSelectedItems first to show a preset choice.
     */
    override fun setPaymentOptions(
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
    ) {
        paymentsContainerLayout.removeAllViews()

        if (showAbonentPayment) {
            addCashLessOption(listener, addFundsClickHandler, contractName, contractPromisePayment, contractBalance)
        }

        if (shouldAddBonusOption) {
            addBonusOption(listener, bonusBalance)
        }

        if (shouldAddSberPayOption) {
            addSberPayOption(listener, addCardOption)
        }

        if (addCardOption) {
            addPaymentCards(listener, paymentCards, debtCommissionPercent)
            addAddCardOption(listener, addCardEnabled)
        }
    }

    /**
     * Only the add-card row's look and clickable flag change here. Its click listener keeps the
     * addCardEnabled value captured when addAddCardOption built it. Without an add-card row, this
     * does nothing.
     */
    override fun setAddCardEnabled(enabled: Boolean) {
        val cardView = addCardView ?: return

        if (enabled) {
            cardView.setTitle(R.string.select_payment_options_add_card)
            cardView.setCardIcon(BitmapUtils.getActiveDrawable(R.drawable.ic_add_card), false, false)

            cardView.setActiveTitle(true)
            cardView.setCheckIcon(BitmapUtils.getActiveDrawable(R.drawable.ic_add_bank_card))
            cardView.setClickable(true)
        } else {
            cardView.setCardIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_add_card, R.color.icon_disabled_color), false, false)
            cardView.setActiveTitle(false)
            cardView.setCheckIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_add_bank_card, R.color.footer_button_view_disabled_color))
            cardView.setClickable(false)
        }

    }

    /**
     * A null or empty list adds no card rows. paymentCardViews is still cleared in that case.
     */
    private fun addPaymentCards(
        paymentCardsChooser: (SelectedItem) -> Unit,
        paymentCards: List<PaymentCard>?,
        debtCommissionPercent: String?
    ) {
        paymentCardViews.clear()
        paymentCards?.takeIf { it.isNotEmpty() }?.forEach { addPaymentCard(paymentCardsChooser, it, debtCommissionPercent) }
    }

    /**
     * Tapping a card toggles its id. If the remaining selection is not paid, the whole selection
     * is cleared. For example, [bonus, card1] minus card1 leaves [bonus], which is not paid, so
     * the list becomes [] and the bonus row is restyled as unselected. The card's own row is not
     * restyled on click.
     */
    private fun addPaymentCard(
        paymentCardsChooser: (SelectedItem) -> Unit,
        paymentCard: PaymentCard,
        debtCommissionPercent: String?
    ) {
        val cardView = PaymentCardView(context)

        cardView.setClickListener {
            if (!inputEnabled) return@setClickListener

            val newItem = SelectedItem(paymentCard.cardId)
            if (!isItemSelected(newItem)) {
                addSelectedItem(newItem)
            } else {
                removeSelectedItem(newItem)
            }
            if (!hasPaidSelection()) {
                selectedItems.clear()
                updateBonusView()
            }
            paymentCardsChooser.invoke(newItem)
        }
        cardView.setTitle(paymentCard.mask)
        // The commission note appears for any other text. "1.5" shows it, "0" and "" hide it, and
        // "0.0" still shows it.
        if (debtCommissionPercent != null && debtCommissionPercent != "0" && debtCommissionPercent != "") {
            cardView.setComment(
                context.getString(
                    R.string.select_payment_options_card_commission,
                    debtCommissionPercent
                )
            )
        }
        cardView.setRemoveCardImageVisibility(false)
        paymentCardViews.add(cardView)
        paymentsContainerLayout.addView(cardView)
        // This runs after the view is added to paymentCardViews, because updatePaymentCardView
        // returns early while that list is empty.
        updatePaymentCardView(cardView, paymentCard)
    }

    /**
     * Tapping emits SelectedItem("add_card") without adding it to selectedItems. When
     * addCardEnabled was false at build time, tapping shows the card-limit snackbar instead.
     */
    private fun addAddCardOption(paymentCardsChooser: (SelectedItem) -> Unit, addCardEnabled: Boolean) {
        val cardView = PaymentCardView(context)
        cardView.setClickListener {
            if (inputEnabled) {
                if (addCardEnabled) {
                    paymentCardsChooser.invoke(SelectedItem("add_card"))
                } else {
                    showCardLimitError()
                }
            }
        }
        cardView.setRemoveCardImageVisibility(false)
        cardView.setAddOptionStyle()
        addCardView = cardView
        paymentsContainerLayout.addView(cardView)

        updateAddCardOption()
    }

    /**
     * The flag passed here is addCardOption from setPaymentOptions. When it is false, tapping
     * shows the card-limit snackbar instead of emitting SelectedItem("add_sber"). Nothing is added
     * to selectedItems.
     */
    private fun addSberPayOption(paymentCardsChooser: (SelectedItem) -> Unit, addCardEnabled: Boolean) {
        val cardView = PaymentCardView(context)
        cardView.setClickListener {
            if (inputEnabled) {
                if (addCardEnabled) {
                    paymentCardsChooser.invoke(SelectedItem("add_sber"))
                } else {
                    showCardLimitError()
                }
            }
        }
        cardView.setRemoveCardImageVisibility(false)
        cardView.setAddOptionStyle()
        sberPayView = cardView
        paymentsContainerLayout.addView(cardView)

        updateSberPayView()
    }

    private fun showCardLimitError() {
        showSnackbar(context.getString(R.string.activity_add_card_limit))
    }

    private fun updateSberPayView() {
        val cardView = sberPayView ?: return

        cardView.setTitle(R.string.add_sber_pay)
        cardView.setCardIcon(BitmapUtils.getDrawable(R.drawable.ic_sberpay_logo_04), true, true)
        cardView.setActiveTitle(true)
        cardView.setCheckIcon(BitmapUtils.getActiveDrawable(R.drawable.ic_add_bank_card))
        cardView.setClickable(true)
    }

    /**
     * The bonus can be toggled only while something is already selected, so with an empty
     * selection a tap does nothing and the listener is not called. The click does not call
     * updateBonusView, so the row keeps its look until something else restyles it.
     */
    private fun addBonusOption(
        paymentCardsChooser: (SelectedItem) -> Unit,
        bonusOption: String
    ) {
        val cardView = PaymentCardView(context)
        bonusView = cardView
        val bonusSelectedItem = SelectedItem("bonus")

        cardView.setTitle(R.string.select_payment_options_bonus)
        cardView.setAmount(bonusOption)
        cardView.setRemoveCardImageVisibility(false)
        cardView.setClickListener {
            if (!inputEnabled) return@setClickListener
            if (selectedItems.isNotEmpty()) {
                if (!isItemSelected(bonusSelectedItem)) {
                    addSelectedItem(bonusSelectedItem)
                } else {
                    removeSelectedItem(bonusSelectedItem)
                }
                paymentCardsChooser.invoke(bonusSelectedItem)
            }
        }
        paymentsContainerLayout.addView(cardView)

        updateBonusView()
    }

    /**
     * Toggles the "cash_less" entry the same way card rows do, including clearing the selection
     * when no paid item remains. The top-up link is forwarded only while cashless is selected and
     * input is enabled.
     */
    private fun addCashLessOption(
        paymentCardsChooser: (SelectedItem) -> Unit,
        topUpCallback: () -> Unit,
        contractName: String?,
        contractPromisePayment: String?,
        contractBalance: String?
    ) {
        val cardView = CashLessView(context)
        cashLessView = cardView

        cardView.setTitle(R.string.activity_balance_item_client_type_individual)
        cardView.setSubTitle(contractName)
        cardView.setComment(contractPromisePayment)
        cardView.setAmount(contractBalance)

        val cashLessSelectedItem = SelectedItem("cash_less")
        cardView.setClickListener {
            if (!inputEnabled) return@setClickListener

            if (!isItemSelected(cashLessSelectedItem)) {
                addSelectedItem(cashLessSelectedItem)
            } else {
                removeSelectedItem(cashLessSelectedItem)
            }
            if (!hasPaidSelection()) {
                selectedItems.clear()
                updateBonusView()
            }
            paymentCardsChooser.invoke(cashLessSelectedItem)
        }
        cardView.setAddFundsClickListener {
            if (inputEnabled && isItemSelected(cashLessSelectedItem)) {
                topUpCallback.invoke()
            }
        }

        paymentsContainerLayout.addView(cardView)

        updateCashLessView()
    }

    private fun isItemSelected(item: SelectedItem) = selectedItems.contains(item)
    private fun removeSelectedItem(item: SelectedItem) {
        selectedItems.remove(item)
    }

    /**
     * The contains check keeps ids unique, so removeSelectedItem's single remove is enough to
     * clear an entry.
     */
    private fun addSelectedItem(item: SelectedItem) {
        if (!selectedItems.contains(item)) {
            selectedItems.add(item)
        }
    }

    /**
     * Icon choice: Visa gets the Visa logo, any non-Mastercard gets a generic card, and Mastercard
     * gets its logo. A selected card gets the full-colour or active icon, a checked box and alpha
     * 1. An unselected card gets a grey tint, an empty radio and alpha 0.5.
     */
    private fun updatePaymentCardView(cardView: PaymentCardView, paymentCard: PaymentCard) {
        if (paymentCardViews.isEmpty()) return

        fun setAddCardState(isActive: Boolean) {
            cardView.setActiveTitle(isActive)
            cardView.setCheckIcon(
                if (isActive) BitmapUtils.getActiveDrawable(R.drawable.icon_checkbox_active)
                else ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
                )
            cardView.setAlpha(
                if (isActive) ENABLED_ALPHA else DISABLED_ALPHA
            )
        }

        val isSelectedItem = isItemSelected(SelectedItem(paymentCard.cardId))

        if (paymentCard.isVisa) {
            @DrawableRes val drawableRes = R.drawable.ic_visa
            cardView.setCardIcon(
                if (isSelectedItem) ContextCompat.getDrawable(context, drawableRes)
                else BitmapUtils.getTintedDrawable(drawableRes, R.color.icon_disabled_color),
                false,
                false
            )
        } else if (!paymentCard.isMastercard) {
            @DrawableRes val drawableRes = R.drawable.ic_bank_card
            cardView.setCardIcon(
                if (isSelectedItem) BitmapUtils.getActiveDrawable(R.drawable.ic_bank_card)
                else BitmapUtils.getTintedDrawable(drawableRes, R.color.icon_disabled_color),
                false,
                false
            )
        } else {
            @DrawableRes val drawableRes = R.drawable.ic_mastercard
            cardView.setCardIcon(
                if (isSelectedItem) ContextCompat.getDrawable(context, drawableRes)
                else BitmapUtils.getTintedDrawable(drawableRes, R.color.icon_disabled_color),
                false,
                false
            )
        }

        setAddCardState(isSelectedItem)
    }

    /**
     * Always applies the active style, whatever addCardEnabled was.
     */
    private fun updateAddCardOption() {
        val addCardView = addCardView ?: return

        addCardView.setTitle(R.string.select_payment_options_add_card)
        addCardView.setCardIcon(BitmapUtils.getActiveDrawable(R.drawable.ic_add_card), false, false)
        addCardView.setActiveTitle(true)
        addCardView.setCheckIcon(BitmapUtils.getActiveDrawable(R.drawable.ic_add_bank_card))
        addCardView.setClickable(true)
    }

    /**
     * Selection is read from selectedItems each time. A selected bonus gets the active title,
     * amount, icon and checkbox at alpha 1; otherwise everything is greyed at alpha 0.5. Without a
     * bonus row, this returns before styling.
     */
    private fun updateBonusView() {
        val isBonusSelected = isItemSelected(SelectedItem("bonus"))

        val cardView = bonusView ?: return
        cardView.setActiveTitle(isBonusSelected)
        cardView.setActiveAmount(isBonusSelected)
        cardView.setCheckIcon(
            if (isBonusSelected) {
                BitmapUtils.getActiveDrawable(R.drawable.icon_checkbox_active)
            } else {
                ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
            }
        )
        cardView.setCardIcon(
            if (isBonusSelected) BitmapUtils.getActiveDrawable(R.drawable.ic_bonus)
            else BitmapUtils.getTintedDrawable(R.drawable.ic_bonus, R.color.icon_disabled_color),
            false,
            false
        )
        cardView.setCheckIcon(
            if (isBonusSelected) {
                BitmapUtils.getActiveDrawable(R.drawable.icon_checkbox_active)
            } else {
                ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
            }
        )
        cardView.setAlpha(
            if (isBonusSelected) ENABLED_ALPHA else DISABLED_ALPHA
        )
    }

    /**
     * Same styling rules as the bonus row, applied to the cashless row's title, icon and checkbox.
     */
    private fun updateCashLessView() {
        val isCashLessSelected =  isItemSelected(SelectedItem("cash_less"))
        val cardView = cashLessView ?: return

        cardView.setActiveTitle(isCashLessSelected)
        cardView.setIcon(
            if (isCashLessSelected) BitmapUtils.getActiveDrawable(R.drawable.ic_individual)
            else BitmapUtils.getTintedDrawable(R.drawable.ic_individual, R.color.icon_disabled_color)
        )
        cardView.setCheckIcon(
            if (isCashLessSelected) {
                BitmapUtils.getActiveDrawable(R.drawable.icon_checkbox_active)
            } else {
                ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
            }
        )
        cardView.setAlpha(
            if (isCashLessSelected) ENABLED_ALPHA else DISABLED_ALPHA
        )
    }


    // True when anything other than the bonus option alone is selected
    private fun hasPaidSelection() = when {
        // Examples: [] gives false, [bonus] gives false, [card1] gives true, and [bonus, card1]
        // gives true.
        selectedItems.size > 1 -> true
        selectedItems.isEmpty() -> false
        else -> selectedItems[0].id != "bonus"
    }

    /**
     * Watchers also fire on setText calls made from code. So the fields that showInviteForm fills
     * or clears are copied into familyMember and validated too.
     */
    private fun addValidationWatcher(editText: TextInputEditText, validateFamilyMember: (FamilyMember) -> Unit) {
        editText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                onInputTextChanged()
                validateFamilyMember.invoke(familyMember)
            }

            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) { }

        })
    }

    /**
     * Both fields are copied on every edit, so a change to either one keeps the whole draft in
     * step with the screen.
     */
    private fun onInputTextChanged() {
        familyMember.name = nameTextInput.text.toString().trim()
        familyMember.phone = phoneTextInput.text.toString().trim()
    }

    /**
     * The mask's placeholder characters are swapped for slot characters before parsing. A null
     * mask falls back to a single free slot. Each call builds a new controller and stores it in
     * phoneMaskWatcher.
     */
    private fun setPhoneMaskAndWatcher(mask: String?) {
        val maskSlots = mask?.let {
            val maskString = it.replace(AuthConstants.MASK_PLACEHOLDER.toString(), AuthConstants.SLOT_PLACEHOLDER.toString())
            UnderscoreDigitSlotsParser().parse(maskString)
        } ?: PredefinedMasks.SINGLE_SLOT

        val textWatcher = MaskFactory.create(maskSlots)

        phoneMaskWatcher = RouteController(textWatcher).apply {
            attachTo(phoneTextInput)
        }
    }

    /**
     * Does nothing until setPhoneMaskAndWatcher has run.
     */
    private fun clearPhoneMask() {
        phoneMaskWatcher?.detach()
    }

    private fun applyPhoneMask() {
        phoneMaskWatcher?.attachTo(phoneTextInput)
    }

    override fun onViewReady() {
    }

    /**
     * Enabled, clickable and focusable are changed together. setBlocked only snapshots and
     * restores isEnabled.
     */
    override fun setInviteMemberButtonState(enabled: Boolean) {
        inviteFamilyMemberButton.isEnabled = enabled
        inviteFamilyMemberButton.isClickable = enabled
        inviteFamilyMemberButton.isFocusable = enabled
    }

    /**
     * Hides the main content and the result, and shows the form. whiteFlap is hidden, but
     * inputEnabled keeps its current value. With show=false the phone text is cleared while the
     * mask is detached, and the mask is reattached afterwards.
     */
    override fun showInviteForm(show: Boolean) {
        familyPaymentsTitleTextView.visibility = View.GONE
        familyPaymentsSubtitleTextView.visibility = View.GONE
        paymentsContainerLayout.visibility = View.GONE
        familyMembersTitleTextView.visibility = View.GONE
        familyMembersSubtitleTextView.visibility = View.GONE
        familyMembersLayout.visibility = View.GONE
        inviteFamilyMemberButton.visibility = View.GONE
        whiteFlap.visibility = View.GONE

        paymentsDelimiterView.visibility = View.GONE
        familyPaymentsTitleDividerView.visibility = View.GONE
        familyPaymentsSubtitleDividerView.visibility = View.GONE
        pushDelimiterView.visibility = View.GONE
        familyPushTitleTextView.visibility = View.GONE
        familyPushTitleDividerView.visibility = View.GONE
        familyPushSubtitleTextView.visibility = View.GONE
        familyOrderCreatePush.visibility = View.GONE
        familyOrderFinishPush.visibility = View.GONE

        familyInviteResultComment.visibility = View.GONE
        familyInviteResultImage.visibility = View.GONE

        if (show) {
            // Both values are read into locals before either setText. Each setText fires the
            // watchers, which overwrite both familyMember fields from the current field text.
            // Reading familyMember.phone after the name setText would return the old phone field
            // text.
            val name = familyMember.name
            val phone = familyMember.phone
            nameTextInput.setText(name)
            phoneTextInput.setText(phone)
        } else {
            nameTextInput.setText("")
            clearPhoneMask()
            phoneTextInput.setText("")
            applyPhoneMask()
        }
        (nameTextInput.parent.parent as TextInputLayout).visibility = View.VISIBLE
        (phoneTextInput.parent.parent as TextInputLayout).visibility = View.VISIBLE
        inviteFamilyMemberSendButton.visibility = View.VISIBLE
    }

    /**
     * Hides everything except the result text and image. On success the check drawable is animated
     * only if it is Animatable. On failure a static error mark is shown.
     */
    override fun showInviteResult(result: Boolean) {
        familyPaymentsTitleTextView.visibility = View.GONE
        familyPaymentsSubtitleTextView.visibility = View.GONE
        paymentsContainerLayout.visibility = View.GONE
        familyMembersTitleTextView.visibility = View.GONE
        familyMembersSubtitleTextView.visibility = View.GONE
        familyMembersLayout.visibility = View.GONE
        inviteFamilyMemberButton.visibility = View.GONE
        whiteFlap.visibility = View.GONE

        paymentsDelimiterView.visibility = View.GONE
        familyPaymentsTitleDividerView.visibility = View.GONE
        familyPaymentsSubtitleDividerView.visibility = View.GONE
        pushDelimiterView.visibility = View.GONE
        familyPushTitleTextView.visibility = View.GONE
        familyPushTitleDividerView.visibility = View.GONE
        familyPushSubtitleTextView.visibility = View.GONE
        familyOrderCreatePush.visibility = View.GONE
        familyOrderFinishPush.visibility = View.GONE

        (nameTextInput.parent.parent as TextInputLayout).visibility = View.GONE
        (phoneTextInput.parent.parent as TextInputLayout).visibility = View.GONE
        inviteFamilyMemberSendButton.visibility = View.GONE

        familyInviteResultComment.visibility = View.VISIBLE
        familyInviteResultImage.visibility = View.VISIBLE

        if (result) {
            familyInviteResultComment.text = context.getText(R.string.family_member_invite_success)
            familyInviteResultImage.setImageResource(R.drawable.animated_check)

            (familyInviteResultImage.drawable as? Animatable)?.start()
        } else {
            familyInviteResultComment.text = context.getText(R.string.family_member_invite_error)
            familyInviteResultImage.setImageResource(R.drawable.error_mark)

        }
    }

    /**
     * Restores the main content. The members subtitle shows only if setPaymentSubtitle left text
     * in it. whiteFlap is not touched here.
     */
    override fun showMainContent() {
        (nameTextInput.parent.parent as TextInputLayout).visibility = View.GONE
        (phoneTextInput.parent.parent as TextInputLayout).visibility = View.GONE
        inviteFamilyMemberSendButton.visibility = View.GONE

        familyInviteResultComment.visibility = View.GONE
        familyInviteResultImage.visibility = View.GONE

        familyPaymentsTitleTextView.visibility = View.VISIBLE
        familyPaymentsSubtitleTextView.visibility = View.VISIBLE
        paymentsContainerLayout.visibility = View.VISIBLE
        familyMembersTitleTextView.visibility = View.VISIBLE
        if (familyMembersSubtitleTextView.text.isNotEmpty()) {
            familyMembersSubtitleTextView.visibility = View.VISIBLE
        } else {
            familyMembersSubtitleTextView.visibility = View.GONE
        }
        familyMembersLayout.visibility = View.VISIBLE
        inviteFamilyMemberButton.visibility = View.VISIBLE

        paymentsDelimiterView.visibility = View.VISIBLE
        familyPaymentsTitleDividerView.visibility = View.VISIBLE
        familyPaymentsSubtitleDividerView.visibility = View.VISIBLE
        pushDelimiterView.visibility = View.VISIBLE
        familyPushTitleTextView.visibility = View.VISIBLE
        familyPushTitleDividerView.visibility = View.VISIBLE
        familyPushSubtitleTextView.visibility = View.VISIBLE
        familyOrderCreatePush.visibility = View.VISIBLE
        familyOrderFinishPush.visibility = View.VISIBLE
    }

    /**
     * A visible earlier snackbar is dismissed first, so only the newest message is shown. The
     * action button dismisses the snackbar currently stored in the field.
     */
    override fun showSnackbar(text: String) {
        snackbar?.let {
            if (it.isShown) {
                it.dismiss()
            }
        }

        snackbar = Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT).also {
            it.setAction(R.string.app_error_dialog_btn, ::onSnackbarActionClicked)
            it.show()
        }
    }

    private fun onSnackbarActionClicked(v: View) {
        snackbar!!.dismiss()
    }

    /**
     * The current state is set before the listener is attached. After that, changes reach
     * onChangeState only while inputEnabled is true.
     */
    override fun setOrderCreatePushHandler(onChangeState: (Boolean) -> Unit, currentState: Boolean) {
        familyOrderCreatePush.apply {
            setChecked(currentState)
            setSwitchListener { isChecked ->
                if (inputEnabled) {
                    onChangeState.invoke(isChecked)
                }
            }
        }
    }

    /**
     * Same rules as setOrderCreatePushHandler, applied to the finish-order switch.
     */
    override fun setOrderFinishPushHandler(onChangeState: (Boolean) -> Unit, currentState: Boolean) {
        familyOrderFinishPush.apply {
            setChecked(currentState)
            setSwitchListener { isChecked ->
                if (inputEnabled) {
                    onChangeState.invoke(isChecked)
                }
            }
        }
    }

    /**
     * Rebuilds the member list. A null list leaves it empty. A tap posts the edit callback on the
     * main looper after CLICK_DELAY (150 ms), so two quick taps post it twice. Removal goes
     * straight to removeListener.
     */
    override fun setEmployees(
        employees: List<ClientInfo.Employee>?,
        editListener: (Int) -> Unit,
        removeListener: (Int) -> Unit
    ) {
        familyMembersLayout.removeAllViews()

        employees?.forEach { employee ->
            val childView = EmployeeItemView(context).apply {
                this.employee = employee
                setRemoveVisible(true)
                setOnClickListener {
                    Handler(Looper.getMainLooper()).postDelayed({
                        editListener.invoke(employee.id)
                    }, CLICK_DELAY)
                }
                setOnRemoveEmployeeListener(removeListener)
            }
            familyMembersLayout.addView(childView)
        }
    }

    /**
     * ENABLED_ALPHA and DISABLED_ALPHA mark selected and unselected payment rows. CLICK_DELAY is
     * in milliseconds.
     */
    companion object {
        private const val ENABLED_ALPHA = 1f
        private const val DISABLED_ALPHA = 0.5f

        private const val CLICK_DELAY = 150L
    }
}
