/*
 * Runs the checks a taxi order must pass before it is placed, using shared singletons such as
 * OrderManager, PaymentManager, UserSession and ClientInfoProvider. checkOrderStart walks a fixed
 * chain of checks; the first one that fails shows one alert and reports false to the stored
 * OrderCheckCallback. The dialog buttons record the user's answer in an answer flag and call
 * checkOrderStart again with the same callback, so the chain resumes past the checks already
 * answered. Per-dialog "shown" flags keep the same alert from being stacked on repeated calls, and
 * bindDialogListeners clears them after a delay once a dialog closes. When every check passes,
 * resetAllDialogFlags clears all of this state and the callback receives true.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import addresses.RideStatus;

import auth.AuthProvider;
import bonuses.BonusFormatter;

import clients.ClientInfoProvider;

import config.AppConfig;

import costchange.CostChangedDialog;

import app.crew.Crew;

import environment.Environment;

import dialogs.AddressItem;
import dialogs.AlertDialogs;
import dialogs.OrderConfirmationDialog;
import dialogs.OrderErrorDialog;

import java.math.BigDecimal;
import java.util.List;

import io.reactivex.disposables.Disposable;

import map.MapPreferences;

import ordering.OrderManager;

import ordermodels.ActiveOrder;

import app.payment.PaymentManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

import session.UserSession;

import settings.AppSettings;

import app.timezone.TimeZoneInfo;

/**
 * Subclasses supply the order creation, auction and agreement screens and may override the empty
 * button hooks. Implementing CostChangedDialog.Listener lets the cost-change dialog report back
 * through onCostChangeRejected and onCostChangeDismissed.
 */
public abstract class OrderDialogActivity extends CountBadgeActivity implements CostChangedDialog.Listener {

    /**
     * A check can report false several times in one attempt, once for each failing run, because
     * each answered dialog runs the chain again. true comes only from a run in which every check
     * passed.
     */
    public interface OrderCheckCallback {
        void onResult(boolean orderReady);
    }

    /**
     * Set by both check entry points so the button handlers can resume the chain with the caller's
     * callback. A later call replaces it, and the handlers then resume with the newer callback.
     */
    private OrderDialogActivity.OrderCheckCallback resultCallback;
    /**
     * Answer flags, from costConfirmed to costChangeAccepted: each one lets its check be passed on
     * later runs. They are cleared only by resetAllDialogFlags, so within one attempt an answer
     * holds until the attempt ends.
     */
    private boolean costConfirmed;
    private boolean bonusAnswered;
    private boolean pastOrderConfirmed;
    private boolean routeConfirmed;
    private boolean crewsSelectionSkipped;
    private boolean costChangeAccepted;
    /**
     * Shown flags: each is set when its dialog is displayed and cleared about 750 ms after that
     * dialog closes, or by resetAllDialogFlags. While one is set, its check still reports false
     * but shows no second copy of the dialog.
     */
    private boolean entranceDialogShown;
    private boolean addressDialogShown;
    private boolean bonusDialogShown;
    private boolean entranceRequiredShown;
    private boolean radiusDialogShown;
    private boolean confirmDialogShown;
    private boolean crewDialogShown;
    private boolean phoneDialogShown;
    /**
     * Guards only the departure alert in checkOrderPreconditions, and is released 100 ms after
     * that alert closes instead of 750 ms.
     */
    private boolean dialogBusy;
    private boolean timezoneDialogShown;
    private boolean paymentDialogShown;
    private boolean offerDialogShown;
    private boolean preOrderDialogShown;
    private boolean offerAcceptDialogShown;
    /**
     * Disposed and set to null both when the cost change is accepted and when the cost-change
     * dialog is dismissed.
     */
    private Disposable costChangeSubscription;

    /** A special transport order goes to the backend for a signed-in client only. */
    protected void checkJaldaToOrder(OrderCheckCallback callback) {
        // Answers at once and shows no dialog, so the caller decides what to do when the client is
        // not signed in.
        callback.onResult(AuthProvider.getInstance().isAuthorized());
    }

    /**
     * A narrower check than checkOrderStart: it looks only at the ride status held by
     * OrderManager. A null status counts the same as a departure error. On success it also clears
     * every answer flag of checkOrderStart, so a following full check starts from the first step.
     */
    protected void checkOrderPreconditions(OrderDialogActivity.OrderCheckCallback callback) {
        resultCallback = callback;
        RideStatus status = OrderManager.getInstance().getRideStatus();
        // Example: the first call with an error sets dialogBusy, shows the alert and reports
        // false. A second call while the alert is open takes the else-if branch and reports false
        // with no new alert. About 100 ms after the alert closes, dialogBusy is false and a new
        // call can show the alert again.
        if ((status == null || status.hasDepartureError()) && !dialogBusy) {
            dialogBusy = true;
            final String TAG = "2cbfb6fb-6776-4290-821a-53aeb4d57a0d";
            AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(buildStrictAddressesText())
                    .setPositiveButton(R.string.app_ok, null)
                    .setCancelable(false)
                    .build(TAG);
            // The alert cannot be cancelled, so it closes only through its OK button.
            showDialog(dialog, false, TAG);
            bindDialogListeners(dialog.getDialog(), TAG, () -> dialog.dismiss());
            // The result is reported right after the alert is shown, without waiting for the user
            // to press OK.
            callback.onResult(false);
        } else if (status == null || status.hasDepartureError()) {
            callback.onResult(false);
        } else {
            resetAllDialogFlags();
            callback.onResult(true);
        }
    }

    // Runs the checks one by one; the first failing check shows its dialog and reports false.
    protected void checkOrderStart(OrderDialogActivity.OrderCheckCallback callback) {
        // When the screen is not active the method returns before storing the callback or calling
        // it, so the caller gets no result at all for this run.
        if (!isScreenActive()) return;
        resultCallback = callback;
        OrderManager om = OrderManager.getInstance();
        ActiveOrder order = om.getOrderInfo();

        // A session that is still loading or refreshing makes the check fail quietly, with no
        // dialog and no flag change, so the caller can simply try again later.
        if (UserSession.getInstance().isLoading()) {
            callback.onResult(false);
            return;
        }

        if (UserSession.getInstance().isRefreshing()) {
            callback.onResult(false);
            return;
        }

        // A pre-order cannot go ahead while a preliminary or fixed cost is set. While
        // preOrderDialogShown is set, this condition is false and the chain goes on to the next
        // check, unlike the later checks, which keep reporting false while their dialog flag is
        // set.
        if (!preOrderDialogShown && order != null && order.isPreOrder()
                && (om.hasPreliminaryCost() || PaymentManager.getInstance().hasFixedCost())) {
            preOrderDialogShown = true;
            final String TAG = "b8227016-a904-49e5-8b03-6c4cea60396e";
            AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessageRes(R.string.auction_pre_order_error)
                    .setPositiveButton(R.string.app_error_dialog_btn, null)
                    .setCancelable(true)
                    .build(TAG);
            showDialog(dialog, false, TAG);
            bindDialogListeners(dialog.getDialog(), TAG, () -> dialog.dismiss());
            callback.onResult(false);
            return;
        }

        CrewType crewType = UserSession.getInstance().getSelectedCrewType();
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        // The cost limits are checked only when there is a fixed or preliminary cost to compare
        // against.
        boolean checkCostLimits = PaymentManager.getInstance().hasFixedCost()
                || OrderManager.getInstance().hasPreliminaryCost();
        if (checkCostLimits && crewType != null && crewType.isCostLimited() && clientInfo != null
                && clientInfo.isCostLimitApplied()) {
            // A limit of 0 turns off its own bound.
            double maxCost = crewType.getMaxCost();
            double minCost = crewType.getMinCost();
            double estimatedCost = getOrderCost();
            // Example: with min 300 and max 0, an estimate of 250 fails because it is below 300,
            // while 5000 passes because a max of 0 sets no upper bound. With min 0 and max 2000,
            // an estimate of 2100 fails.
            if ((estimatedCost < minCost && minCost > 0)
                    || (estimatedCost > maxCost && maxCost > 0)) {
                callback.onResult(false);
                // The result is reported first and showAuction runs 250 ms later on the calling
                // thread's looper. No flag is set here, so every call checks the limits again.
                new Handler().postDelayed(this::showAuction, 250);
                return;
            }
        }

        // Example: with 3 active orders and a maximum of 3, the order is refused. This alert is
        // built without a tag, so bindDialogListeners is not attached to it and no shown flag
        // guards it.
        if (om.getActiveOrdersCount() >= om.getMaxOrdersCount()) {
            om.setOrderPending(false);
            new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessageRes(R.string.orders_max_limit_warning)
                    .setPositiveButton(R.string.app_error_dialog_btn, null)
                    .setCancelable(true)
                    .show(null);
            // Clears every flag and the chosen pre-order time, so the next attempt starts from the
            // first step with no time set.
            resetAllDialogFlags();
            callback.onResult(false);
            clearOrderTime();
            return;
        }

        // The same handling as the order limit: pending is cleared, flags are reset and the
        // pre-order time is dropped, so the user has to pick a new time.
        if (Environment.getInstance().isOrderTimeInPast()) {
            om.setOrderPending(false);
            new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessageRes(R.string.activity_main_order_in_past_warning)
                    .setPositiveButton(R.string.app_error_dialog_btn, null)
                    .setCancelable(true)
                    .show(null);
            resetAllDialogFlags();
            clearOrderTime();
            callback.onResult(false);
            return;
        }

        // Invalid strict addresses always fail this run. The shown flag only stops a second copy
        // of the dialog. The positive button passes the point without an entrance to
        // onEntranceSelected, and the negative button calls the onDialogCancel hook.
        if (!om.areStrictAddressesValid()) {
            if (!entranceDialogShown) {
                entranceDialogShown = true;
                final String TAG = "da245850-ba53-4de4-8df3-54b275bc720c";
                AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_alert_title)
                        .setMessage(buildCurrentStrictAddressesText())
                        .setPositiveButton(R.string.enter_entrance_msg, this::selectEntranceAction)
                        .setNegativeButton(R.string.app_error_dialog_btn, this::onDialogCancel)
                        .setCancelable(false)
                        .build(TAG);
                showDialog(dialog, false, TAG);
                bindDialogListeners(dialog.getDialog(), TAG, () -> dialog.dismiss());
            }
            callback.onResult(false);
        } else if (!om.areNonStrictAddressesValid() && !costConfirmed) {
            if (!addressDialogShown) {
                addressDialogShown = true;
                final String TAG = "c72a7b28-6939-4abc-b9da-bf556e3b9162";
                AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_alert_title)
                        .setMessage(buildNonStrictAddressesText())
                        .setPositiveButton(R.string.app_ok, this::onCostChangeConfirmed)
                        .setCancelable(true)
                        .build("da245850-ba53-4de4-8df3-54b275bc720c");
                showDialog(dialog, true, TAG);
                bindDialogListeners(dialog.getDialog(), TAG, () -> dialog.dismiss());
            }
            callback.onResult(false);
        } else if (om.isEntranceRequired() && om.isEntranceMissing()) {
            if (!entranceRequiredShown) {
                entranceRequiredShown = true;
                final String TAG = "1949a6ab-da3d-42e4-bc65-1184f381105a";
                AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_alert_title)
                        .setMessageRes(R.string.address_editable_entrance_required_dialog_msg)
                        .setPositiveButton(R.string.enter_entrance_msg, this::onEntranceEntered)
                        .setNegativeButton(R.string.app_error_dialog_btn, this::onEntranceRequiredDismissed)
                        .setCancelable(false)
                        .build(TAG);
                showDialog(dialog, false, TAG);
                bindDialogListeners(dialog.getDialog(), TAG, () -> dialog.dismiss());
            }
            callback.onResult(false);
        } else if (!MapPreferences.getInstance().isInTaxiRadius(true)) {
            if (!radiusDialogShown) {
                radiusDialogShown = true;
                final String TAG = "4a13e6cf-2ea8-407c-b96a-36c3a4ed5fab";
                AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_alert_title)
                        .setMessageRes(R.string.not_in_radius_of_taxi)
                        .setPositiveButton(R.string.app_ok, this::onDialogCancel)
                        .setCancelable(false)
                        .build(TAG);
                showDialog(dialog, false, TAG);
                bindDialogListeners(dialog.getDialog(), TAG, () -> dialog.dismiss());
            }
            callback.onResult(false);
        } else if (PaymentManager.getInstance().isGpayReadyForClient()
                && PaymentManager.getInstance().isCashlessNotBlocked()
                && !pastOrderConfirmed) {
            if (!confirmDialogShown) {
                confirmDialogShown = true;
                final String TAG = "713e5e82-9a18-4c9a-8f43-044c62e2f752";
                AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_confirmation_title)
                        .setMessage(buildCashlessOfferText(ClientInfoProvider.getInstance().getClientInfo()))
                        .setPositiveButton(R.string.app_yes, this::onOrderCancelConfirmed)
                        .setNegativeButton(R.string.app_no, this::onOrderCancelDeclined)
                        .setCancelable(false)
                        .build(TAG);
                showDialog(dialog, false, TAG);
                bindDialogListeners(dialog.getDialog(), TAG, () -> dialog.dismiss());
            }
            callback.onResult(false);
        } else if (PaymentManager.getInstance().isGpayAvailable() && !bonusAnswered) {
            if (!bonusDialogShown) {
                bonusDialogShown = true;
                // The available bonus amount both picks the plural form of the message and fills
                // its placeholder.
                BigDecimal amount = BigDecimal.valueOf(BonusFormatter.getAvailableBonuses());
                String msg = BonusFormatter.getQuantityString(R.string.dialog_bonus_hint_msg, amount.doubleValue());
                final String TAG = "f53fbd51-46f5-48f1-b4dd-abe1818262ef";
                AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_confirmation_title)
                        .setMessage(String.format(msg, amount))
                        .setPositiveButton(R.string.app_yes, this::onBonusAccepted)
                        .setNeutralButton(R.string.app_no, this::onBonusDeclined)
                        .setNegativeButton(R.string.app_cancel, () -> cancelBonusAction())
                        .setCancelable(false)
                        .build(TAG);
                showDialog(dialog, false, TAG);
                bindDialogListeners(dialog.getDialog(), TAG, () -> dialog.dismiss());
            }
            callback.onResult(false);
        } else {
            // The crew check applies only to an immediate order, when OrderManager asks for it and
            // the crew list exists but is empty. A null list skips the check.
            // onCrewsNotFoundConfirmed sets crewsSelectionSkipped so the re-run passes it.
            List<Crew> crews = AppSettings.getInstance().getCrews();
            if (order != null && !order.isPreOrder() && om.isCrewsCheckRequired()
                    && (crews != null && crews.isEmpty()) && !crewsSelectionSkipped) {
                if (!crewDialogShown) {
                    crewDialogShown = true;
                    final String TAG = "8f2004e9-31c8-4684-bb5b-f20cf614b8c8";
                    AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                            .setTitle(R.string.dialog_alert_title)
                            .setMessageRes(R.string.crews_not_found_warning_text_2)
                            .setPositiveButton(R.string.activity_taxi_company_select_button, this::onCrewsNotFoundConfirmed)
                            .setNegativeButton(R.string.app_cancel, this::onDialogCancel)
                            .setCancelable(false)
                            .build(TAG);
                    showDialog(dialog, false, TAG);
                    bindDialogListeners(dialog.getDialog(), TAG, () -> dialog.dismiss());
                }
                callback.onResult(false);
            } else {
                String phone = om.getPhoneToDial();
                // An empty dial phone passes. A non-empty phone that AppConfig cannot dial fails,
                // and on the first showing the order is also taken out of the pending state.
                if (!TextUtils.isEmpty(phone) && !AppConfig.getInstance().canDial(phone)) {
                    if (!phoneDialogShown) {
                        phoneDialogShown = true;
                        om.setOrderPending(false);
                        final String TAG = "8504cc2e-1654-4e16-8d22-0bdc8c3ce1ae";
                        AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                                .setMessageRes(R.string.phone_to_dial_dialog_error)
                                .setPositiveButton(R.string.phone_to_dial_dialog_error_positive_btn, this::onPhoneDialogPositive)
                                .setNegativeButton(R.string.app_cancel, this::onPhoneCancelled)
                                .setCancelable(false)
                                .build(TAG);
                        showDialog(dialog, false, TAG);
                        bindDialogListeners(dialog.getDialog(), TAG, () -> dialog.dismiss());
                    }
                    callback.onResult(false);
                } else if (order != null && !routeConfirmed
                        && order.isPreOrder()
                        && !Environment.getInstance().getTimeZone().equals(order.getTimeZone())) {
                    if (!timezoneDialogShown) {
                        timezoneDialogShown = true;
                        final String TAG = "c37b43e5-01f7-4413-a7f7-df85a317647a";
                        AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                                .setTitle(R.string.dialog_confirmation_title)
                                .setMessage(buildTimezoneWarningText())
                                .setPositiveButton(R.string.app_yes, this::onTimezoneConfirmed)
                                .setNegativeButton(R.string.app_no, this::onDialogCancel)
                                .setCancelable(false)
                                .build(TAG);
                        showDialog(dialog, false, TAG);
                        bindDialogListeners(dialog.getDialog(), TAG, () -> dialog.dismiss());
                    }
                    callback.onResult(false);
                } else if (!PaymentManager.getInstance().hasAvailablePayment(clientInfo)
                        && !PaymentManager.getInstance().getOrderPayment().isPaymentSelected()) {
                    if (!paymentDialogShown) {
                        paymentDialogShown = true;
                        final String TAG = "300b2b32-753a-4541-85a4-ebcaa1aaad04";
                        AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                                .setMessageRes(R.string.no_payments_available_dialog_msg)
                                .setPositiveButton(R.string.nav_item_payments_methods, this::onPaymentMethodsOpened)
                                .setNegativeButton(R.string.app_cancel, this::onPaymentCancelled)
                                .setCancelable(false)
                                .build(TAG);
                        showDialog(dialog, false, TAG);
                        bindDialogListeners(dialog.getDialog(), TAG, () -> dialog.dismiss());
                    }
                    callback.onResult(false);
                } else if (!offerAcceptDialogShown && crewType != null && crewType.hasOffer()) {
                    offerAcceptDialogShown = true;
                    String URL = crewType.getOfferUrl();
                    AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(this);
                    builder.setTitle(R.string.offer_dialog_title);
                    builder.setMessage(crewType.getOfferText());
                    builder.setNegativeButton(R.string.offer_dialog_negative, () -> recheckOrderStart(callback));
                    // The link button is added only for a URL starting with "http", which also
                    // covers "https".
                    if (URL != null && URL.startsWith("http")) {
                        builder.setNeutralButton(R.string.offer_dialog_positive, this::openOfferLinkAction);
                        builder.setNeutralButtonColor(R.color.dialog_offer_button_text_color);
                    }
                    // Pressing this button starts order creation at once and skips the remaining
                    // checks, including the cost-change step.
                    builder.setPositiveButton(R.string.app_error_dialog_btn, this::declineOfferAction);
                    builder.setPositiveButtonColor(R.color.dialog_offer_button_text_color);
                    builder.setCancelable(false);
                    AlertDialogs dialog = builder.build("5fcb058a-f65b-4062-8d8b-3c4f65db7a0d");
                    showDialog(dialog, false, "5fcb058a-f65b-4062-8d8b-3c4f65db7a0d");
                    bindDialogListeners(dialog.getDialog(), "5fcb058a-f65b-4062-8d8b-3c4f65db7a0d", () -> dialog.dismiss());
                } else if (!costChangeAccepted
                        && !hasOrderCrews()
                        && OrderManager.getInstance().isCostChangeCheckEnabled()
                        && getCostChangeAmount() > 0
                        && !offerDialogShown) {
                    offerDialogShown = true;
                    CostChangedDialog dialog = new CostChangedDialog(getCostChangeInfo(), this);
                    showDialog(dialog, false, "ORDER_COST_CHANGED_DIALOG_TAG");
                    bindDialogListeners(dialog.getDialog(), "ORDER_COST_CHANGED_DIALOG_TAG", dialog::dismiss);
                    // The onClosed hook clears offerDialogShown as soon as the dialog closes. The
                    // delayed reset from bindDialogListeners clears it again later.
                    setOnDialogClosed(dialog, this::resetCostChangeOfferFlag);
                    callback.onResult(false);
                } else {
                    // Every check has passed, so all answers are cleared before reporting true.
                    // The next attempt then asks every question again.
                    resetAllDialogFlags();
                    callback.onResult(true);
                }
            }
        }
    }

    protected void dismissAllDialogs() {
        // These are the tags of the dialogs built by the checks that are dismissed here. The shown
        // flags are not changed by this method.
        String[] tags = {
            "da245850-ba53-4de4-8df3-54b275bc720c",
            "c72a7b28-6939-4abc-b9da-bf556e3b9162",
            "f53fbd51-46f5-48f1-b4dd-abe1818262ef",
            "1949a6ab-da3d-42e4-bc65-1184f381105a",
            "4a13e6cf-2ea8-407c-b96a-36c3a4ed5fab",
            "713e5e82-9a18-4c9a-8f43-044c62e2f752",
            "8f2004e9-31c8-4684-bb5b-f20cf614b8c8",
            "8504cc2e-1654-4e16-8d22-0bdc8c3ce1ae",
            "2cbfb6fb-6776-4290-821a-53aeb4d57a0d",
            "c37b43e5-01f7-4413-a7f7-df85a317647a",
            "300b2b32-753a-4541-85a4-ebcaa1aaad04",
            "ORDER_COST_CHANGED_DIALOG_TAG"
        };
        for (String tag : tags) {
            // dismissByTag receives the activity's fragment manager, so only dialogs that this
            // activity shows by these tags are affected.
            AddressItem.dismissByTag(getSupportFragmentManager(), tag);
        }
    }

    /**
     * The server wants the order confirmed before it is placed.
     */
    protected void showOrderConfirmationDialog(OrderConfirmationDialog.Listener listener) {
        OrderConfirmationDialog dialog = new OrderConfirmationDialog(listener);
        // The user cannot cancel it, so the dialog closes only through the listener's own buttons.
        dialog.setCancelable(false);
        dialog.showDialog(getSupportFragmentManager(), "ORDER_CONFIRMATION_DIALOG_TAG", this);
    }

    /**
     * The server refused the order with this message.
     */
    protected void showOrderErrorDialog(String message, boolean preOrder, boolean retryHidden,
                                        OrderErrorDialog.Listener listener) {
        OrderErrorDialog dialog = new OrderErrorDialog(message, preOrder, retryHidden, listener);
        // As with the confirmation dialog, the user cannot cancel it. The preOrder and retryHidden
        // values are passed through unchanged to the dialog.
        dialog.setCancelable(false);
        dialog.showDialog(getSupportFragmentManager(), "ORDER_ERROR_DIALOG_TAG", this);
    }

    /**
     * Empty hooks below let subclasses react to the dialog buttons. The base class itself keeps
     * only the flags and the re-run logic.
     */
    protected void onOrderDialogClosed() {

    }

    /**
     * Used by the negative buttons of the strict-address, radius, crew and timezone dialogs and by
     * cancelBonusAction. None of them resumes the chain.
     */
    public void onDialogCancel() {

    }

    /**
     * Bound to the positive button of the entrance-required dialog. It only forwards to the
     * onEntranceConfirmed hook and does not re-run the checks.
     */
    public void onEntranceEntered() {
        onEntranceConfirmed();
    }

    public void onEntranceRequiredDismissed() {

    }

    /**
     * Receives the route point that lacks an entrance, taken from OrderManager when the
     * strict-address dialog's positive button is pressed.
     */
    public void onEntranceSelected(RideStatus entrance) {

    }

    /**
     * Bound to OK on the non-strict address dialog. The flag set here passes that check, and the
     * call resumes the chain with the stored callback.
     */
    public void onCostChangeConfirmed() {
        costConfirmed = true;
        checkOrderStart(resultCallback);
    }

    /**
     * Turns bonus use off for this order before resuming, so a later step sees the choice already
     * made.
     */
    public void onBonusDeclined() {
        bonusAnswered = true;
        PaymentManager.getInstance().getOrderPayment().setUseBonuses(false);
        checkOrderStart(resultCallback);
    }

    /**
     * When the client info is null, nothing is recorded and the chain is not resumed. The dialog
     * closes, and the next call shows the bonus question again once its flag is released.
     */
    public void onBonusAccepted() {
        ClientInfo info = ClientInfoProvider.getInstance().getClientInfo();
        if (info != null) {
            bonusAnswered = true;
            PaymentManager manager = PaymentManager.getInstance();
            manager.getOrderPayment().setUseBonuses(true);
            // Bonus use is switched on for any client with info. The amount is copied only when
            // the client reports having bonuses.
            if (info.hasBonuses()) {
                manager.getOrderPayment().setBonusAmount(info.getBonusAmount());
            }
            checkOrderStart(resultCallback);
        }
    }

    /**
     * Lets an immediate order go on without a crew after the user confirms, by passing the crew
     * check on the re-run.
     */
    public void onCrewsNotFoundConfirmed() {
        crewsSelectionSkipped = true;
        checkOrderStart(resultCallback);
    }

    public void onPhoneCancelled() {

    }

    public void onPaymentCancelled() {

    }

    public void onPaymentMethodsOpened() {

    }

    /**
     * routeConfirmed is set here and read only by the timezone check, so it answers that question
     * and nothing else.
     */
    public void onTimezoneConfirmed() {
        routeConfirmed = true;
        checkOrderStart(resultCallback);
    }

    /**
     * Bound to No on the cashless dialog. If cashless is blocked by now, cash is selected and the
     * chain resumes past this step. Otherwise every flag is cleared and the attempt ends with no
     * further callback.
     */
    public void onOrderCancelDeclined() {
        if (!PaymentManager.getInstance().isCashlessNotBlocked()) {
            pastOrderConfirmed = true;
            PaymentManager.getInstance().getOrderPayment().selectCash();
            checkOrderStart(resultCallback);
        } else {
            resetAllDialogFlags();
        }
    }

    /**
     * Bound to Yes on the cashless dialog: it selects cashless payment and resumes the chain past
     * this step.
     */
    public void onOrderCancelConfirmed() {
        pastOrderConfirmed = true;
        PaymentManager.getInstance().getOrderPayment().selectCashless();
        checkOrderStart(resultCallback);
    }

    @Override
    public void onCostChangeRejected() {

    }

    /**
     * Treats closing the cost-change dialog as acceptance: it marks the change accepted here and
     * in OrderManager and resumes the chain. The subscription is disposed only after the re-run
     * has started.
     */
    @Override
    public void onCostChangeDismissed() {
        costChangeAccepted = true;
        OrderManager.getInstance().setCostChangeAccepted(true);
        checkOrderStart(resultCallback);
        if (costChangeSubscription != null) {
            costChangeSubscription.dispose();
            costChangeSubscription = null;
        }
    }

    public void onPhoneDialogPositive() {

    }

    /**
     * Also called directly from declineOfferAction, which skips the remaining checks.
     */
    protected abstract void startOrderCreation();

    /**
     * Posted with a 250 ms delay from the cost-limit check after false has been reported.
     */
    protected abstract void showAuction();

    /**
     * Called from the offer dialog's link button after its shown flag is cleared.
     */
    protected abstract void openAgreement();

    /**
     * The estimate of the selected tariff when it is an increased one, else null.
     */
    private OrderPreliminaryInfo.Cost getCostChangeInfo() {
        OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();
        CrewType type = UserSession.getInstance().getSelectedCrewType();
        // A missing preliminary info or no selected crew type gives null, and so does a cost of
        // any tariff kind other than INCREASED.
        OrderPreliminaryInfo.Cost cost = info != null && type != null ? info.getCostInfo(type) : null;
        return cost != null && cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED ? cost : null;
    }

    /**
     * The increased estimate of the selected tariff, 0 when it isn't increased.
     */
    private double getCostChangeAmount() {
        OrderPreliminaryInfo.Cost cost = getCostChangeInfo();
        // Example: an INCREASED estimate of 480 returns 480, while a normal tariff returns 0,
        // which fails the "> 0" test in checkOrderStart and skips the cost-change step.
        return cost != null ? cost.getCost() : 0;
    }

    private void setOnDialogClosed(AddressItem dialog, Runnable onClosed) {
        // The close hook is kept by the dialog itself, separate from the DialogInterface listeners
        // that bindDialogListeners sets.
        dialog.setOnClosed(onClosed);
    }

    /**
     * Returns false whenever crew selection is turned off, even if AppSettings still holds crews.
     * This lets the cost-change step appear in that case.
     */
    protected boolean hasOrderCrews() {
        if (!AppSettings.getInstance().isCrewSelectionEnabled()) {
            return false;
        }
        List<Crew> crews = AppSettings.getInstance().getCrews();
        return crews != null && !crews.isEmpty();
    }

    private void showDialog(AddressItem dialog, boolean isCancellable, String TAG) {
        // A null dialog or an empty tag shows nothing, and the caller still goes on to report
        // false.
        if (dialog != null && !TextUtils.isEmpty(TAG)) {
            dialog.setCancelable(isCancellable);
            dialog.display(getSupportFragmentManager(), TAG);
            // Running the pending transactions commits the display at once, before the caller
            // reads dialog.getDialog() to attach listeners. bindDialogListeners does nothing when
            // it gets a null dialog.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    // Each dialog releases its "shown" flag shortly after it is closed.
    private void bindDialogListeners(Dialog dialog, String TAG, Runnable onDismiss) {
        // Each known tag gets a dismiss listener and a cancel listener. Both run onDismiss and
        // then release that dialog's flag through a Handler post: 750 ms later, or 100 ms for the
        // busy flag. During that delay a re-run still finds the flag set and shows no new copy. An
        // unknown tag attaches nothing.
        if (dialog == null || TAG == null || TAG.isEmpty()) return;
        switch (TAG) {
            case "2cbfb6fb-6776-4290-821a-53aeb4d57a0d":
                // Some helpers post the reset before running onDismiss and others after it. Both
                // the dismiss and the post happen on the calling thread, and the posted reset runs
                // only on a later looper pass, so the order seen is the same either way.
                dialog.setOnDismissListener(dialog1 -> runThenResetBusyFlag(onDismiss, dialog1));
                dialog.setOnCancelListener(dialog1 -> runThenClearBusyFlag(onDismiss, dialog1));
                break;
            case "da245850-ba53-4de4-8df3-54b275bc720c":
                dialog.setOnDismissListener(dialog1 -> resetEntranceFlagThenRun(onDismiss, dialog1));
                dialog.setOnCancelListener(dialog1 -> clearEntranceFlagThenRun(onDismiss, dialog1));
                break;
            case "c72a7b28-6939-4abc-b9da-bf556e3b9162":
                dialog.setOnDismissListener(dialog1 -> resetAddressFlagThenRun(onDismiss, dialog1));
                dialog.setOnCancelListener(dialog1 -> clearAddressFlagThenRun(onDismiss, dialog1));
                break;
            case "f53fbd51-46f5-48f1-b4dd-abe1818262ef":
                dialog.setOnDismissListener(dialog1 -> resetBonusFlagThenRun(onDismiss, dialog1));
                dialog.setOnCancelListener(dialog1 -> clearBonusFlagThenRun(onDismiss, dialog1));
                break;
            case "1949a6ab-da3d-42e4-bc65-1184f381105a":
                dialog.setOnDismissListener(dialog1 -> resetEntranceRequiredFlagThenRun(onDismiss, dialog1));
                dialog.setOnCancelListener(dialog1 -> clearEntranceRequiredFlagThenRun(onDismiss, dialog1));
                break;
            case "4a13e6cf-2ea8-407c-b96a-36c3a4ed5fab":
                dialog.setOnDismissListener(dialog1 -> resetRadiusFlagThenRun(onDismiss, dialog1));
                dialog.setOnCancelListener(dialog1 -> clearRadiusFlagThenRun(onDismiss, dialog1));
                break;
            case "713e5e82-9a18-4c9a-8f43-044c62e2f752":
                dialog.setOnDismissListener(dialog1 -> resetConfirmFlagThenRun(onDismiss, dialog1));
                dialog.setOnCancelListener(dialog1 -> clearConfirmFlagThenRun(onDismiss, dialog1));
                break;
            case "8f2004e9-31c8-4684-bb5b-f20cf614b8c8":
                dialog.setOnDismissListener(dialog1 -> runThenClearCrewFlag(onDismiss, dialog1));
                dialog.setOnCancelListener(dialog1 -> runThenResetCrewFlag(onDismiss, dialog1));
                break;
            case "8504cc2e-1654-4e16-8d22-0bdc8c3ce1ae":
                dialog.setOnDismissListener(dialog1 -> runThenClearPhoneFlag(onDismiss, dialog1));
                dialog.setOnCancelListener(dialog1 -> runThenResetPhoneFlag(onDismiss, dialog1));
                break;
            case "c37b43e5-01f7-4413-a7f7-df85a317647a":
                dialog.setOnDismissListener(dialog1 -> runThenClearTimezoneFlag(onDismiss, dialog1));
                dialog.setOnCancelListener(dialog1 -> runThenResetTimezoneFlag(onDismiss, dialog1));
                break;
            case "300b2b32-753a-4541-85a4-ebcaa1aaad04":
                dialog.setOnDismissListener(dialog1 -> runThenResetPaymentFlag(onDismiss, dialog1));
                dialog.setOnCancelListener(dialog1 -> runThenClearPaymentFlag(onDismiss, dialog1));
                break;
            case "ORDER_COST_CHANGED_DIALOG_TAG":
                dialog.setOnDismissListener(dialog1 -> runThenResetOfferFlag(onDismiss, dialog1));
                dialog.setOnCancelListener(dialog1 -> runThenClearOfferFlag(onDismiss, dialog1));
                break;
            case "b8227016-a904-49e5-8b03-6c4cea60396e":
                dialog.setOnDismissListener(dialog1 -> runThenResetPreOrderFlag(onDismiss, dialog1));
                dialog.setOnCancelListener(dialog1 -> runThenClearPreOrderFlag(onDismiss, dialog1));
                break;
            // Only a cancel listener is set for the offer dialog, and that dialog cannot be
            // cancelled. Its link and positive buttons clear offerAcceptDialogShown directly,
            // while its negative button re-runs the chain with the flag still set, so the offer
            // step is passed on that run.
            case "5fcb058a-f65b-4062-8d8b-3c4f65db7a0d":
                dialog.setOnCancelListener(dialog1 -> runThenResetOfferAcceptFlag(onDismiss, dialog1));
                break;
            default:
                break;
        }
    }

    private void clearPreOrderDialogFlag() {
        preOrderDialogShown = false;
    }

    private void resetPreOrderDialogFlag() {
        preOrderDialogShown = false;
    }

    /**
     * The pre-order alert is cancellable, so both paths release its flag 750 ms after closing.
     */
    private void runThenClearPreOrderFlag(Runnable onDismiss, DialogInterface dialog) {
        if (onDismiss != null) onDismiss.run();
        Handler handler = new Handler();
        handler.postDelayed(this::clearPreOrderDialogFlag, 750);
    }

    private void runThenResetPreOrderFlag(Runnable onDismiss, DialogInterface dialog) {
        if (onDismiss != null) onDismiss.run();
        Handler handler = new Handler();
        handler.postDelayed(this::resetPreOrderDialogFlag, 750);
    }

    /**
     * Used on the dismiss path of the cost-change dialog: it releases the flag and also disposes
     * any pending cost-change subscription.
     */
    private void resetOfferFlagAndDispose() {
        offerDialogShown = false;
        if (costChangeSubscription != null) {
            costChangeSubscription.dispose();
            costChangeSubscription = null;
        }
    }

    private void clearOfferDialogFlag() {
        offerDialogShown = false;
    }

    private void runThenResetOfferFlag(Runnable onDismiss, DialogInterface dialog) {
        if (onDismiss != null) onDismiss.run();
        Handler handler = new Handler();
        handler.postDelayed(this::resetOfferFlagAndDispose, 750);
    }

    /**
     * On the cancel path only the flag is cleared, and the subscription is left as it is.
     */
    private void runThenClearOfferFlag(Runnable onDismiss, DialogInterface dialog) {
        if (onDismiss != null) onDismiss.run();
        Handler handler = new Handler();
        handler.postDelayed(this::clearOfferDialogFlag, 750);
    }

    /**
     * Runs through the dialog's onClosed hook at the moment it closes, ahead of the delayed resets
     * above.
     */
    private void resetCostChangeOfferFlag() {
        offerDialogShown = false;
    }

    private void resetEntranceDialogFlag() {
        entranceDialogShown = false;
    }

    private void clearEntranceDialogFlag() {
        entranceDialogShown = false;
    }

    /**
     * The Handler is created on the thread that runs the listener, so the reset runs on that
     * thread's looper.
     */
    private void resetEntranceFlagThenRun(Runnable onDismiss, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetEntranceDialogFlag, 750);
        if (onDismiss != null) onDismiss.run();
    }

    private void clearEntranceFlagThenRun(Runnable onDismiss, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::clearEntranceDialogFlag, 750);
        if (onDismiss != null) onDismiss.run();
    }

    private void resetAddressDialogFlag() {
        addressDialogShown = false;
    }

    private void clearAddressDialogFlag() {
        addressDialogShown = false;
    }

    /**
     * The same pattern as the entrance helpers, applied to the non-strict address dialog.
     */
    private void resetAddressFlagThenRun(Runnable onDismiss, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetAddressDialogFlag, 750);
        if (onDismiss != null) onDismiss.run();
    }

    private void clearAddressFlagThenRun(Runnable onDismiss, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::clearAddressDialogFlag, 750);
        if (onDismiss != null) onDismiss.run();
    }

    private void resetBonusDialogFlag() {
        bonusDialogShown = false;
    }

    private void clearBonusDialogFlag() {
        bonusDialogShown = false;
    }

    /**
     * The bonus dialog's flag is released this way, while bonusAnswered stays set until
     * resetAllDialogFlags.
     */
    private void resetBonusFlagThenRun(Runnable onDismiss, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetBonusDialogFlag, 750);
        if (onDismiss != null) onDismiss.run();
    }

    private void clearBonusFlagThenRun(Runnable onDismiss, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::clearBonusDialogFlag, 750);
        if (onDismiss != null) onDismiss.run();
    }

    private void resetEntranceRequiredFlag() {
        entranceRequiredShown = false;
    }

    /**
     * Releases the entrance-required flag after 750 ms. This dialog cannot be cancelled, so in
     * practice its button presses close it.
     */
    private void resetEntranceRequiredFlagThenRun(Runnable onDismiss, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetEntranceRequiredFlag, 750);
        if (onDismiss != null) onDismiss.run();
    }

    private void clearEntranceRequiredFlag() {
        entranceRequiredShown = false;
    }

    private void clearEntranceRequiredFlagThenRun(Runnable onDismiss, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::clearEntranceRequiredFlag, 750);
        if (onDismiss != null) onDismiss.run();
    }

    private void resetRadiusDialogFlag() {
        radiusDialogShown = false;
    }

    private void clearRadiusDialogFlag() {
        radiusDialogShown = false;
    }

    /**
     * The radius dialog closes only through its single OK button, which calls onDialogCancel, and
     * the flag is released afterwards.
     */
    private void resetRadiusFlagThenRun(Runnable onDismiss, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetRadiusDialogFlag, 750);
        if (onDismiss != null) onDismiss.run();
    }

    private void clearRadiusFlagThenRun(Runnable onDismiss, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::clearRadiusDialogFlag, 750);
        if (onDismiss != null) onDismiss.run();
    }

    private void resetConfirmDialogFlag() {
        confirmDialogShown = false;
    }

    private void clearConfirmDialogFlag() {
        confirmDialogShown = false;
    }

    /**
     * Releases the cashless dialog's flag. pastOrderConfirmed, set by its buttons, is what passes
     * the check on the re-run.
     */
    private void resetConfirmFlagThenRun(Runnable onDismiss, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetConfirmDialogFlag, 750);
        if (onDismiss != null) onDismiss.run();
    }

    private void clearConfirmFlagThenRun(Runnable onDismiss, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::clearConfirmDialogFlag, 750);
        if (onDismiss != null) onDismiss.run();
    }

    private void clearCrewDialogFlag() {
        crewDialogShown = false;
    }

    private void resetCrewDialogFlag() {
        crewDialogShown = false;
    }

    /**
     * The crew dialog's flag is released 750 ms after it closes, whichever button closed it.
     */
    private void runThenClearCrewFlag(Runnable onDismiss, DialogInterface dialog) {
        if (onDismiss != null) onDismiss.run();
        Handler handler = new Handler();
        handler.postDelayed(this::clearCrewDialogFlag, 750);
    }

    private void runThenResetCrewFlag(Runnable onDismiss, DialogInterface dialog) {
        if (onDismiss != null) onDismiss.run();
        Handler handler = new Handler();
        handler.postDelayed(this::resetCrewDialogFlag, 750);
    }

    private void resetPhoneDialogFlag() {
        phoneDialogShown = false;
    }

    private void clearPhoneDialogFlag() {
        phoneDialogShown = false;
    }

    /**
     * The phone dialog's flag is released 750 ms after it closes. The pending state cleared when
     * the dialog was first shown is not restored here.
     */
    private void runThenClearPhoneFlag(Runnable onDismiss, DialogInterface dialog) {
        if (onDismiss != null) onDismiss.run();
        Handler handler = new Handler();
        handler.postDelayed(this::resetPhoneDialogFlag, 750);
    }

    private void runThenResetPhoneFlag(Runnable onDismiss, DialogInterface dialog) {
        if (onDismiss != null) onDismiss.run();
        Handler handler = new Handler();
        handler.postDelayed(this::clearPhoneDialogFlag, 750);
    }

    private void resetBusyFlag() {
        dialogBusy = false;
    }

    private void clearBusyFlag() {
        dialogBusy = false;
    }

    /**
     * The busy flag uses a 100 ms delay, so the departure alert can be shown again sooner than the
     * other dialogs.
     */
    private void runThenResetBusyFlag(Runnable onDismiss, DialogInterface dialog) {
        if (onDismiss != null) onDismiss.run();
        Handler handler = new Handler();
        handler.postDelayed(this::resetBusyFlag, 100);
    }

    private void runThenClearBusyFlag(Runnable onDismiss, DialogInterface dialog) {
        if (onDismiss != null) onDismiss.run();
        Handler handler = new Handler();
        handler.postDelayed(this::clearBusyFlag, 100);
    }

    private void resetTimezoneDialogFlag() {
        timezoneDialogShown = false;
    }

    private void clearTimezoneDialogFlag() {
        timezoneDialogShown = false;
    }

    /**
     * The timezone dialog's flag is released after closing, while routeConfirmed keeps the user's
     * answer.
     */
    private void runThenClearTimezoneFlag(Runnable onDismiss, DialogInterface dialog) {
        if (onDismiss != null) onDismiss.run();
        Handler handler = new Handler();
        handler.postDelayed(this::resetTimezoneDialogFlag, 750);
    }

    private void runThenResetTimezoneFlag(Runnable onDismiss, DialogInterface dialog) {
        if (onDismiss != null) onDismiss.run();
        Handler handler = new Handler();
        handler.postDelayed(this::clearTimezoneDialogFlag, 750);
    }

    private void resetPaymentDialogFlag() {
        paymentDialogShown = false;
    }

    private void clearPaymentDialogFlag() {
        paymentDialogShown = false;
    }

    /**
     * The payment dialog's flag is released after closing. Both of its buttons lead only to empty
     * hooks.
     */
    private void runThenResetPaymentFlag(Runnable onDismiss, DialogInterface dialog) {
        if (onDismiss != null) onDismiss.run();
        Handler handler = new Handler();
        handler.postDelayed(this::resetPaymentDialogFlag, 750);
    }

    private void runThenClearPaymentFlag(Runnable onDismiss, DialogInterface dialog) {
        if (onDismiss != null) onDismiss.run();
        Handler handler = new Handler();
        handler.postDelayed(this::clearPaymentDialogFlag, 750);
    }

    /**
     * Re-runs the chain with the callback captured when the offer dialog was built, which can
     * differ from resultCallback if another check call has happened since.
     */
    private void recheckOrderStart(OrderDialogActivity.OrderCheckCallback callback) {
        checkOrderStart(callback);
    }

    private void resetOfferAcceptFlag() {
        offerAcceptDialogShown = false;
    }

    /**
     * Attached only as the offer dialog's cancel listener.
     */
    private void runThenResetOfferAcceptFlag(Runnable onDismiss, DialogInterface dialog) {
        if (onDismiss != null) onDismiss.run();
        Handler handler = new Handler();
        handler.postDelayed(this::resetOfferAcceptFlag, 750);
    }

    /**
     * Clearing the flag before opening the agreement lets the offer dialog appear again on the
     * next run of the checks.
     */
    private void openOfferLinkAction() {
        offerAcceptDialogShown = false;
        openAgreement();
    }

    /**
     * Starts creation straight away without calling the callback, and the answer flags set earlier
     * in this attempt stay as they are.
     */
    private void declineOfferAction() {
        offerAcceptDialogShown = false;
        startOrderCreation();
    }

    protected void onEntranceConfirmed() {

    }

    private String buildStrictAddressesText() {
        // The alert text takes one argument: a line break followed by the departure-address label,
        // read through the application instance.
        return String.format(
            getString(R.string.dialog_strict_addresses_check_alert),
            "\n" + TaxophoneApplication.instance().getString(R.string.departure_address)
        );
    }

    private String buildCurrentStrictAddressesText() {
        // The same alert text, filled with the current address error text from OrderManager
        // instead of the fixed label.
        return String.format(
            getString(R.string.dialog_strict_addresses_check_alert),
            "\n" + OrderManager.getInstance().getAddressErrorText()
        );
    }

    private String buildNonStrictAddressesText() {
        // getString with a format argument fills the address hint from OrderManager into the
        // message.
        return getString(
            R.string.dialog_non_strict_addresses_check_alert,
            OrderManager.getInstance().getAddressHint()
        );
    }

    /**
     * Returns null when the client info is missing. Example: a family member whose family payment
     * is not allowed gets the individual text, while a family owner gets the family text whether
     * or not payment is allowed.
     */
    private String buildCashlessOfferText(ClientInfo info) {
        String text = null;
        if (info != null) {
            String phone = info.getPhone();
            if (info.getClientType().equals(ClientInfo.ClientType.ENTITY)) {
                text = String.format(getString(R.string.dialog_cashless_offer_entity_msg), phone);
            } else if (info.isFamilyOwner() || (info.isFamilyMember() && info.isFamilyPaymentAllowed())) {
                text = String.format(getString(R.string.dialog_cashless_offer_family_msg), phone);
            } else {
                text = String.format(getString(R.string.dialog_cashless_offer_individual_msg), phone);
            }
        }
        return text;
    }

    /**
     * Returns "" when there is no order or no stored order time zone. Otherwise it formats the
     * order time and the order's zone through Environment.
     */
    private String buildTimezoneWarningText() {
        ActiveOrder order = OrderManager.getInstance().getOrderInfo();
        if (order == null) return "";
        TimeZoneInfo orderZone = order.getTimeZone();
        if (orderZone == null) return "";
        Environment sys = Environment.getInstance();
        return String.format(
            OrderDialogActivity.this.getString(R.string.timezone_dialog_warning_mgs),
            sys.formatTime(order.getOrderTime(), true),
            sys.formatTimeZone(orderZone)
        );
    }

    private void selectEntranceAction() {
        // Forwards the route point that lacks an entrance so a subclass can let the user fill it
        // in.
        onEntranceSelected(OrderManager.getInstance().getPointWithoutEntrance());
    }

    private void cancelBonusAction() {
        // Resets order creation in OrderManager first, then calls the same hook as the other
        // cancel buttons. The bonus flags are released by the dialog listeners.
        OrderManager.getInstance().resetOrderCreation();
        onDialogCancel();
    }

    private void clearOrderTime() {
        ActiveOrder order = OrderManager.getInstance().getOrderInfo();
        if (order != null) {
            // Only the pre-order time is cleared, and the order itself is kept.
            order.setPreOrderTime(null);
        }
    }

    /**
     * Clears both the answer flags and the shown flags, plus dialogBusy. costChangeSubscription is
     * left untouched here.
     */
    private void resetAllDialogFlags() {
        costConfirmed = false;
        bonusAnswered = false;
        pastOrderConfirmed = false;
        routeConfirmed = false;
        crewsSelectionSkipped = false;
        costChangeAccepted = false;
        entranceDialogShown = false;
        addressDialogShown = false;
        bonusDialogShown = false;
        entranceRequiredShown = false;
        radiusDialogShown = false;
        confirmDialogShown = false;
        crewDialogShown = false;
        phoneDialogShown = false;
        dialogBusy = false;
        timezoneDialogShown = false;
        paymentDialogShown = false;
        offerDialogShown = false;
        preOrderDialogShown = false;
        offerAcceptDialogShown = false;
    }

    /**
     * The payment limit, when above 0, takes priority. Otherwise the preliminary cost for the
     * selected crew type is used, and 0 if neither is available. Example: limit 0 and preliminary
     * 420 give 420, while limit 1000 gives 1000 whatever the preliminary cost is.
     */
    private double getOrderCost() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        double paymentCost = paymentManager.getPaymentLimit();
        if (paymentCost > 0) {
            return paymentCost;
        }
        double orderCost = 0;
        // An estimate of 0 from this method fails any minimum above 0 in the cost-limit check,
        // which then leads to the auction.
        if (orderManager.hasPreliminaryCost()) {
            OrderPreliminaryInfo pre = orderManager.getPreliminaryInfo();
            CrewType type = UserSession.getInstance().getSelectedCrewType();
            if (pre != null && type != null) {
                orderCost = pre.getCostInfo(type).getCost();
            }
        }
        return orderCost;
    }
}
