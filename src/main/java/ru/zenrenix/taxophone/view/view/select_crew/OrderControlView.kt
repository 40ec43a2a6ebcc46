/*
 * Shows the action buttons for an order in a bottom panel: cancel, driver call, acceleration,
 * chat, client coming and share trip, plus a status line and a message badge. The host calls one
 * of the show… state methods for each order phase. Each method reads the OrderManager singleton
 * and other singletons to decide which buttons are visible. It then calls updateButtonState to set
 * the enabled look and updateGuidelines to set the row spacing. Taps pass through private handlers
 * that check flap visibility and order editability before they forward to the OrderControlListener
 * and log analytics. Two flags link showTripState with showClientComingState, showUnavailableState
 * and resetUIToAccelerated across calls.
 */
package ru.zenrenix.taxophone.view.view.select_crew

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.transition.TransitionManager

import butterknife.BindView
import butterknife.ButterKnife

import app.order.OrderDataCache
import app.crew.Crew
import session.UserSession
import analytics.AddressSource
import ordering.OrderManager
import ordermodels.Order
import pricing.PriceManager
import session.SessionManager
import requirements.RequirementsProvider
import theme.ThemeColors

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import ru.zenrenix.taxophone.utils.animation_utils.PanelAnimations
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.base.ConstrainedTextView

/**
 * The constructor inflates and binds the layout at once, so every lateinit view field is ready
 * when construction returns.
 */
class OrderControlView(context: Context) : BaseView(context) {

    /**
     * Scene root for every delayed transition started in this class.
     */
    @BindView(R.id.order_button_panel)
    lateinit var root: ConstraintLayout

    /**
     * The cancel, driver call, acceleration, client coming and share trip layouts are each
     * searched for order_button_image, button_text and order_button_clickable_back children. Every
     * lookup is null-checked, so a missing child is skipped rather than failing.
     */
    @BindView(R.id.btn_cancel_order)
    lateinit var cancelButton: ConstraintLayout

    @BindView(R.id.btn_driver_call)
    lateinit var driverCallButton: ConstraintLayout

    @BindView(R.id.btn_acceleration)
    lateinit var accelerationButton: ConstraintLayout

    /**
     * Its tap target is chat_button_clickable and its icon is chat_button_image, not the ids
     * shared by the other buttons.
     */
    @BindView(R.id.btn_chat)
    lateinit var chatButton: ConstraintLayout

    /**
     * Reused in the trip state as a finish-order or cancel button. showTripState rewrites its icon
     * and text, and showClientComingState restores them.
     */
    @BindView(R.id.btn_client_coming)
    lateinit var clientComingButton: ConstraintLayout

    @BindView(R.id.btn_share_trip)
    lateinit var shareTripButton: ConstraintLayout

    /**
     * The status line is animated in by showUnavailableStatus and animated out by
     * showStatusViewTimed.
     */
    @BindView(R.id.order_status_view)
    lateinit var statusView: TextView

    /**
     * Unread-count badge. This class only sets its background.
     */
    @BindView(R.id.order_button_msg_cnt)
    lateinit var msgCount: TextView

    /**
     * Percent guidelines that bound the button row. updateGuidelines moves both inward when
     * exactly two buttons are visible.
     */
    @BindView(R.id.guide_g1)
    lateinit var guidelineStart: Guideline

    @BindView(R.id.guide_g2)
    lateinit var guidelineEnd: Guideline

    @BindView(R.id.top_divider)
    lateinit var topDivider: View

    /**
     * While it is VISIBLE (after showFlap), the cancel, driver call, acceleration, chat and
     * client-coming handlers ignore taps. Share trip is not gated by it.
     */
    @BindView(R.id.order_flap_view)
    lateinit var flapView: View

    /**
     * Set to GONE by every state method that shows buttons.
     */
    @BindView(R.id.placeholder)
    lateinit var placeholder: BottomsPlaceholderView

    /**
     * Receives all click and phase callbacks. After removeListener it is null: the handlers then
     * do nothing and isRequestInProgress reads false.
     */
    private var listener: OrderControlListener? = null

    /**
     * Set the first time showTripState reaches a listener, so onTripStarted fires once per trip.
     * showUnavailableState and resetUIToAccelerated clear it.
     */
    private var clientComingNotified: Boolean = false
    private var statusViewCollapsed: Boolean = false
    /**
     * showTripState sets this when it relabels the client-coming button. showClientComingState
     * consumes it and runs setupClientComingButton once to restore the original look.
     */
    private var clientComingRefreshPending: Boolean = false

    /**
     * True only when the assigned crew has a non-empty driver phone. With no order, or an order
     * still in "new" or "driver_refused", the phone is null and this is false.
     */
    val isDriverPhoneAvailable: Boolean
        get() = !TextUtils.isEmpty(driverPhone)

    /**
     * Looks up the office phone cached for the session's current company. A non-empty value counts
     * as a call target even when there is no driver phone.
     */
    val isDriverInfoAvailable: Boolean
        get() {
            val company = SessionManager.getInstance().getCurrentCompany()
            val info = OrderDataCache.getInstance().getOfficePhoneFor(company)
            return !TextUtils.isEmpty(info)
        }

    val hasActiveOrder: Boolean
        get() = OrderManager.getInstance().hasActiveOrder()

    /**
     * Экипаж заказа, если заказ уже вышел из состояний "new" и "driver_refused".
     */
    private val assignedCrew: Crew?
        get() {
            // Example: state "crew_at_place" returns the crew. "new", "driver_refused", a null
            // state or no order at all return null.
            val order = OrderManager.getInstance().order ?: return null

            val currentOrder = OrderManager.getInstance().order
            if (currentOrder != null) {
                val state = currentOrder.state
                if (state != null && "new" != state && "driver_refused" != state) {
                    return order.getCrew()
                }
            }

            return null
        }

    private val driverPhone: String?
        get() {
            val crew = assignedCrew ?: return null
            return crew.getDriverPhone()
        }

    /**
     * Кнопка вызова доступна, если есть экипаж для звонка, телефон водителя или телефон офиса.
     */
    private val isDriverCallAllowed: Boolean
        get() {
            // Example: with no crew and no driver phone, a cached office phone still allows the
            // call button. The button is hidden only when all three checks fail.
            val assignedCrew = OrderManager.getInstance().getCurrentCrew()
            val hasCrew = OrderManager.getInstance().hasActiveOrder() && assignedCrew != null
            val hasDriverPhone = isDriverPhoneAvailable
            val hasDriverInfo = isDriverInfoAvailable
            return hasCrew || hasDriverPhone || hasDriverInfo
        }

    private val isOrderStateActive: Boolean
        get() {
            // No order counts as inactive. Otherwise the state must appear in
            // Order.getActiveStates.
            val order = OrderManager.getInstance().order ?: return false
            val activeStates = Order.getActiveStates()
            return activeStates.contains(order.state)
        }

    /**
     * Проверяет, доступен ли чат (фича включена + статус заказа допускает)
     */
    private val isChatAvailable: Boolean
        get() = OrderManager.getInstance().isChatEnabled() && isOrderStateActive

    /**
     * Без заказа кнопки считаются доступными.
     */
    private val etagOk: Boolean
        get() {
            // With an order, the result is order.isEditable. It is passed as the enabled flag to
            // updateButtonState and gates the cancel, acceleration, chat and client-coming
            // handlers.
            val order = OrderManager.getInstance().order ?: return true
            return order.isEditable()
        }

    /**
     * Delegates to the listener; with no listener, no request counts as in progress.
     */
    private val isRequestInProgress: Boolean
        get() = listener != null && listener!!.isRequestInProgress()

    private val isCrewAtPlace: Boolean
        get() {
            // An exact string match on the state. It decides which action the client-coming button
            // performs.
            val order = OrderManager.getInstance().order ?: return false
            return order.state == "crew_at_place"
        }

    private val isClientInside: Boolean
        get() {
            val order = OrderManager.getInstance().order ?: return false
            return order.state == "client_inside"
        }

    /**
     * Runs after the property initializers, so the views are bound before any public method can be
     * called.
     */
    init {
        initViews()
    }

    /**
     * Host callbacks. Most are fired by button taps. onOrderCompleted, onOrderUnassigned and
     * onTripStarted come from the state methods, and isRequestInProgress is queried rather than
     * notified.
     */
    interface OrderControlListener {
        fun onAccelerationClick()
        fun onOrderCompleted()
        fun onClientComingClick()
        fun onDriverCallClick()
        fun onEditRequestClick()
        fun onOrderUnassigned()
        fun onCancelOrderClick()
        fun onTripStarted()
        fun onFinishOrderClick()
        fun onChatClick()
        fun onShareTripClick()
        fun isRequestInProgress(): Boolean
    }

    fun interface Callback {

        fun onCompleted()
    }

    fun interface ErrorCallback {

        fun onError(throwable: Throwable)
    }

    companion object {}

    override fun onContentCleared() {}

    /**
     * Список доступных тарифов для типа экипажа не пуст и ускорение для заказа не заблокировано.
     */
    private fun hasAvailableCrews(): Boolean {
        // The acceleration lock comes from the live order, or from uncreatedOrder when there is no
        // order.
        val order = OrderManager.getInstance().order
        val uncreatedOrder = OrderManager.getInstance().uncreatedOrder
        val accelerationLocked = order?.isAccelerationLocked() ?: uncreatedOrder.isAccelerationLocked()
        // Example: an order with crew group id 7 gets its crew type from UserSession. A group id
        // of 0, or no order, falls back to the default crew type.
        val tariffId = order?.getCrewGroupId() ?: 0
        val crewType = if (order != null && tariffId > 0) UserSession.getInstance().getCrewType(tariffId)
        else UserSession.getInstance().getDefaultCrewType()
        val tariffs = RequirementsProvider.getInstance().getAvailableTariffs(crewType)
        // A null or empty tariff list, or a locked acceleration, makes this false.
        // showAccelerationState then hides the acceleration button unless a request is in
        // progress.
        return tariffs != null && !tariffs.isEmpty() && !accelerationLocked
    }

    private fun initViews() {
        // Inflation must come before ButterKnife.bind, and binding must come before the setup
        // calls, because each of them reads bound fields.
        LayoutInflater.from(context).inflate(R.layout.layout_order_status_view, this, true)
        ButterKnife.bind(this)

        setupCancelButton()
        setupDriverCallButton()
        setupAccelerationButton()
        setupChatButton()
        setupClientComingButton()
        setupShareTripButton()

        setupMsgCountBadge()
    }

    private fun setupMsgCountBadge() {
        // Takes the round badge background and fills it with the accent colour before assigning it
        // to the counter.
        val shape = ContextCompat.getDrawable(
            context,
            R.drawable.requirements_count_background
        ) as GradientDrawable
        shape.setColor(ContextCompat.getColor(context, R.color.accent))
        msgCount.background = shape
        msgCount.postInvalidate()
    }

    private fun setupCancelButton() {
        val imageView = cancelButton.findViewById<ImageView>(R.id.order_button_image)
        if (imageView != null) {
            imageView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_order_cancel))
            // Only the cancel icon gets this extra padding, which shrinks its image inside the
            // same button.
            enlargeIconPadding(imageView)
        }

        val textView = cancelButton.findViewById<ConstrainedTextView>(R.id.button_text)
        if (textView != null) {
            textView.setLimitedText(resources.getText(R.string.available_crews_status_cancel_order_dialog_title).toString())
        }

        val backButton = cancelButton.findViewById<View>(R.id.order_button_clickable_back)
        // Taps are wired to the inner clickable background, not the layout. That is why enabling
        // and disabling elsewhere targets order_button_clickable_back.
        backButton?.setOnClickListener { onCancelClick(this, it) }
    }

    private fun onCancelClick(`$this`: OrderControlView, view: View) {
        // Ignored while the flap covers the panel. cancelOrder then applies its own listener and
        // editability checks.
        if (`$this`.flapView.visibility != View.VISIBLE) {
            `$this`.cancelOrder()
        }
    }

    private fun setupDriverCallButton() {
        val imageView = driverCallButton.findViewById<ImageView>(R.id.order_button_image)
        imageView?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_phone))

        val textView = driverCallButton.findViewById<ConstrainedTextView>(R.id.button_text)
        textView?.setLimitedText(resources.getText(R.string.call_and_exit_dialog_call_btn).toString())

        val backButton = driverCallButton.findViewById<View>(R.id.order_button_clickable_back)
        backButton?.setOnClickListener { onDriverCallClick(this, it) }
    }

    private fun onDriverCallClick(`$this`: OrderControlView, view: View) {
        if (`$this`.flapView.visibility != VISIBLE) {
            `$this`.listener?.onDriverCallClick()
        }
    }

    private fun setupAccelerationButton() {
        val imageView = accelerationButton.findViewById<ImageView>(R.id.order_button_image)
        imageView?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_acceleration))

        val textView = accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)
        textView?.setLimitedText(resources.getText(R.string.select_crew_status_view_client_acceleration).toString())

        val backButton = accelerationButton.findViewById<View>(R.id.order_button_clickable_back)
        backButton?.setOnClickListener { onAccelerationClick(this, it) }
    }

    /**
     * With no listener, nothing happens.
     */
    private fun onAccelerationClick(`$this`: OrderControlView, view: View) {
        val listener = `$this`.listener
        if (listener != null) {
            // A pending request turns this into an edit button: the tap goes to onEditRequestClick
            // with no flap or editability check. Otherwise the acceleration callback, acceleration
            // tracking and the on_accelerate_click event all fire together.
            if (`$this`.isRequestInProgress) {
                listener.onEditRequestClick()
            } else {
                if (`$this`.flapView.visibility != View.VISIBLE && `$this`.etagOk) {
                    listener.onAccelerationClick()
                    AddressSource.getInstance().trackAcceleration()
                    `$this`.sendAccelerateEvent()
                }
            }
        }
    }

    private fun setupChatButton() {
        val textView = chatButton.findViewById<ConstrainedTextView>(R.id.button_text)
        textView?.setLimitedText(resources.getText(R.string.order_status_chat_button_message).toString())

        val backButton = chatButton.findViewById<View>(R.id.chat_button_clickable)
        backButton?.setOnClickListener { onChatClick(this, it) }
    }

    private fun onChatClick(`$this`: OrderControlView, view: View) {
        // The event is logged only when the tap actually reaches the listener path.
        if (`$this`.flapView.visibility != View.VISIBLE && `$this`.etagOk) {
            `$this`.listener?.onChatClick()
            `$this`.sendChatOpenEvent()
        }
    }

    private fun setupClientComingButton() {
        // Устанавливаем иконку
        val imageView = clientComingButton.findViewById<ImageView>(R.id.order_button_image)
        imageView?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_client_is_coming))

        // Устанавливаем текст
        val textView = clientComingButton.findViewById<ConstrainedTextView>(R.id.button_text)
        textView?.setLimitedText(resources.getText(R.string.select_crew_status_view_client_is_coming).toString())

        // Устанавливаем клик листенер
        val backButton = clientComingButton.findViewById<View>(R.id.order_button_clickable_back)
        backButton?.setOnClickListener { onClientComingClick(this, it) }
    }

    private fun onClientComingClick(`$this`: OrderControlView, view: View) {
        if (`$this`.flapView.visibility != View.VISIBLE && `$this`.etagOk) {
            // One button serves two phases. At crew_at_place it reports that the client is coming
            // and logs it. At client_inside it asks to finish the order. In any other state it
            // does nothing.
            if (`$this`.isCrewAtPlace) {
                `$this`.listener?.onClientComingClick()
                AddressSource.getInstance().trackClientComing()
                `$this`.sendClientComingEvent()
            } else {
                if (`$this`.isClientInside) {
                    `$this`.listener?.onFinishOrderClick()
                }
            }
        }
    }

    private fun setupShareTripButton() {
        val backButton = shareTripButton.findViewById<View>(R.id.order_button_clickable_back)
        backButton?.setOnClickListener { onShareTripClick(this, it) }
    }

    private fun onShareTripClick(`$this`: OrderControlView, view: View) {
        // Only the share-trip feature flag is checked here; flap visibility and editability are
        // not.
        if (OrderManager.getInstance().isShareTripEnabled()) {
            `$this`.listener?.onShareTripClick()
        }
    }

    private fun cancelOrder() {
        // The button is dimmed to 0.4 and its clickable background disabled before the listener is
        // called, so a second tap cannot reach here. enableCancelButton, or a later
        // updateButtonState while the button is visible, restores it.
        if (listener != null && etagOk) {
            cancelButton.alpha = 0.4f
            val clickableBack = cancelButton.findViewById<View>(R.id.order_button_clickable_back)
            if (clickableBack != null) {
                clickableBack.isEnabled = false
                clickableBack.isClickable = false
            }
            listener!!.onCancelOrderClick()
        }
    }

    private fun sendAccelerateEvent() {
        val bundle = Bundle()
        // Each of these events is logged with an empty bundle; only the event name differs.
        AddressSource.getInstance().logEvent("on_accelerate_click", bundle)
    }

    private fun sendClientComingEvent() {
        val bundle = Bundle()
        AddressSource.getInstance().logEvent("on_client_coming", bundle)
    }

    private fun sendChatOpenEvent() {
        val bundle = Bundle()
        AddressSource.getInstance().logEvent("on_chat_open", bundle)
    }

    private fun notifyUnassignedOrder() {
        // Fires only when OrderManager reports no crew assigned; otherwise it does nothing.
        if (!OrderManager.getInstance().isCrewAssigned()) {
            if (listener != null) {
                val l = listener!!
                l.onOrderUnassigned()
            }
        }
    }

    private fun notifyOrderCompleted() {
        listener?.onOrderCompleted()
    }

    /**
     * Uses GONE, unlike performCrashSafeHide, so these buttons give up their space. Share trip is
     * not changed here.
     */
    private fun hideOrderButtons() {
        cancelButton.visibility = GONE
        driverCallButton.visibility = GONE
        accelerationButton.visibility = GONE
        chatButton.visibility = GONE
        clientComingButton.visibility = GONE
    }

    private fun restoreShift() {
        // Undoes the -10 offset applied by animateShift in showCancelAndDriverCall.
        PanelAnimations.resetShift(this)
    }

    private fun animateShift() {
        PanelAnimations.shift(this, -10)
    }

    private fun saveOrderIdToApp() {
        // Stores the id as its decimal string, so 1234 becomes "1234". Ids of zero or below are
        // skipped.
        val order = OrderManager.getInstance().order ?: return
        val orderId = order.getId()
        if (orderId > 0L) {
            OrderManager.getInstance().saveOrderId("" + orderId)
        }
    }

    private fun isOrderIdSaved(): Boolean {
        val order = OrderManager.getInstance().order ?: return false
        val orderId = order.getId()
        // Checks the same string form. While this is true, showClientComingState keeps the
        // client-coming button hidden.
        return orderId > 0L && OrderManager.getInstance().hasSavedOrderId("" + orderId)
    }

    private fun updateButtonState(layout: ConstraintLayout, enabled: Boolean) {
        // Layouts that are not VISIBLE are left untouched, so callers must set visibility first. A
        // button made visible later keeps whatever alpha and enabled state it had before.
        if (layout.visibility != View.VISIBLE) return

        // Enabled means full opacity, the pressable selector background and the themed button text
        // colour. Disabled means 0.4 alpha, the static round shape and the primary text colour.
        layout.alpha = if (enabled) 1.0f else 0.4f
        layout.isEnabled = enabled
        layout.isClickable = enabled

        val clickableBack = layout.findViewById<View>(R.id.order_button_clickable_back)
        if (clickableBack != null) {
            clickableBack.isEnabled = enabled
            clickableBack.isClickable = enabled
            clickableBack.setBackgroundResource(
                if (enabled) R.drawable.selector_round_button else R.drawable.shape_round_button
            )
        }

        val textView = layout.findViewById<ConstrainedTextView>(R.id.button_text)
        if (textView != null) {
            if (enabled) {
                textView.setTextColor(ThemeColors.resolve(context, R.color.order_state_buttons))
            } else {
                textView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color))
            }
        }
    }

    /** Скрывает все кнопки через INVISIBLE, заглушку — через GONE. */
    private fun performCrashSafeHide() {
        // INVISIBLE keeps each button's space in the layout, unlike GONE. Since none stays
        // VISIBLE, updateButtonState then skips them all and hasTwoVisibleButtons counts zero.
        cancelButton.visibility = View.INVISIBLE
        driverCallButton.visibility = View.INVISIBLE
        accelerationButton.visibility = View.INVISIBLE
        chatButton.visibility = View.INVISIBLE
        clientComingButton.visibility = View.INVISIBLE
        placeholder.visibility = GONE
        shareTripButton.visibility = View.INVISIBLE
    }

    private fun showUnavailableStatus() {
        // The placeholder is hidden and the unavailable text set before the status line is
        // animated in.
        placeholder.visibility = GONE
        statusView.setText(R.string.available_crews_status_unavailable_status)
        AnimationUtils.animateVisibility(statusView, true) {
            statusView.visibility = View.VISIBLE
        }
    }

    /** Увеличивает отступы иконки на четверть. */
    private fun enlargeIconPadding(imageView: ImageView) {
        // Example: paddings of 8 on each side become 10. A padding of 6 becomes 7, because toInt
        // truncates 7.5.
        imageView.setPadding(
            (imageView.paddingLeft * 1.25).toInt(),
            (imageView.paddingTop * 1.25).toInt(),
            (imageView.paddingRight * 1.25).toInt(),
            (imageView.paddingBottom * 1.25).toInt()
        )
        imageView.requestLayout()
    }

    private fun hasTwoVisibleButtons(): Boolean {
        var count = 0
        // All six buttons are counted. Only VISIBLE ones count, so INVISIBLE and GONE buttons are
        // ignored.
        if (cancelButton.visibility == View.VISIBLE) count++
        if (driverCallButton.visibility == View.VISIBLE) count++
        if (accelerationButton.visibility == View.VISIBLE) count++
        if (chatButton.visibility == View.VISIBLE) count++
        if (clientComingButton.visibility == View.VISIBLE) count++
        if (shareTripButton.visibility == View.VISIBLE) count++
        return count == 2
    }

    // При двух видимых кнопках направляющие сдвигаются к центру
    private fun getEndGuidelinePercent(): Float {
        // Example: with cancel and driver call visible, the guides sit at 0.12 and 0.88. With one,
        // three or more visible, they sit at 0.07 and 0.93.
        return if (hasTwoVisibleButtons()) 0.88f else 0.93f
    }

    private fun getStartGuidelinePercent(): Float {
        return if (hasTwoVisibleButtons()) 0.12f else 0.07f
    }

    private fun updateGuidelines() {
        val transition =
            androidx.transition.AutoTransition()
                    .setDuration(500L)
        // The transition starts before the guide percents change, so the move animates over 500
        // ms. Layout params are reassigned only when a percent actually differs, so an unchanged
        // row does not trigger a relayout.
        TransitionManager.beginDelayedTransition(root, transition)

        val startParams = guidelineStart.layoutParams as ConstraintLayout.LayoutParams
        val newStartPercent = getStartGuidelinePercent()
        if (startParams.guidePercent != newStartPercent) {
            startParams.guidePercent = newStartPercent
            guidelineStart.layoutParams = startParams
        }

        val endParams = guidelineEnd.layoutParams as ConstraintLayout.LayoutParams
        val newEndPercent = getEndGuidelinePercent()
        if (endParams.guidePercent != newEndPercent) {
            endParams.guidePercent = newEndPercent
            guidelineEnd.layoutParams = endParams
        }
    }

    // ===== Состояния отображения кнопок =====

    fun enableCancelButton() {
        // Undoes the dimming from cancelOrder. Visibility and text colour are not changed.
        cancelButton.alpha = 1.0f
        val clickableBack = cancelButton.findViewById<View>(R.id.order_button_clickable_back)
        if (clickableBack != null) {
            clickableBack.isEnabled = true
            clickableBack.isClickable = true
        }
    }

    fun showCancelUnavailableState() {
        val orderManager = OrderManager.getInstance()
        placeholder.visibility = GONE
        // Cancel is hidden in this state. Driver call and chat follow availability, and the
        // listener is told at the end if no crew is assigned.
        cancelButton.visibility = GONE
        if (isDriverCallAllowed) {
            driverCallButton.visibility = VISIBLE
        } else {
            driverCallButton.visibility = GONE
        }
        // A chat button that is already visible stays visible. Availability is rechecked only
        // while it is hidden.
        if (chatButton.visibility != VISIBLE) {
            if (orderManager.isChatEnabled() && isOrderStateActive) {
                chatButton.visibility = VISIBLE
            } else {
                chatButton.visibility = GONE
            }
        }
        clientComingButton.visibility = GONE
        accelerationButton.visibility = GONE
        topDivider.visibility = VISIBLE
        shareTripButton.visibility = GONE
        updateButtonState(cancelButton, etagOk)
        updateButtonState(chatButton, etagOk)
        restoreShift()
        updateGuidelines()
        notifyUnassignedOrder()
    }

    fun showOrderCompleted() {
        // The order id is saved before hiding; then the listener and analytics learn of the
        // completion.
        saveOrderIdToApp()
        performCrashSafeHide()
        notifyOrderCompleted()
        AddressSource.getInstance().trackOrderCompleted()
    }

    fun hideAllButtons() {
        performCrashSafeHide()
    }

    fun showAccelerationState(animate: Boolean) {
        if (animate) {
            // When requested, the transition begins before any visibility change, so the whole
            // rearrangement is animated.
            TransitionManager.beginDelayedTransition(root, androidx.transition.AutoTransition())
        }
        placeholder.visibility = GONE
        if (cancelButton.visibility != View.VISIBLE) {
            cancelButton.visibility = View.VISIBLE
        }
        val imgAccelerationButton = accelerationButton.findViewById<ImageView>(R.id.order_button_image)
        val accelerationImageText = accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)
        // While a request is in progress, the acceleration button shows a pencil and the formatted
        // acceleration cost instead of its usual label. The driver call button is hidden in that
        // case.
        if (isRequestInProgress) {
            imgAccelerationButton?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_pencil))
            if (accelerationImageText != null) {
                val amount = PriceManager.getInstance().getAccelerationCost().getAmount()
                accelerationImageText.text = PriceManager.getInstance().formatPrice(amount)
            }
        } else {
            imgAccelerationButton?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_acceleration))
            accelerationImageText?.setLimitedText(resources.getString(R.string.select_crew_status_view_client_acceleration))
        }
        if (isDriverCallAllowed && !isRequestInProgress) {
            driverCallButton.visibility = View.VISIBLE
        } else {
            driverCallButton.visibility = GONE
        }
        // Example: with no tariffs but a request in progress, the button stays visible so the
        // request can still be edited.
        if (!hasAvailableCrews() && !isRequestInProgress) {
            accelerationButton.visibility = GONE
        } else {
            accelerationButton.visibility = View.VISIBLE
        }
        if (chatButton.visibility != View.GONE) {
            chatButton.visibility = GONE
        }
        if (clientComingButton.visibility != View.GONE) {
            clientComingButton.visibility = GONE
        }
        shareTripButton.visibility = GONE
        updateButtonState(cancelButton, etagOk)
        updateButtonState(accelerationButton, etagOk)
        updateGuidelines()
    }

    fun showCrewAssignedState(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, androidx.transition.AutoTransition())
        }
        val orderManager = OrderManager.getInstance()
        placeholder.visibility = GONE
        // Cancel is always shown in this state. Chat needs both the feature flag and an active
        // order state.
        cancelButton.visibility = VISIBLE
        if (isDriverCallAllowed) {
            driverCallButton.visibility = VISIBLE
        } else {
            driverCallButton.visibility = GONE
        }
        if (orderManager.isChatEnabled() && isOrderStateActive) {
            chatButton.visibility = VISIBLE
        } else {
            chatButton.visibility = GONE
        }
        clientComingButton.visibility = GONE
        accelerationButton.visibility = GONE
        topDivider.visibility = VISIBLE
        shareTripButton.visibility = GONE
        updateButtonState(cancelButton, etagOk)
        updateButtonState(chatButton, etagOk)
        restoreShift()
        updateGuidelines()
    }

    fun resetOrderToNew() {
        // Like showOrderClosed and showOrderRejected, this saves the order id and then hides every
        // button through performCrashSafeHide. hideButtons repeats the same hide.
        saveOrderIdToApp()
        performCrashSafeHide()
        hideButtons()
    }

    fun showOrderClosed() {
        saveOrderIdToApp()
        performCrashSafeHide()
    }

    fun hideAllButtonsInvisible() {
        performCrashSafeHide()
    }

    fun showClientComingState(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, androidx.transition.AutoTransition())
        }

        placeholder.visibility = GONE
        accelerationButton.visibility = GONE

        // Cancel is shown only when OrderManager allows it. When it is not allowed, the listener
        // may also get onOrderUnassigned further down.
        if (OrderManager.getInstance().isCancelAllowed()) {
            cancelButton.visibility = View.VISIBLE
        } else {
            cancelButton.visibility = GONE
        }

        if (isDriverCallAllowed) {
            driverCallButton.visibility = View.VISIBLE
        } else {
            driverCallButton.visibility = GONE
        }

        if (isChatAvailable) {
            chatButton.visibility = View.VISIBLE
        } else {
            chatButton.visibility = GONE
        }

        if (isOrderIdSaved()) {
            clientComingButton.visibility = GONE
        } else {
            // После состояния поездки кнопка показывала другую иконку и текст
            if (clientComingRefreshPending) {
                // The flag is cleared before setup runs again, so the original icon, text and
                // click listener are restored once per trip state.
                clientComingRefreshPending = false
                setupClientComingButton()
            }
            clientComingButton.visibility = View.VISIBLE
        }

        topDivider.visibility = View.VISIBLE
        shareTripButton.visibility = GONE
        updateGuidelines()
        if (!OrderManager.getInstance().isCancelAllowed()) {
            notifyUnassignedOrder()
        }

        updateButtonState(cancelButton, etagOk)
        updateButtonState(chatButton, etagOk)
        updateButtonState(clientComingButton, etagOk)
    }

    fun showCancelAndDriverCall() {
        // Moves the panel by -10 through PanelAnimations. restoreShift in the crew-assigned and
        // cancel-unavailable states resets it.
        animateShift()
        val orderManager = OrderManager.getInstance()

        // Плавная анимация перестройки лейаута
        TransitionManager.beginDelayedTransition(root, androidx.transition.AutoTransition())
        // This first call uses the buttons visible before this method changes them; the call at
        // the end matches the new set. Acceleration, client-coming and placeholder visibility are
        // not changed here.
        updateGuidelines()

        cancelButton.visibility = VISIBLE

        // Кнопка вызова водителя
        driverCallButton.visibility = if (isDriverCallAllowed) VISIBLE else GONE

        // Кнопка чата
        chatButton.visibility = if (!orderManager.isChatEnabled() || !isOrderStateActive) GONE else VISIBLE

        shareTripButton.visibility = GONE

        // Обновляем guidelines под видимые кнопки
        updateGuidelines()
    }

    fun showCancelOnly(animate: Boolean, isWaiting: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, androidx.transition.AutoTransition())
        }
        placeholder.visibility = GONE
        chatButton.visibility = GONE
        clientComingButton.visibility = GONE
        accelerationButton.visibility = GONE

        // The driver call button appears only when the caller says the order is waiting and a call
        // target exists.
        val shouldShowDriverCall = isWaiting && isDriverCallAllowed
        driverCallButton.visibility = if (shouldShowDriverCall) VISIBLE else GONE

        cancelButton.visibility = VISIBLE
        updateButtonState(cancelButton, etagOk)
        shareTripButton.visibility = GONE
        updateGuidelines()
    }

    fun showTripState(animate: Boolean) {
        clientComingRefreshPending = true
        if (animate) {
            TransitionManager.beginDelayedTransition(root, androidx.transition.AutoTransition().setDuration(500L))
        }
        placeholder.visibility = GONE

        // Слушатель уведомляется о начале поездки один раз
        val listener = this.listener
        if (listener != null && !clientComingNotified) {
            clientComingNotified = true
            listener.onTripStarted()
        }

        val imageView = clientComingButton.findViewById<ImageView>(R.id.order_button_image)
        val textView = clientComingButton.findViewById<ConstrainedTextView>(R.id.button_text)
        // With finish enabled, the client-coming button becomes a visible confirm button, which
        // calls onFinishOrderClick at client_inside. Otherwise it is hidden. Its text is cleared
        // if cancel was still showing from the previous state, or set to the cancel label if
        // cancel was already gone.
        if (OrderManager.getInstance().isFinishOrderEnabled()) {
            clientComingButton.visibility = VISIBLE
            imageView?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_confirm))
            textView?.setLimitedText(resources.getText(R.string.finish_order_error_btn_msg).toString())
        } else if (cancelButton.visibility != GONE) {
            clientComingButton.visibility = GONE
            if (textView != null) {
                textView.text = null
            }
        } else {
            clientComingButton.visibility = GONE
            imageView?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_order_cancel))
            textView?.setLimitedText(resources.getText(R.string.available_crews_status_cancel_order_dialog_title).toString())
        }

        val editable = etagOk
        // Share trip needs both the feature flag and an editable order.
        if (OrderManager.getInstance().isShareTripEnabled() && editable) {
            val shareImage = shareTripButton.findViewById<ImageView>(R.id.order_button_image)
            val shareText = shareTripButton.findViewById<ConstrainedTextView>(R.id.button_text)
            shareImage?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_share_trip))
            shareText?.setLimitedText(resources.getText(R.string.share_trip_btn_text).toString())
            shareTripButton.visibility = VISIBLE
        } else {
            shareTripButton.visibility = GONE
        }

        // With no call, no chat and no finish action, every order button is hidden and the divider
        // is dimmed to 0.5 unless the flap is showing. Otherwise cancel and acceleration are
        // hidden, and call and chat follow availability.
        if (!isDriverCallAllowed && !isChatAvailable && !OrderManager.getInstance().isFinishOrderEnabled()) {
            cancelButton.visibility = GONE
            accelerationButton.visibility = GONE
            chatButton.visibility = GONE
            driverCallButton.visibility = GONE
            topDivider.visibility = VISIBLE
            if (topDivider.alpha != 0.5f && flapView.visibility != VISIBLE) {
                topDivider.alpha = 0.5f
            }
            hideOrderButtons()
        } else {
            cancelButton.visibility = GONE
            accelerationButton.visibility = GONE
            if (isChatAvailable) {
                chatButton.visibility = VISIBLE
            } else {
                chatButton.visibility = GONE
            }
            if (isDriverCallAllowed) {
                driverCallButton.visibility = VISIBLE
            } else {
                driverCallButton.visibility = GONE
            }
        }

        // Cancel is GONE by this point in both branches, so only the chat and client-coming calls
        // can change anything.
        updateButtonState(cancelButton, editable)
        updateButtonState(chatButton, editable)
        updateButtonState(clientComingButton, editable)
        updateGuidelines()
        notifyUnassignedOrder()
    }

    fun showUnavailableState(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, androidx.transition.AutoTransition())
        }
        // When animate is true, the hide and the status reveal fall into one transition. The trip
        // flag is cleared so the next trip notifies onTripStarted again.
        performCrashSafeHide()
        showUnavailableStatus()
        clientComingNotified = false
    }

    fun showCrewOnWay(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, androidx.transition.AutoTransition()
                    .setDuration(500L))
        }

        cancelButton.visibility = View.VISIBLE
        accelerationButton.visibility = View.GONE

        // Only turns the call button on; an already visible call button is left as it is. Share
        // trip is not changed by this state.
        if (driverCallButton.visibility != View.VISIBLE && isDriverCallAllowed) {
            driverCallButton.visibility = View.VISIBLE
        }

        chatButton.visibility = if (isChatAvailable) View.VISIBLE else View.GONE

        clientComingButton.visibility = View.GONE
        placeholder.visibility = View.GONE
        updateGuidelines()

        updateButtonState(cancelButton, etagOk)
        updateButtonState(chatButton, etagOk)
    }

    fun resetUIToAccelerated(animate: Boolean) {
        // Clearing the flag lets the next showTripState send onTripStarted again. Placeholder and
        // share trip are hidden before the work passes to showAccelerationState.
        clientComingNotified = false

        placeholder.visibility = GONE

        shareTripButton.setVisibility(View.GONE)

        showAccelerationState(animate)
    }

    fun hideButtons() {
        performCrashSafeHide()
    }

    fun showOrderRejected() {
        saveOrderIdToApp()
        performCrashSafeHide()
        hideButtons()
    }

    fun disableDriverCallButton() {
        // Only the clickable background and the icon are affected. Layout alpha and text colour
        // stay as they are, unlike in updateButtonState.
        val clickableBack = driverCallButton.findViewById<View>(R.id.order_button_clickable_back)
        if (clickableBack != null) {
            clickableBack.isEnabled = false
        }
        val imageView = driverCallButton.findViewById<ImageView>(R.id.order_button_image)
        if (imageView != null) {
            imageView.alpha = 0.4f
        }
    }

    fun rememberOrderId() {
        val order = OrderManager.getInstance().order
        if (order != null) {
            val orderId = order.getId()
            if (orderId > 0L) {
                // Uses OrderManager.rememberOrderId, a different call from the saveOrderId used by
                // saveOrderIdToApp; isOrderIdSaved checks hasSavedOrderId.
                OrderManager.getInstance().rememberOrderId(orderId.toString())
            }
        }
    }

    fun enableDriverCallButton() {
        val clickableBack = driverCallButton.findViewById<View>(R.id.order_button_clickable_back)
        if (clickableBack != null) {
            clickableBack.isEnabled = true
        }
        val imageView = driverCallButton.findViewById<ImageView>(R.id.order_button_image)
        if (imageView != null) {
            imageView.alpha = 1.0f
        }
    }

    fun setShareTripEnabled(enabled: Boolean) {
        // Goes through updateButtonState, so it has no effect while share trip is not VISIBLE.
        updateButtonState(shareTripButton, enabled)
    }

    // ===== Шторка =====

    fun showFlap() {
        flapView.visibility = VISIBLE
        // The divider is hidden while the flap shows. hideFlap brings it back at 0.5 alpha.
        topDivider.visibility = INVISIBLE
    }

    fun hideClientComingButton(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root)
        }
        clientComingButton.setOnClickListener(null)
        clientComingButton.visibility = GONE
        // Guides are recalculated, because hiding this button can change the visible count to or
        // from two.
        updateGuidelines()
    }

    fun hideFlap() {
        flapView.visibility = GONE
        topDivider.visibility = VISIBLE
        topDivider.alpha = 0.5f
    }

    fun removeListener() {
        listener = null
    }

    fun showStatusViewTimed() {
        // The text is cleared at once and again in the completion block, which also sets the view
        // to GONE.
        statusView.text = null
        AnimationUtils.animateVisibility(statusView, false) {
            statusView.visibility = View.GONE
            statusView.text = null
        }
    }

    fun setChatIcon(drawable: Drawable?) {
        // Unless chat is enabled and the order state is active, the icon is left unchanged.
        if (OrderManager.getInstance().isChatEnabled() && isOrderStateActive) {
            val imageView = chatButton.findViewById<ImageView>(R.id.chat_button_image)
            imageView?.setImageDrawable(drawable)
        }
    }

    fun updateAccelerationButton() {
        // Without a current tariff, nothing changes. The button is visible only when
        // hasAvailableCrews is true and the current tariff's crew type has tariffs. The two checks
        // may look up different crew types.
        val tariff = OrderManager.getInstance().getCurrentTariff()
        if (tariff != null) {
            val available = RequirementsProvider.getInstance().getAvailableTariffs(tariff.getCrewType())
            val crewsAvailable = hasAvailableCrews()
            if (crewsAvailable) {
                accelerationButton.visibility = if (!available.isEmpty()) VISIBLE else GONE
            } else {
                accelerationButton.visibility = GONE
            }
            updateGuidelines()
        }
    }

    fun setListener(listener: OrderControlListener?) {
        // Replaces any previous listener. Passing null has the same effect as removeListener.
        this.listener = listener
    }

    fun setStatusViewCollapsed(collapsed: Boolean) {
        statusViewCollapsed = collapsed
    }
}
