/*
 * Builds the funds-filling screen: an amount field, client info, an action button, a wait overlay
 * and a vertical list of payment options. The presenter behind FundsFillingContract drives it
 * through the overridden setters. showPaymentOptions rebuilds the option list from scratch, and
 * the private add*Item helpers create one PaymentCardView per option. All options share
 * selectedPaymentItem, whose id is "" until something is chosen, and the listElementClickable
 * gate. setWaitViews must be called before setWaitVisible, because the wait views are lateinit and
 * are only assigned there.
 */
package ru.zenrenix.taxophone.ui.funds_filling

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import butterknife.BindView
import butterknife.ButterKnife

import dialogs.AlertDialogs

import base.ActionCallback

import topbar.BackgroundType

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import ru.zenrenix.taxophone.view.view.PaymentCardView
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

import funds.FundsFillingContract
import funds.PaymentItem

class FundsFillingView(context: Context) : BaseView(context), FundsFillingContract {

    @BindView(R.id.account_image_view)
    lateinit var accountImageView: ImageView

    @BindView(R.id.action_button)
    lateinit var actionButton: Button

    @BindView(R.id.amount_text_view)
    lateinit var amountTextView: TextView

    /**
     * Supplied from outside through setWaitViews. Touching it earlier throws
     * UninitializedPropertyAccessException, and the same applies to waitProgressBar and
     * waitMsgTextView.
     */
    private lateinit var waitShadowView: View

    private lateinit var waitProgressBar: ProgressBar

    @BindView(R.id.cards_container_layout)
    lateinit var cardsContainerLayout: LinearLayout

    @BindView(R.id.cards_container_scroll)
    lateinit var cardsContainerScroll: NestedScrollView

    @BindView(R.id.client_info_group)
    lateinit var clientInfoGroup: Group

    private lateinit var waitMsgTextView: TextView

    /**
     * Each of these four is null until its item is built. The set*Enabled and update*State methods
     * go through ?.let, so calling them before the item exists does nothing.
     */
    private var googlePayCardView: PaymentCardView? = null

    private var addCardView: PaymentCardView? = null

    private var addSberPayCardView: PaymentCardView? = null

    private var updatingCardView: PaymentCardView? = null

    @BindView(R.id.subtitle_text_view)
    lateinit var subtitleTextView: TextView

    @BindView(R.id.title_text_view)
    lateinit var titleTextView: TextView

    @BindView(R.id.transfer_confirmed)
    lateinit var transferConfirmed: ImageView

    @BindView(R.id.transfer_confirmed_msg)
    lateinit var transferConfirmedMsg: TextView

    @BindView(R.id.user_info_load)
    lateinit var userInfoLoad: ProgressBar

    @BindView(R.id.value_edit_text)
    lateinit var valueEditText: EditText

    @BindView(R.id.value_hint_text_view)
    lateinit var valueHintTextView: TextView

    /**
     * Holds only the saved-card rows. addPaymentCards clears it, so it mirrors the cards from the
     * latest build.
     */
    private val paymentCardViews = ArrayList<PaymentCardView>()

    /**
     * Every list click handler checks this flag first. When it is false, taps on options are
     * ignored, including the error callbacks for disabled items.
     */
    private var listElementClickable = true

    private val selectedAlpha = 1.0f

    /**
     * Unselected rows are drawn at 35% opacity, and the selected row at full opacity.
     */
    private val unselectedAlpha = 0.35f

    /**
     * An empty id means no selection yet. The first google_pay item or saved card that gets built
     * then claims the selection. This value is never reset between rebuilds, so a choice made
     * earlier carries over.
     */
    private var selectedPaymentItem = PaymentItem("")

    /**
     * Used as the delay before scrolling the card list, in milliseconds.
     */
    private val clickDelay = 500L

    init {
        initView()
    }

    /**
     * The click handler looks at addCardEnabled as it was when the item was built, not at later
     * setAddCardEnabled calls. When that flag is false, a tap runs the error callback and does not
     * change the selection.
     */
    private fun addAddCardItem(
        listener: (PaymentItem) -> Unit,
        addCardEnabled: Boolean,
        addCardErrorListener: () -> Unit
    ) {
        val cardView = PaymentCardView(context)
        cardView.setClickListener {
            if (listElementClickable) {
                if (addCardEnabled) {
                    selectedPaymentItem = PaymentItem("add_card")
                    listener.invoke(selectedPaymentItem)
                } else {
                    runErrorHandler(addCardErrorListener)
                }
            }
        }
        cardView.setRemoveCardImageVisibility(false)
        cardView.showAsAddItem()
        addCardView = cardView
        cardsContainerLayout.addView(cardView)
        // Always draws the enabled look here, even when addCardEnabled is false. The row can look
        // active while the handler still routes taps to the error callback.
        setAddCardEnabled(true)
    }

    private fun runErrorHandler(addCardErrorListener: () -> Unit) {
        addCardErrorListener.invoke()
    }

    /**
     * The handler only records "google_pay" and notifies the listener. Radio icons and alpha on
     * other rows are not redrawn until the list is rebuilt.
     */
    private fun addGooglePayItem(listener: (PaymentItem) -> Unit) {
        val cardView = PaymentCardView(context)
        cardView.setTitle("Google Pay")
        cardView.setRemoveCardImageVisibility(false)
        cardView.setClickListener {
            if (listElementClickable) {
                selectedPaymentItem = PaymentItem("google_pay")
                listener.invoke(selectedPaymentItem)
            }
        }
        this.googlePayCardView = cardView
        // Runs before the row is added to the layout. It can also take the selection: with the id
        // still "", this item becomes selected because it is built first.
        updateGooglePayState()
        cardsContainerLayout.addView(cardView)
    }

    /**
     * Same shape as the add-card item. activateSberPay decides whether a tap selects "add_sber" or
     * runs the error callback.
     */
    private fun addSberPayItem(
        listener: (PaymentItem) -> Unit,
        activateSberPay: Boolean,
        activateSberPayErrorListener: () -> Unit
    ) {
        val cardView = PaymentCardView(context)
        cardView.setClickListener {
            if (listElementClickable) {
                if (activateSberPay) {
                    selectedPaymentItem = PaymentItem("add_sber")
                    listener.invoke(selectedPaymentItem)
                } else {
                    runErrorHandler(activateSberPayErrorListener)
                }
            }
        }
        cardView.setRemoveCardImageVisibility(false)
        cardView.showAsAddItem()
        this.addSberPayCardView = cardView
        cardsContainerLayout.addView(cardView)
        setAddSberPayEnabled(true)
    }

    /**
     * Selecting a row stores the card's cardId as the item id, so the presenter gets card ids
     * mixed with the fixed ids such as "google_pay" and "add_card".
     */
    private fun addPaymentCard(
        listener: (PaymentItem) -> Unit,
        card: PaymentCard,
        orderPaymentCardCommission: String?
    ) {
        val cardView = PaymentCardView(context)
        cardView.setClickListener {
            if (listElementClickable) {
                selectedPaymentItem = PaymentItem(card.cardId)
                listener.invoke(selectedPaymentItem)
            }
        }
        cardView.setTitle(card.mask)
        // The commission line appears only for a non-empty value other than the literal "0". For
        // example, "1.5" shows it, while null, "" and "0" hide it. The check compares strings, so
        // "0.0" would still show.
        if (orderPaymentCardCommission != null
                && orderPaymentCardCommission.isNotEmpty()
                && orderPaymentCardCommission != "0") {
            cardView.setComment(
                context.getString(R.string.select_payment_options_card_commission, orderPaymentCardCommission)
            )
        }
        cardView.setRemoveCardImageVisibility(false)
        // The view is added to the list before updatePaymentCardState, so that method's non-empty
        // check passes.
        paymentCardViews.add(cardView)
        cardsContainerLayout.addView(cardView)
        updatePaymentCardState(cardView, card)
    }

    private fun addPaymentCards(
        listener: (PaymentItem) -> Unit,
        paymentCards: List<PaymentCard>?,
        orderPaymentCardCommission: String?
    ) {
        // Only the tracking list is cleared here. The old row views are removed from the layout by
        // showPaymentOptions.
        paymentCardViews.clear()
        if (!paymentCards.isNullOrEmpty()) {
            for (card in paymentCards) {
                addPaymentCard(listener, card, orderPaymentCardCommission)
            }
        }
    }

    override fun onContentCleared() {
    }

    /**
     * Resets the wait message to its default text and hides all three wait views at once, without
     * animation.
     */
    private fun hideWaitState() {
        waitMsgTextView.text = context.getString(R.string.funds_filling_screen_amount_wait_msg)
        waitShadowView.visibility = View.GONE
        waitProgressBar.visibility = View.GONE
        waitMsgTextView.visibility = View.GONE
    }

    private fun initView() {
        // Inflates without attaching, then adds the result to this view. ButterKnife.bind has to
        // run after that so the @BindView fields find their views. setupStaticViews has to run
        // after binding, since it uses those fields.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_funds_filling_view, this, false))
        ButterKnife.bind(this)
        setupStaticViews()
    }

    private fun runRetryAction(retryAction: () -> Unit) {
        retryAction.invoke()
    }

    private fun setupStaticViews() {
        valueHintTextView.setText(R.string.funds_filling_screen_amount_hint)
        transferConfirmedMsg.setText(R.string.transfer_confirmed_msg)
        transferConfirmed.visibility = View.GONE
        transferConfirmedMsg.visibility = View.GONE
    }

    /**
     * Redraws the google_pay row from selectedPaymentItem. The title style, radio icon, logo
     * colouring and alpha all follow the same isSelected flag.
     */
    private fun updateGooglePayState() {
        googlePayCardView?.let { cardView ->
            // Google Pay becomes the selected item when nothing is selected yet
            if (selectedPaymentItem.id == "") {
                selectedPaymentItem = PaymentItem("google_pay")
            }
            val isSelected = selectedPaymentItem.id == "google_pay"
            cardView.setActiveTitle(isSelected)
            cardView.setCheckIcon(
                if (isSelected)
                    BitmapUtils.getActiveDrawable(R.drawable.icon_radio_button_active)
                else ContextCompat.getDrawable(
                    context,
                    R.drawable.icon_radio_button_inactive_empty
                )
            )
            cardView.setCardImage(
                if (isSelected) {
                    ContextCompat.getDrawable(context, R.drawable.ic_google_pay_mark_800_gray)
                } else {
                    // The unselected logo is recoloured through BitmapUtils with a white second
                    // colour, while the selected one uses the unmodified resource.
                    BitmapUtils.getDrawableWithColors(
                        R.drawable.ic_google_pay_mark_800_gray,
                        R.color.icon_disabled_color,
                        Color.parseColor("#FFFFFF")
                    )
                },
                true,
                false
            )
            cardView.setAlpha(if (isSelected) selectedAlpha else unselectedAlpha)
        }
    }

    /**
     * Picks the brand icon in this order: Visa, Mastercard, the isSberPay logo, then a generic
     * bank card. A card flagged as more than one brand takes the first match. Each icon is drawn
     * grey when unselected.
     */
    private fun updatePaymentCardState(cardView: PaymentCardView, card: PaymentCard) {
        if (paymentCardViews.isNotEmpty()) {
            // The first card becomes the selected item when nothing is selected yet
            if (selectedPaymentItem.id == "") {
                selectedPaymentItem = PaymentItem(card.cardId)
            }
            val isSelected = selectedPaymentItem.id == card.cardId
            val drawable: Drawable? = when {
                card.isVisa -> {
                    if (!isSelected) {
                        BitmapUtils.getDrawableWithColor(
                            R.drawable.ic_visa,
                            R.color.icon_disabled_color
                        )
                    } else {
                        ContextCompat.getDrawable(context, R.drawable.ic_visa)
                    }
                }
                card.isMastercard -> {
                    if (!isSelected) {
                        BitmapUtils.getDrawableWithColor(
                            R.drawable.ic_mastercard,
                            R.color.icon_disabled_color
                        )
                    } else {
                        ContextCompat.getDrawable(context, R.drawable.ic_mastercard)
                    }
                }
                card.isSberPay -> {
                    if (!isSelected) {
                        BitmapUtils.getDrawableWithColor(
                            R.drawable.ic_sberpay_logo_04,
                            R.color.icon_disabled_color
                        )
                    } else {
                        ContextCompat.getDrawable(context, R.drawable.ic_sberpay_logo_04)
                    }
                }
                else -> {
                    if (isSelected) {
                        BitmapUtils.getDrawable(R.drawable.ic_bank_card)
                    } else {
                        BitmapUtils.getDrawableWithColor(
                            R.drawable.ic_bank_card,
                            R.color.icon_disabled_color
                        )
                    }
                }
            }

            cardView.setCardImage(drawable, false, false)
            cardView.setActiveTitle(isSelected)
            cardView.setCheckIcon(
                if (isSelected)
                    BitmapUtils.getActiveDrawable(R.drawable.icon_radio_button_active)
                else ContextCompat.getDrawable(
                    context,
                    R.drawable.icon_radio_button_inactive_empty
                )
            )
            cardView.setAlpha(if (isSelected) selectedAlpha else unselectedAlpha)
        }
    }

    /**
     * Fades out the client info, amount input and card list. The wait overlay and action button
     * are left as they are.
     */
    override fun hideContent() {
        AnimationUtils.animateVisibility(clientInfoGroup, false, null)
        AnimationUtils.animateVisibility(valueEditText, false, null)
        AnimationUtils.animateVisibility(valueHintTextView, false, null)
        AnimationUtils.animateVisibility(cardsContainerScroll, false, null)
        AnimationUtils.animateVisibility(cardsContainerLayout, false, null)
    }

    /**
     * Does nothing unless addAddCardItem has run. Toggles the row between a coloured icon with an
     * active title and a tinted icon with an inactive title, and sets whether the row accepts
     * clicks.
     */
    override fun setAddCardEnabled(enabled: Boolean) {
        addCardView?.let { cardView ->
            if (enabled) {
                cardView.setTitle(R.string.select_payment_options_add_card)
                cardView.setCardImage(
                    BitmapUtils.getDrawable(R.drawable.ic_add_card),
                    false,
                    false
                )
                cardView.setActiveTitle(true)
                cardView.setCheckIcon(
                    BitmapUtils.getActiveDrawable(R.drawable.ic_add_bank_card)
                )
                // This is the row's own clickable flag. The lambda set in addAddCardItem still
                // decides what a tap does.
                cardView.setClickable(true)
            } else {
                cardView.setCardImage(
                    BitmapUtils.getDrawableWithColor(
                        R.drawable.ic_add_card,
                        R.color.icon_disabled_color
                    ),
                    false,
                    false
                )
                cardView.setActiveTitle(false)
                cardView.setCheckIcon(
                    BitmapUtils.getDrawableWithTint(
                        R.drawable.ic_add_bank_card,
                        R.color.footer_button_view_disabled_color
                    )
                )
                cardView.setClickable(false)
            }
        }
    }

    override fun setAddSberPayEnabled(enabled: Boolean) {
        addSberPayCardView?.let { cardView ->
            val initialSberPayLogo = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, R.drawable.ic_sberpay_logo_04)
            val sberPayCheckDrawable: Drawable?
            if (enabled) {
                if (initialSberPayLogo != null) {
                    initialSberPayLogo.alpha = 255
                }
                cardView.setTitle(R.string.add_sber_pay)
                cardView.setCardImage(initialSberPayLogo, true, true)
                cardView.setActiveTitle(true)
                sberPayCheckDrawable = BitmapUtils.getActiveDrawable(R.drawable.ic_add_bank_card)
            } else {
                if (initialSberPayLogo != null) {
                    initialSberPayLogo.alpha = 75
                }
                cardView.setCardImage(initialSberPayLogo, false, false)
                cardView.setActiveTitle(false)
                sberPayCheckDrawable =
                    BitmapUtils.getDrawableWithTint(
                        R.drawable.ic_add_bank_card,
                        R.color.footer_button_view_disabled_color
                    )
            }
            // The check icon and clickable flag are applied after both branches, so they always
            // match the enabled argument.
            cardView.setCheckIcon(sberPayCheckDrawable)
            cardView.setClickable(enabled)
        }
    }

    override fun setClientInfoVisible(visible: Boolean) {
        // Uses INVISIBLE rather than GONE, so the client info keeps its space in the layout and
        // the content below does not shift.
        clientInfoGroup.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun setActionButtonVisible(visible: Boolean) {
        // The button uses GONE, so it gives up its space when hidden, unlike the client info
        // group.
        actionButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setWaitViews(shadow: View, bar: ProgressBar, message: TextView) {
        waitShadowView = shadow
        waitProgressBar = bar
        waitMsgTextView = message
        // Hides the overlay as soon as the views are received, so the screen starts out of the
        // wait state.
        hideWaitState()
    }

    override fun setWaitVisible(visible: Boolean) {
        // Animates the three wait views together. hideWaitState is the instant, non-animated path.
        AnimationUtils.animateVisibility(waitShadowView, visible, null)
        AnimationUtils.animateVisibility(waitProgressBar, visible, null)
        AnimationUtils.animateVisibility(waitMsgTextView, visible, null)
    }

    override fun setupTopBar(topBarView: TopBarView, backButtonClickListener: ActionCallback?) {
        topBarView.apply {
            setShouldShowTitle(true)
            setTitle(context.getString(R.string.funds_filling_screen_title))
            refresh()
            setBackgroundType(BackgroundType.WHITE)
            setBackBackgroundType(BackgroundType.WHITE)
            setClickListener {
                // A null callback leaves the back button doing nothing when tapped.
                backButtonClickListener?.call()
            }
            // The two flags go to TopBarView, whose meaning is defined there. updateView follows
            // the other setters so their changes are applied to the bar.
            setButtonsVisibility(true, false)
            updateView()
        }
    }

    override fun scrollCardsToEnd() {
        // Delayed by clickDelay (500 ms) and posted to the view, so the scroll happens after rows
        // just added to the layout have been laid out.
        cardsContainerScroll.postDelayed({
            cardsContainerScroll.fullScroll(View.FOCUS_DOWN)
        }, clickDelay)
    }

    /**
     * Appends a placeholder row with a spinner below the current options. It also changes the
     * selection id to "update", so no card or google_pay row auto-selects until the selection is
     * set again.
     */
    override fun showUpdatingCards() {
        val updatingCardView = PaymentCardView(context).apply {
            selectedPaymentItem = PaymentItem("update")

            setCardImage(
                BitmapUtils.getDrawableWithColor(
                    R.drawable.ic_bank_card,
                    R.color.icon_disabled_color
                ),
                false,
                false
            )

            setTitle(R.string.select_payment_options_updating_cards)
            setActiveTitle(false)
            setCardProgress(true)
            setRemoveCardImageVisibility(false)
        }

        // The placeholder is only recorded and appended. The next showPaymentOptions call removes
        // it together with all other rows.
        this.updatingCardView = updatingCardView
        cardsContainerLayout.addView(updatingCardView)
    }

    override fun getCurrentValueEditText(): EditText {
        return valueEditText
    }

    override fun getSelectedPaymentItem(): PaymentItem {
        return selectedPaymentItem
    }

    /**
     * Requires the context to be an AppCompatActivity. Any other context makes the cast throw
     * ClassCastException. The retry button runs the listener, cancel just closes the dialog, and
     * the dialog cannot be dismissed by tapping outside.
     */
    override fun showCancelErrorDialog(listener: () -> Unit) {
        val activity = context as AppCompatActivity
        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.funds_transfer_error_message)
            .setPositiveButton(R.string.chat_msg_send_error_repeat) {
                runRetryAction(listener)
            }
            .setNegativeButton(R.string.user_photo_select_dialog_negative, null)
            .setCancelable(false)
            .show(AlertDialogs.AlertDialogBuilder.defaultStyle())
    }

    override fun showTransferConfirmed() {
        // The drawable animation starts and the message appears only after the fade-in completes,
        // via the end callback. A non-animatable drawable is shown as a still image.
        AnimationUtils.animateVisibility(transferConfirmed, true) {
            val conformedAnimation = transferConfirmed.drawable
            if (conformedAnimation is Animatable) {
                conformedAnimation.start()
            }
            transferConfirmedMsg.visibility = View.VISIBLE
        }
    }

    override fun setActionButtonEnabled(enabled: Boolean) {
        // Sets all three flags together, so a disabled button can neither be tapped nor take
        // focus.
        actionButton.apply {
            isEnabled = enabled
            isClickable = enabled
            isFocusable = enabled
        }
    }

    override fun setActionButtonText(text: String) {
        actionButton.text = text
    }

    override fun setAmount(amount: String?) {
        // A null amount clears the text.
        amountTextView.text = amount
    }

    override fun setClientInfo(info: ClientInfo) {
        subtitleTextView.text = info.name
        // isCorporate picks both the label and the icon. Every other client is shown as an
        // individual.
        if (info.isCorporate) {
            titleTextView.text = context.getText(R.string.activity_balance_item_client_type_entity)
            accountImageView.setImageDrawable(
                BitmapUtils.getDrawable(R.drawable.ic_acc_business)
            )
        } else {
            titleTextView.text = context.getText(R.string.activity_balance_item_client_type_individual)
            accountImageView.setImageDrawable(
                BitmapUtils.getDrawable(R.drawable.ic_individual)
            )
        }
    }

    override fun setEditTextEnabled(enabled: Boolean) {
        valueEditText.isEnabled = enabled
    }

    override fun setListElementClickable(clickable: Boolean) {
        // Only affects later taps. Items that are already built read this field at click time, so
        // no rebuild is needed.
        listElementClickable = clickable
    }

    override fun setSelectedPaymentItem(paymentItem: PaymentItem) {
        // Changes the stored selection only. The rows' radio icons and alpha change on the next
        // showPaymentOptions, since selection styling is applied only while items are built.
        selectedPaymentItem = paymentItem
    }

    override fun setUserInfoLoadVisible(visible: Boolean) {
        userInfoLoad.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun hideValueKeyboard() {
        hideKeyboard(valueEditText)
    }

    override fun showPaymentOptions(
        listener: (PaymentItem) -> Unit,
        showCards: Boolean,
        showGooglePay: Boolean,
        showOrderPaymentCards: Boolean,
        addCardEnabled: Boolean,
        activateSberPay: Boolean,
        paymentCards: List<PaymentCard>?,
        orderPaymentCardCommission: String?,
        errorHandler: () -> Unit
    ) {
        // Removes every row, including the updating placeholder. Nothing is re-added when
        // showCards is false, but the layout's visibility is left unchanged.
        cardsContainerLayout.removeAllViews()
        if (showCards) {
            // Build order sets both display order and auto-selection: google_pay, then the
            // add_sber item, then saved cards, then the add-card row. The first of google_pay or a
            // saved card takes an empty selection.
            if (showGooglePay) {
                addGooglePayItem(listener)
            }
            if (activateSberPay) {
                // errorHandler is shared by this item and the add-card row, so the presenter
                // cannot tell which disabled item was tapped.
                addSberPayItem(listener, addCardEnabled, errorHandler)
            }
            if (showOrderPaymentCards) {
                // The add-card row is built only together with the saved cards. An empty or null
                // card list still yields the add-card row on its own.
                addPaymentCards(listener, paymentCards, orderPaymentCardCommission)
                addAddCardItem(listener, addCardEnabled, errorHandler)
            }

            // Forces the list visible, since hideContent may have faded it out.
            cardsContainerLayout.visibility = View.VISIBLE
        }
    }

    override fun setActionButtonClickListener(listener: (View) -> Unit) {
        // Wraps the listener so it receives the clicked view. Calling this again replaces the
        // previous listener.
        actionButton.setOnClickListener {
            listener.invoke(it)
        }
    }
}
