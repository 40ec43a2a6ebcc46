package ru.zenrenix.taxophone.view.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonElement;

import dialogs.AlertDialogs;

import analytics.AddressSource;

import session.SessionManager;

import clients.ClientInfoProvider;

import component.AppComponent;

import config.AppConfig;

import dialogs.ConfirmDialog;

import gpay.GatewayConfig;

import helpers.DateFormatter;
import helpers.ScreenUtils;
import helpers.UrlOpener;

import history.OrdersHistoryManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import logging.AppLogger;

import ordering.OrderManager;

import ordermodels.Order;

import app.payment.PaymentManager;

import photos.PhotoSelectionProvider;

import push.AppPushSettings;

import io.reactivex.Single;

import rating.RatingManager;

import referral.ReferralInfo;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentMethod;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardBinding;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentResult;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.DragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.view.activities.base.OrderActivity;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentOptionsView;
import ru.zenrenix.taxophone.view.view.main_menu.InvoiceView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import screens.ScreenNames;

import session.UserSession;

import requirements.RequirementsProvider;

import app.timezone.TimeZoneInfo;

import topbar.BackgroundType;

/**
 * The activity is the single coordinator for four callback sources: the payment options view, the
 * completion view, the amount confirmation dialog and the invoice drag animator. Each callback
 * ends up reading or changing the shared flags and subscriptions declared below.
 */
public class FinishOrderActivity extends BasePaymentActivity implements FinishOrderPaymentOptionsView.PaymentOptionsListener,
        FinishOrderCompletionView.CompletionListener, ConfirmDialog.ConfirmDialogListener, DragAnimator.Listener {

    /**
     * Most subscriptions are added here, and clearSubscriptions calls clear, not dispose, so new
     * subscriptions can still be added after an exit path has run. orderStateSubscription and
     * paymentOptionsSubscription are never added to it, which is why onDestroy disposes them by
     * hand.
     */
    private final io.reactivex.disposables.CompositeDisposable compositeSubscriptions = new io.reactivex.disposables.CompositeDisposable();
    /**
     * One animator serves three uses: showInvoice, hideInvoice and the finger drag in
     * onDraggableTouch. Each call receives freshly built Params.
     */
    private final DragAnimator invoiceTransition = new DragAnimator();
    /**
     * Set together by scheduleHideRunnable and removed together in removeHideCallbacks. Both must
     * be non-null for the removal to happen.
     */
    private Handler hideHandler;
    private Runnable hideRunnable;

    /**
     * Read once from the launching intent. When it is true, onCreate decides the next screen at
     * once instead of waiting for the first order update.
     */
    private boolean readyToProcessState;
    /**
     * Gate used by showPaymentOptions. While true, the next showPaymentOptions logs the
     * options-shown events, sets it to false and schedules enableFinishFlow to set it back 750 ms
     * later. updatePaymentAllowed and a failed payment in onOrderStatusChanged also set it.
     */
    private boolean canStartPayment;
    /**
     * showPaymentErrorDialog shows nothing while this is true. Only allowRetry and
     * allowRetryAgain change it.
     */
    private boolean retryAllowed = true;
    /**
     * Both flags change only in setInvoiceVisible, at the end of an invoice animation. Starting a
     * show or hide sets invoiceAnimating first, and onBackPressed ignores back while it is true.
     */
    private boolean invoiceVisible;
    private boolean invoiceAnimating;
    /**
     * Set by the first order update only. After that, startPaymentIfNeeded no longer calls
     * decideNextScreen, and onOrderUpdated skips its one-time block.
     */
    private boolean orderFinished;
    private boolean cancelWarningShown;
    /**
     * Becomes true after onOrderUpdated shows the hold confirmation dialog, so that dialog appears
     * at most once. showPaymentErrorDialog does nothing until it is true.
     */
    private boolean holdConfirmShown;
    /**
     * Set when a card or Google Pay payment chain starts and reset on every onResume. With card
     * payment selected, shouldSkipPayment returns true while this flag is set, which lets the
     * order stream go on to load the payment record.
     */
    private boolean paymentRequested;
    /**
     * Set when the sharing screen opens. Nothing in this class reads it.
     */
    private boolean sharingShown;
    private boolean ratingShown;
    /**
     * Limits the payment error snackbar to one per attempt. Each new card or Google Pay chain
     * resets it to false, and the error paths set it before showing the snackbar.
     */
    private boolean paymentFailureShown;
    /**
     * True from the start of a card or Google Pay chain until a final success, failure or error.
     * resumeCardDistribution reloads the payment record only while it is true.
     */
    private boolean paymentPending;
    /**
     * Makes sure the confirmation step, the amount dialog or the auth activity, is launched once
     * per payment. It is reset before each new attempt in onPayClicked and onPaymentWithTips.
     */
    private boolean paymentAuthStarted;
    /**
     * While a payment chain runs, failure handling in onOrderStatusChanged and
     * showPaymentErrorDialog leaves the progress dialog up and does not show the family payment
     * error. finishPaymentFlow, onPaymentCompleted and onPaymentError clear it.
     */
    private boolean paymentInFlight;

    /**
     * Anchor view for every snackbar this screen shows.
     */
    private View rootView;
    /**
     * Full-screen overlay shown while client data loads. hideUserDataWait is called on most
     * outcomes so it does not stay over the content.
     */
    private View userDataWaitFlap;
    /**
     * One shadow group with two faces. showFinishOrderProgress shows the progress spinner and
     * message, showFamilyPaymentError shows the error header and message, and hideAllViews hides
     * both.
     */
    private ProgressBar fundsFillingProgress;
    private TextView fundsFillingProgressMsg;
    private View fundsFillingShadow;
    private View familyPaymentErrorBackground;
    private TextView familyPaymentErrorHeader;
    private TextView familyPaymentErrorMsg;
    /**
     * The invoice overlay uses four views that move together: background, container, the
     * InvoiceView inside the container, and this draggable container.
     */
    private FrameLayout draggableContainer;
    private View invoiceAmountBackground;
    private InterceptableFrameLayout invoiceAmountContainer;

    private InvoiceView invoiceAmountView;
    /**
     * A copy of the last ACTION_DOWN from the invoice container. It is replayed to the draggable
     * container on the first ACTION_MOVE so the drag starts from the original touch point.
     */
    private MotionEvent lastTouchEvent;

    /**
     * Null until the first showCompletionView. Each later call replaces it with a new instance, so
     * callbacks always reach the view that is currently shown.
     */
    private FinishOrderCompletionView completionView;
    /**
     * Created once in onCreate and reused. refreshPaymentOptions creates it if it is still null.
     */
    private FinishOrderPaymentOptionsView paymentOptionsView;
    private ProgressDialog progressDialog;

    /**
     * A non-null subscription that is not disposed means order observation is already running, and
     * observeOrderState then returns without subscribing again. cancelOrderRequest disposes it and
     * sets it to null so observation can restart.
     */
    @Nullable private io.reactivex.disposables.Disposable orderSubscription;
    @Nullable private io.reactivex.disposables.Disposable paymentOptionsSubscription;
    /**
     * Holds the chain started by startPaymentWithOptions. paymentRetrySubscription below holds the
     * chain started by startPaymentByCard or startGpayTransaction, and each has its own cancel
     * method.
     */
    @Nullable private io.reactivex.disposables.Disposable paymentSubscription;
    @Nullable private io.reactivex.disposables.Disposable paymentRetrySubscription;
    @Nullable private io.reactivex.disposables.Disposable cancelSubscription;
    /**
     * Set by refreshOrderState and kept outside compositeSubscriptions, so clearSubscriptions does
     * not stop it.
     */
    @Nullable private io.reactivex.disposables.Disposable orderStateSubscription;
    /**
     * Polls one tips transaction. The success and failure branches of onTipsTransactionResult
     * dispose it.
     */
    @Nullable private io.reactivex.disposables.Disposable transactionSubscription;
    /**
     * Holds the payment-record load from requestPaymentDistribution or resumeCardDistribution, so
     * cancelDistributionRequest can stop it by itself.
     */
    @Nullable private io.reactivex.disposables.Disposable distributionSubscription;

    private TopBarView topBarView;

    /**
     * Id of the payment that is waiting for confirmation. onPaymentConfirmation sets it, or the
     * start methods set it from a stored pending record, and confirmPaymentById and
     * confirmPaymentWithCode read it.
     */
    private String paymentId;

    /**
     * Routes results from other screens by request code. Codes 525 and 421 need RESULT_OK, 42
     * handles both OK and cancel, and 47 needs OK. Any other code or result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads the payment stored in paymentId and passes the result to onPaymentResult.
        if (requestCode == 525 && resultCode == RESULT_OK) {
            confirmPaymentById();
        } else if (requestCode == 421 && resultCode == RESULT_OK) {
            // On the award screen the completion view reloads its cards. Otherwise the payment
            // options view does.
            if (completionView != null && completionView.isAwardMode()) {
                reloadCompletionView();
            } else if (paymentOptionsView != null) {
                paymentOptionsView.reloadCards();
            }
        } else if (requestCode == 42) {
            //Отработка результата от Google Pay
            switch (resultCode) {
                case RESULT_OK:
                    // getFromIntent can return null, so the card info and token below are read
                    // before the null check at the next if.
                    final PaymentData paymentData = PaymentData.getFromIntent(data);
                    String json = getPaymentToken(paymentData);
                    // The card info is stored even when the token turns out to be empty below.
                    PaymentManager.getInstance().getPaymentOptions().setGpayCardInfo(getGpayCardInfo(paymentData));
                    // Without payment data or a token there is nothing to charge, so the pay
                    // button that onPayClicked disabled is enabled again for another try.
                    if (paymentData == null || TextUtils.isEmpty(json)) {
                        if (paymentOptionsView == null) {
                            return;
                        }
                        paymentOptionsView.setPayButtonState(true);
                        return;
                    }
                    // The token must be stored before startGpayTransaction, whose chain reads it
                    // through PaymentManager.
                    PaymentManager.getInstance().getPaymentOptions().setGooglePayToken(json);
                    startGpayTransaction();
                    break;
                //User cancelled from the GPay window
                case RESULT_CANCELED:
                    if (paymentOptionsView == null) {
                        return;
                    }
                    paymentOptionsView.setPayButtonState(true);
                    break;
                default:
            }
        } else if (requestCode == 47 && resultCode == RESULT_OK) {
            // Request code 47 is the one onGooglePay passes to AutoResolveHelper, so this branch
            // completes a tip paid with Google Pay. Missing data or an empty token ends it without
            // any message.
            final PaymentData paymentData = PaymentData.getFromIntent(data);
            final String json = getPaymentToken(paymentData);
            if (paymentData != null && !TextUtils.isEmpty(json)) {
                onGpayPaymentData(json, paymentData);
            }
        }
    }

    /**
     * The invoice view's keyboard is hidden as soon as a drag begins.
     */
    @Override
    public void onDragStarted() {
        invoiceAmountView.hideKeyboard();
    }

    /**
     * Both input-mode methods keep the keyboard hidden when the window opens. This one resizes the
     * window for the keyboard, while setInputModePan pans the content instead.
     */
    @Override
    public void setInputModeResize() {
        final Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * The setup order matters. Views are bound before anything toggles them, the payment flags and
     * the progress dialog exist before the first decision, and the invoice view is built before
     * the touch listeners that send events to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_finish_order);

        rootView = findViewById(R.id.root);

        // initViews, initFundsFilling and initFamilyPaymentError must run before hideAllViews and
        // initInvoiceView, which dereference the views they bind.
        initViews();
        initFundsFilling();
        initFamilyPaymentError();
        // canStartPayment must be set before startPaymentIfNeeded, because it may call
        // showPaymentOptions, which reads it.
        updatePaymentAllowed();
        readReadyFlag();
        initTopBar();
        // The progress dialog is created before any step that can call showProgressDialog.
        // dismissProgressDialog checks for null anyway.
        createProgressDialog();
        // The options view must exist before startPaymentIfNeeded, because decideNextScreen may
        // put it into the content container.
        initPaymentOptionsView();

        // Order updates arrive later on the main thread. Only the readyToProcessState branch below
        // decides the screen synchronously.
        observeOrderState();

        if (readyToProcessState) {
            startPaymentIfNeeded();
        }

        final boolean isShowNews = AppPushSettings.getInstance().hasNews();
        if (isShowNews) NewsActivity.start(this, true, -1, -1, false);

        // The progress and error overlays start hidden. Anything shown by the synchronous decision
        // above is hidden again here.
        hideAllViews();

        // Starts the client data load. Its result only switches the options view between its
        // methods list and its error state.
        loadPaymentOptionsList();

        // setTouchListeners needs the containers bound in initViews. initInvoiceView also hides
        // the overlay so it starts out closed.
        initInvoiceView();
        setTouchListeners();

        // Saved only when an order exists.
        saveOrderIdToState();
    }

    @Override
    public void onDialogDismissed() {
        dismissProgressDialog();
    }

    /**
     * Clears the composite subscriptions, cancels the delayed re-arm of canStartPayment, then
     * disposes the two subscriptions kept outside the composite before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        clearSubscriptions();
        removeHideCallbacks();
        if (orderStateSubscription != null) {
            orderStateSubscription.dispose();
            orderStateSubscription = null;
        }
        if (paymentOptionsSubscription != null) {
            paymentOptionsSubscription.dispose();
            paymentOptionsSubscription = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        unregisterConnectivityReceiver();
        super.onPause();
    }

    /**
     * paymentRequested is reset on every resume, so after returning from another screen a card
     * payment no longer lets shouldSkipPayment pass on its own.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paymentRequested = false;

        // The flag is set by onCardGateResult when an external authorization page was opened. On
        // return the cards are reloaded once and the flag is cleared so later resumes do not
        // reload again.
        if (PaymentManager.getInstance().isCardAuthorizationPending()) {
            if (completionView != null && completionView.isAwardMode()) {
                reloadCompletionView();
            } else if (paymentOptionsView != null) {
                paymentOptionsView.reloadCards();
            }
            PaymentManager.getInstance().setCardAuthorizationPending(false);
        }

        // The connectivity receiver is registered only between onResume and onPause.
        redirectToInitialIfNeeded();
        registerConnectivityReceiver();
        sendScreenOpenEvent();
    }

    @Override
    public void setInputModePan() {
        final Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * The hide animation runs from the request margin to the screen height, and its end listener
     * calls setInvoiceVisible(false).
     */
    public void hideInvoice() {
        invoiceAnimating = true;
        invoiceTransition.animateHide(buildInvoiceParams(null, false));
    }

    /**
     * All four views are made visible at alpha 0 before the show animation, so the animator fades
     * them in from invisible.
     */
    @Override
    public void showInvoice() {
        invoiceAnimating = true;
        invoiceAmountContainer.setAlpha(0.0f);
        invoiceAmountContainer.setVisibility(View.VISIBLE);
        invoiceAmountBackground.setAlpha(0.0f);
        invoiceAmountBackground.setVisibility(View.VISIBLE);
        draggableContainer.setAlpha(0.0f);
        draggableContainer.setVisibility(View.VISIBLE);
        invoiceAmountView.setAlpha(0.0f);
        invoiceAmountView.setVisibility(View.VISIBLE);
        // The invoice view is placed into its container before animating. dispatchToInvoice later
        // sends touches to the container's first child.
        addViewById(R.id.invoice_amnt_container, invoiceAmountView);
        invoiceTransition.animateShow(buildInvoiceParams(null, true));
    }

    /**
     * The animation result is not used here. A dialog asks the user to add a comment: the neutral
     * button runs the given action, and the positive button only closes the dialog.
     */
    @Override
    public void runAfterAnimation(OrderActivity.Action action) {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.negative_feedback_comment_dialog_msg)
                .setNeutralButton(R.string.set_comment, () -> invokeCallback(action))
                .setPositiveButton(R.string.app_error_dialog_btn, null)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
    }

    @Override
    public void onInvoiceBackPressed() {
        if (invoiceAmountContainer.getVisibility() == View.VISIBLE) {
            hideInvoice();
        }
    }

    /**
     * The four amounts are passed in order to applyPaymentSettings. On success
     * onDistributionApplied closes the progress and shows the payment options; on failure
     * onDistributionError runs.
     */
    @Override
    public void requestPaymentWithAmounts(double orderCost, double distance,
                                          double bonus, double cash) {
        showProgressDialog();

        requestPaymentForAmounts(orderCost, distance, bonus, cash, this::onDistributionApplied);
    }

    private void onDistributionApplied() {
        dismissProgressDialog();
        showPaymentOptions();
    }

    /**
     * When funds filling finishes, the payment options list is reloaded so the new balance can be
     * shown.
     */
    @Override
    public void openFundsFilling() {
        FundsFillingActivity.launchCreatedOrder(this, this::onFundsFilled);
    }

    private void onFundsFilled() {
        if (paymentOptionsView != null) {
            loadPaymentOptionsList();
        }
    }

    /**
     * Each part of the overlay that is not fully opaque fades to alpha 1 over 150 ms. After the
     * same 150 ms the overlay is marked visible without running the drag animator.
     */
    @Override
    public void showInvoiceAnimated() {
        if (invoiceAmountBackground.getAlpha() < 1.0f) {
            invoiceAmountBackground
                    .animate()
                    .alpha(1.0f)
                    .setDuration(150)
                    .start();
        }

        if (invoiceAmountContainer.getAlpha() < 1.0f) {
            invoiceAmountContainer
                    .animate()
                    .alpha(1.0f)
                    .setDuration(150)
                    .start();
        }

        if (invoiceAmountView.getAlpha() < 1.0f) {
            invoiceAmountView
                    .animate()
                    .alpha(1.0f)
                    .setDuration(150)
                    .start();
        }

        if (draggableContainer.getAlpha() < 1.0f) {
            draggableContainer
                    .animate()
                    .alpha(1.0f)
                    .setDuration(150)
                    .start();
        }

        // Handler() binds to the main looper here because the method runs on the main thread, so
        // showInvoiceView runs on the UI thread.
        new Handler().postDelayed(this::showInvoiceView, 150);
    }

    /**
     * Mirror of showInvoiceAnimated. Views that are not fully transparent fade to 0 over 150 ms,
     * then hideInvoiceDelayed hides them and empties the container.
     */
    @Override
    public void animateInvoiceOut() {
        if (invoiceAmountBackground.getAlpha() > 0) {
            invoiceAmountBackground
                    .animate()
                    .alpha(0.0f)
                    .setDuration(150)
                    .start();
        }

        if (invoiceAmountContainer.getAlpha() > 0) {
            invoiceAmountContainer
                    .animate()
                    .alpha(0.0f)
                    .setDuration(150)
                    .start();
        }

        if (invoiceAmountView.getAlpha() > 0) {
            invoiceAmountView
                    .animate()
                    .alpha(0.0f)
                    .setDuration(150)
                    .start();
        }

        if (draggableContainer.getAlpha() > 0) {
            draggableContainer
                    .animate()
                    .alpha(0.0f)
                    .setDuration(150)
                    .start();
        }

        new Handler().postDelayed(this::hideInvoiceDelayed, 150);
    }

    /**
     * Back is handled in this order: ignored while the invoice animates, closes the invoice,
     * closes bonus distribution, brings the completion view back to its finish screen from the
     * award or comment screen, then default handling.
     */
    @Override
    public void onBackPressed() {
        if (invoiceAnimating) return;

        if (invoiceVisible) {
            hideInvoice();
        } else {
            if (paymentOptionsView != null && paymentOptionsView.isBonusDistributionShown()) {
                paymentOptionsView.hideBonusDistribution();
                if (topBarView != null) topBarView.setVisibility(View.GONE);
            } else if (completionView != null && completionView.isNotFinishMode()) {
                completionView.showFinishScreen();
            } else {
                // Clears the base class's pendingBackAction before the default back handling
                // closes the screen.
                pendingBackAction = null;
                super.onBackPressed();
            }
        }
    }

    /**
     * Acts only when the network is really gone. It shows the failure dialog and disposes the
     * card, retry and distribution subscriptions, but leaves order observation alone.
     */
    @Override
    protected void onStopPaymentFlow() {
        if (!isNetworkAvailable()) {
            showPaymentFailureDialog();
            cancelPaymentRequest();
            cancelOrderPaymentRequest();
            cancelDistributionRequest();
        }
    }

    /**
     * When the network returns, order observation restarts (a no-op if it is still running), the
     * payment record is polled again only if paymentPending, and the failure dialog is closed.
     */
    @Override
    protected void onResumePaymentFlow() {
        if (isNetworkAvailable()) {
            observeOrderState();
            resumeCardDistribution();
            dismissPaymentFailureDialog();
        }
    }

    /**
     * The completion view has been on screen for a second: no payment progress or data wait stays
     * over it.
     */
    @Override
    public void onDisplayStarted() {
        dismissProgressDialog();
        hideUserDataWait();
    }

    @Override
    public void onAgreementChanged(int stringRes) {
        showSnackbarById(rootView, stringRes, false);
    }

    /**
     * The order is cancelled by way of the history screen. Without a current order nothing
     * happens.
     */
    @Override
    public void onCancel() {
        final Order order = OrderManager.getInstance().getOrder();

        if (order != null) {
            // The filter is cleared so the full history loads and the current order can be found
            // in it.
            OrdersHistoryManager.getInstance().setFilter(null);
            final io.reactivex.disposables.Disposable disposable = OrdersHistoryManager.getInstance().loadHistory()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(this::onOrdersHistoryLoaded, this::logHistoryError);
            compositeSubscriptions.add(disposable);
        }
    }

    /**
     * A null or empty list does nothing. Otherwise the first item whose order id matches is shown
     * in the completion view and selected, and OrdersHistoryActivity opens. If no item matches,
     * nothing opens.
     */
    private void onOrdersHistoryLoaded(List<OrdersHistoryItem> list) {
        if (list != null && !list.isEmpty()) {
            final Order order = OrderManager.getInstance().getOrder();
            if (order == null) {
                return;
            }

            final long orderId = order.getId();
            OrdersHistoryItem currentItem = null;
            for (OrdersHistoryItem item : list) {
                if (item != null && item.getOrderId() == orderId) {
                    completionView.setCurrentHistoryItem(item);
                    currentItem = item;
                    break;
                }
            }

            if (currentItem != null) {
                OrdersHistoryManager.getInstance().setSelectedItem(currentItem);
                OrdersHistoryActivity.start(this, true, null);
            }
        }
    }

    private void logHistoryError(Throwable error) {
        AppLogger.getInstance().logException(error);
    }

    /**
     * Final exit once the order is done. It clears stored order and payment data, logs events,
     * reloads the app component and returns to MainActivity. Several helpers below read the
     * current order and act only if OrderManager still returns one.
     */
    @Override
    public void onFinished() {
        // Runs before the helpers that read the order id, so what those helpers clear depends on
        // OrderManager still returning the order after this call.
        OrderManager.getInstance().clearStoredOrder();
        OrderManager.getInstance().clearOrderSetting();

        PaymentManager.getInstance().saveOrderState();
        PaymentManager.getInstance().saveCardDefault();

        AddressSource.getInstance().onOrderClosed();

        hideUserDataWait();
        clearOrderPaymentsInfo();
        clearSubscriptions();
        saveOrderPaymentState();
        sendTipsAppliedEvent();
        clearTransactionState();

        AppComponent.getInstance().reload();

        // Resets the cashless flag so the next order starts with it set again.
        PaymentManager.getInstance().setCashlessRequired(true);

        // The same restore-flag step appears on every route to MainActivity: cleared once and
        // persisted.
        if (UserSession.getInstance().isRestoreRequired()) {
            UserSession.getInstance().setRestoreRequired(false);
            UserSession.getInstance().save();
        }

        saveOrderPaymentState();

        MainActivity.start(this);
        finish();
    }

    /**
     * Tips and payment info are stored per order id, so nothing is cleared without a current
     * order.
     */
    private void clearOrderPaymentsInfo() {
        final Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            PaymentManager.getInstance().clearTipsInfo(order.getId());
            PaymentManager.getInstance().clearPaymentInfo(order.getId());
        }
    }

    /**
     * "do_not_ask" and "rate_now" both turn rate requests off for good. "not_now" only logs, so
     * the request can come back.
     */
    public void sendDoNotAskEvent() {
        RatingManager.getInstance().disableRateRequests();

        AddressSource.getInstance().logRateAction("do_not_ask");
    }

    public void sendNotNowEvent() {
        AddressSource.getInstance().logRateAction("not_now");
    }

    public void sendRateNowEvent() {
        RatingManager.getInstance().disableRateRequests();
        openPlayStoreRating();

        AddressSource.getInstance().logRateAction("rate_now");
    }

    /**
     * Tries the store's own app link first, then the store web page, and shows a snackbar only if
     * no installed app can open either.
     */
    public void openPlayStoreRating() {
        final PackageManager pkgManager = getPackageManager();
        final String packageName = getPackageName();

        final Uri link = Uri.parse("market://details?id=" + packageName);
        final Uri browser = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);

        final Intent playStore = new Intent(Intent.ACTION_VIEW, link);
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, browser);

        // resolveActivity returns null when no app handles the intent. Checking it first keeps
        // startActivity from throwing ActivityNotFoundException.
        if (playStore.resolveActivity(pkgManager) != null) {
            startActivity(playStore);
        } else if (browserIntent.resolveActivity(pkgManager) != null) {
            startActivity(browserIntent);
        } else {
            showSnackbarById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
        }
    }

    /**
     * With no card id, the card is first registered with the payment gate, and the result decides
     * between an authorization page and the add-card screen. With an id, the add-card screen opens
     * directly.
     */
    @Override
    public void onCardSelected(@Nullable String id) {
        if (id == null || id.isEmpty()) {
            // A CardForGate with four empty fields is sent. The original null or empty id is
            // passed on to onCardGateResult as it is.
            final CardForGate cardFor = new CardForGate("", "", "", "");

            final io.reactivex.disposables.Disposable cardForGateError = PaymentManager.getInstance().registerCardForGate(cardFor)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(cardForGate -> {
                        onCardGateResult(id, cardForGate);
                    }, this::onAddCardError);

            compositeSubscriptions.add(cardForGateError);
        } else {
            AddCardActivity.start(this, id);
        }
    }

    /**
     * Cash sets the payment flag and submits, then returns before the flag is cleared. Other handled
     * types submit and then clear it. A null or unhandled type does nothing.
     */
    @Override
    public void onPaymentMethodSelected(@Nullable PaymentOptionsListView.PaymentType type) {
        if (type != null) {
            switch (type) {
                case CASH:
                    PaymentManager.getInstance().setPaymentFlag(true);
                    if (paymentOptionsView != null) {
                        paymentOptionsView.setQrMode(false);
                    }
                    submitPaymentRequest();
                    return;
                case CASHLESS:
                    if (paymentOptionsView != null) {
                        paymentOptionsView.setQrMode(false);
                    }
                    break;
                case QR:
                    if (paymentOptionsView != null) {
                        paymentOptionsView.setQrMode(true);
                    }
                    break;
                case CARD:
                case GP:
                    // Card and Google Pay only hide the options keyboard 500 ms later. The payment
                    // itself still goes through submitPaymentRequest below.
                    new Handler().postDelayed(this::hidePaymentOptions, 500);
                    break;
                default:
                    return;
            }

            submitPaymentRequest();
            PaymentManager.getInstance().setPaymentFlag(false);
        }
    }

    /**
     * The selected images are copied into a new list, or an empty one if the provider returns
     * null. In full-screen mode the copy is passed to the callback that reloads the completion
     * view's photos when the viewer closes.
     */
    @Override
    public void onAddPhoto(String orderId, boolean isFullScreen) {
        List<String> list = PhotoSelectionProvider.getInstance().getSelectedImages();
        final ArrayList<String> photoIds = list != null
                ? new ArrayList<>(list) : new ArrayList<>();

        MediaViewerActivity.launch(this, isFullScreen ? createHistoryCallback(photoIds) : null, orderId);
    }

    /**
     * Cash, terminal, cashless and account payments skip any card step and finish the order
     * directly. A saved Google Pay payment goes through the card chain, a card through the options
     * chain, and a new Google Pay payment through the payment sheet.
     */
    @Override
    public void onPayClicked() {
        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

        if (options.isPayByCash() || options.isTerminalPayment() || options.isCashless()
                || options.isCashlessAccountSelected()) {
            showProgressDialog();
            startPaymentRequest();
            return;
        }

        // paymentAuthStarted is cleared before each card chain so a confirmation request for this
        // attempt can open its dialog or auth screen.
        if (options.isSavedGpayPayment()) {
            paymentAuthStarted = false;
            startPaymentByCard();
        } else if (options.isCardPayment()) {
            paymentAuthStarted = false;
            startPaymentWithOptions();
        } else if (options.isPayByGooglePay()) {
            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(false);
            }

            requestGooglePayment();
        }
    }

    @Override
    public void hideProgressForPayment() {
        dismissProgressDialog();
    }

    @Override
    public void showBonusOptions() {
        topBarView.setVisibility(View.VISIBLE);
        setActionBarTitle(R.string.select_payment_options_bonus);

        sendDistributionOpenEvent();
    }

    /**
     * A promo code and the held amount from ConfirmDialog both go to the same call, which checks
     * them against the payment in paymentId.
     */
    @Override
    public void onPromoCodeEntered(String code) {
        confirmPaymentWithCode(code);
    }

    /** The amount the bank held, entered in the card confirmation dialog. */
    @Override
    public void onConfirm(String amount) {
        confirmPaymentWithCode(amount);
    }

    @Override
    public void hideTopBar() {
        topBarView.setVisibility(View.GONE);
    }

    /**
     * Shows the overlay and the list progress, then reloads client data. Success and failure both
     * remove the overlay.
     */
    public void loadPaymentOptionsList() {
        showUserDataWait();

        if (paymentOptionsView != null) paymentOptionsView.showProgress();

        final io.reactivex.disposables.Disposable disposable = ClientInfoProvider.getInstance().loadClientData()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentOptionsLoaded, this::onPaymentOptionsError);
        compositeSubscriptions.add(disposable);
    }

    /**
     * The loaded list itself is not used. Its arrival only tells the options view to show its
     * methods.
     */
    private void onPaymentOptionsLoaded(List list) throws Exception {
        if (paymentOptionsView != null) {
            paymentOptionsView.showPaymentMethods();
        }
        hideUserDataWait();
    }

    private void onPaymentOptionsError(Throwable error) throws Exception {
        if (paymentOptionsView != null) {
            paymentOptionsView.showPaymentMethodsError();
        }
        hideUserDataWait();
        AppLogger.getInstance().logException(error);
    }

    /**
     * Pays a tip against an existing payment id. The id must be non-empty and the amount above 0,
     * otherwise a generic snackbar is shown and nothing is sent.
     */
    @Override
    public void onPaymentWithTips(double amount, @Nullable String paymentId) {
        final PaymentManager manager = PaymentManager.getInstance();

        if (TextUtils.isEmpty(paymentId)) {
            showSnackbarById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (amount <= 0.0) {
            showSnackbarById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setProgressVisible(true);
        }
        // Cleared so a WAITING_CONFIRM result from this tip can launch the auth screen once.
        paymentAuthStarted = false;
        // Card info is loaded first when PaymentManager needs it, then a tips transaction is
        // created with the payment id as its token. The PaymentMethod from the first step is not
        // passed to createTipsTransaction.
        final io.reactivex.disposables.Disposable transaction = loadPaymentSettings()
                .flatMap(card -> requestCashlessPayment(manager, paymentId, amount, card))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onTipsPaymentResult, this::onTransactionError);

        compositeSubscriptions.add(transaction);
    }

    /**
     * Same checks as onPaymentWithTips, but keyed by card id. The result goes to
     * onCashlessTransactionResult, which can start polling the transaction.
     */
    @Override
    public void onPaymentWithTipsAndCard(double amount, @Nullable String cardId) {
        if (TextUtils.isEmpty(cardId)) {
            showSnackbarById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (amount <= 0.0) {
            showSnackbarById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setProgressVisible(true);
        }
        // The card id serves as both the card details and the token argument of
        // createGpayOrderTransaction.
        PaymentOptions.GpayCardInfo card = new PaymentOptions.GpayCardInfo();
        card.cardDetails = cardId;

        final io.reactivex.disposables.Disposable paymentWithCard = PaymentManager.getInstance().createGpayOrderTransaction(card, cardId, amount)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onCashlessTransactionResult, this::onTransactionError);

        compositeSubscriptions.add(paymentWithCard);
    }

    /**
     * Opens the Google Pay sheet for the tip shown on the completion view. With no amount, no
     * gateway config or no request JSON it does nothing, and the result comes back to
     * onActivityResult with request code 47.
     */
    @Override
    public void onGooglePay() {
        //Если задана сумма к оплате, оплата возможна
        double amount = completionView != null ? completionView.getAwardAmount() : 0;
        if (amount > 0) {
            GatewayConfig gatewayConfig = PaymentManager.getInstance().getGatewayConfig();
            PaymentsClient gpayClient = PaymentManager.getInstance().getPaymentsClient();

            if (gatewayConfig != null) {
                final JsonElement data = gatewayConfig.buildPaymentRequest(amount);

                if (data != null) {
                    AutoResolveHelper.resolveTask(
                            gpayClient.loadPaymentData(PaymentDataRequest.fromJson(data.toString())),
                            FinishOrderActivity.this, 47
                    );
                }
            }
        }
    }

    /**
     * Each guard shows the same generic snackbar. Only with a token, payment data and an award
     * amount above 0 is the tip transaction created.
     */
    public void onGpayPaymentData(String json, PaymentData paymentData) {
        if (TextUtils.isEmpty(json)) {
            showSnackbarById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (paymentData == null) {
            showSnackbarById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        double amount = completionView != null ? completionView.getAwardAmount() : 0;
        if (amount <= 0) {
            showSnackbarById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setProgressVisible(true);
        }
        // The card info comes from the Google Pay response, while the JSON token authorizes the
        // charge.
        final PaymentOptions.GpayCardInfo card = getGpayCardInfo(paymentData);
        final io.reactivex.disposables.Disposable transactionGpay = PaymentManager.getInstance().createGpayOrderTransaction(card, json, amount)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onCashlessTransactionResult, this::onTransactionError);

        compositeSubscriptions.add(transactionGpay);
    }

    /**
     * Bundle.getBoolean returns false when the extra is missing, so a plain launch without it
     * behaves like launchFinishOrder.
     */
    private void readReadyFlag() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                readyToProcessState = extras.getBoolean("readyToProcessState");
            }
        }
    }

    /**
     * While the order is still present and not inactive, the payment counts as done and the screen
     * closes after a short delay. Otherwise order observation is stopped, a payment correction is
     * applied and observation restarts in onGpayApproved.
     */
    private void submitPaymentRequest() {
        if (!isOrderNotActive()) {
            onPaymentCompleted();
            return;
        }

        // observeOrderState returns early while the old subscription lives, so it must be disposed
        // here for onGpayApproved to subscribe again.
        cancelOrderRequest();

        final io.reactivex.disposables.Disposable resendOrder = PaymentManager.getInstance().applyPaymentCorrection(false, true)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onGpayApproved,
                        this::onCancelFailure);

        compositeSubscriptions.add(resendOrder);
    }

    /**
     * True only outside test mode, before calculation completes, with no QR, deferred or split
     * payment, and when bonus, cashless, account and due amounts add up exactly to the total. For
     * example, 200 + 300 + 0 + 0 against a total of 500 is true; a due of 10 more makes 510 and
     * gives false.
     */
    private boolean isPaymentCoveredByPoints() {
        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options == null) return false;

        if (PaymentManager.getInstance().isTestPaymentMode()) return false;

        return !PaymentManager.getInstance().isCalcCompleted()
                && !options.isQrSelected()
                && !options.isDeferredPayment()
                && !options.isSplitPayment()
                && options.getBonusAmount() + options.getCashlessAmount() + options.getAccountAmount()
                + options.getAmountDue() == options.getTotalCost();
    }

    /**
     * Decides whether the next showPaymentOptions may log the options-shown events. With no order
     * or options it is false. A split payment in test mode only needs nothing left to define,
     * select or confirm.
     */
    private void updatePaymentAllowed() {
        final Order order = OrderManager.getInstance().getOrder();
        if (order == null) {
            canStartPayment = false;
            return;
        }

        final PaymentManager manager = PaymentManager.getInstance();
        if (manager == null) {
            canStartPayment = false;
            return;
        }

        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options == null) {
            canStartPayment = false;
            return;
        }

        if (options.isSplitPayment() && manager.isTestPaymentMode()) {
            canStartPayment = !manager.isPaymentTypeUndefined()
                    && !manager.isPaymentSelectionRequired()
                    && !manager.isPaymentConfirmationRequired();
            return;
        }

        // Cash, terminal and cashless payments, or anything still to be defined, selected or
        // confirmed, block it. Every other case allows it.
        if (options.isPayByCash()
                || options.isTerminalPayment()
                || options.isCashless()
                || manager.isPaymentTypeUndefined()
                || manager.isPaymentSelectionRequired()
                || manager.isPaymentConfirmationRequired()) {
            canStartPayment = false;
            return;
        }

        canStartPayment = true;
    }

    /**
     * The terminal-payment flag is passed to setCardCheckEnabled before order observation restarts.
     */
    private void onGpayApproved() throws Exception {
        final boolean need3ds = PaymentManager.getInstance().getPaymentOptions().isTerminalPayment();
        PaymentManager.getInstance().setCardCheckEnabled(need3ds);

        cancelOrderRequest();
        observeOrderState();
    }

    /**
     * Only a rejected-card error is handled: snackbar, log, and a restart of order observation.
     * Any other error ends the correction with nothing more done here.
     */
    private void onCancelFailure(Throwable error) throws Exception {
        if (PaymentManager.getInstance().isRejectedCardError(error)) {
            showSnackbarById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            AppLogger.getInstance().logException(error);

            cancelOrderRequest();
            observeOrderState();
        }
    }

    /**
     * Static so it can be used as a method reference in flatMapSingle. It loads the payment record
     * for the order that passed the filter.
     */
    private static io.reactivex.SingleSource<? extends PaymentResult> requestPaymentSetup(Order order) throws Exception {
        return PaymentManager.getInstance().loadPaymentRecordObservable(order, true);
    }

    /**
     * Called once from onCreate. After the first order update has set orderFinished, only
     * updateNextAction would run.
     */
    private void startPaymentIfNeeded() {
        if (!orderFinished) {
            decideNextScreen();
        }
        updateNextAction();
    }

    /**
     * Second map step on each order update. It returns the same order so the stream can go on to
     * the filter.
     */
    private Order onOrderStatusChanged(Order order) {
        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        // On success, any activity started with request code 525 is closed and the flow finishes.
        // A pending hold confirmation holds back both success and failure handling.
        if (options.isPaymentSucceeded() && !options.isHoldConfirmPending()) {
            finishActivity(525);
            finishPaymentFlow();
        } else if (options.isPaymentFailed() && !options.isHoldConfirmPending()) {
            finishActivity(525);
            canStartPayment = true;

            if (!paymentInFlight) {
                dismissProgressDialog();
                if (!isOrderNotActive()) {
                    showFamilyPaymentError();
                }
            }

            // The snackbar appears once per attempt and not at all when auto payment is on.
            // paymentFailureShown is still set in that case, so a later failure stays quiet too.
            if (!paymentFailureShown && !paymentInFlight) {
                paymentFailureShown = true;

                if (!PaymentManager.getInstance().isAutoPaymentEnabled()) {
                    showPaymentError();
                }
            }
        }

        // A card order stores the card reference for the current login; getPaymentReference
        // returns null without an order or login, and saveOrderComment ignores null. A Google Pay
        // order sets the driver card check flag.
        if (order.isPayByCard()) {
            saveOrderComment(getPaymentReference());
        } else if (order.isGpayPayment()) {
            updateOrderTipStatus(true);
        }

        return order;
    }

    /**
     * True only when the whole total is cashless and nothing else is used, with no split, no bound
     * card and calculation not completed. Example: total 300, cashless 300, account, due and bonus
     * all 0 gives true; cashless 250 gives false.
     */
    private boolean isTipsOnlyPayment() {
        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

        return options != null
                && !PaymentManager.getInstance().isCalcCompleted()
                && !options.isSplitPayment()
                && options.getAccountAmount() == 0.0
                && options.getAmountDue() == 0.0
                && options.getBonusAmount() == 0.0
                && options.getCashlessAmount() > 0.0
                && options.getCashlessAmount() == options.getTotalCost()
                && !PaymentManager.getInstance().isCardBound();
    }

    /**
     * Called by observeFinishReady. Only a true value closes the order.
     */
    private void onFinishOrderReady(Boolean ready) throws Exception {
        if (ready) {
            onFinished();
        }
    }

    /**
     * The top bar is refreshed after setting the title so the new text shows.
     */
    private void setActionBarTitle(int stringRes) {
        topBarView.setTitle(getString(stringRes));
        topBarView.hideKeyboard();
        topBarView.refresh();
    }

    /**
     * Reloads the payment stored in paymentId with a timeout. Its result goes to the same
     * onPaymentResult as every other chain.
     */
    private void confirmPaymentById() {
        final io.reactivex.disposables.Disposable resendOrder = PaymentManager.getInstance()
                .loadPaymentWithTimeout(paymentId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentResult, this::onPaymentError);

        compositeSubscriptions.add(resendOrder);
    }

    private void confirmPaymentWithCode(String verificationCode) {
        final io.reactivex.disposables.Disposable disposable = PaymentManager.getInstance().loadTransactionWithCode(paymentId, verificationCode)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentResult, this::onPaymentError);
        compositeSubscriptions.add(disposable);
    }

    /**
     * The callback runs after applyPaymentSettings succeeds. This subscription goes only into the
     * composite, not into distributionSubscription, so cancelDistributionRequest does not stop it.
     */
    private void requestPaymentForAmounts(double oc, double discount,
                                          double bonus, double pcd,
                                          ActionCallback callback) {
        io.reactivex.disposables.Disposable subscription = PaymentManager.getInstance().applyPaymentSettings(oc, discount, bonus, pcd, false)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(callback::invoke, this::onDistributionError);
        compositeSubscriptions.add(subscription);
    }

    private void cancelDistributionRequest() {
        if (distributionSubscription != null && !distributionSubscription.isDisposed()) {
            distributionSubscription.dispose();
            distributionSubscription = null;
        }
    }

    /**
     * The progress closes first in both branches. A rejected card stops order observation and
     * refreshes the state from the server; other errors are logged and shown as a distribution
     * error.
     */
    private void onDistributionError(Throwable error) throws Exception {
        dismissProgressDialog();

        if (!PaymentManager.getInstance().isRejectedCardError(error)) {
            AppLogger.getInstance().logException(error);
            showSnackbarById(rootView, R.string.activity_finish_order_distribution_error, false);
        } else {
            cancelOrderRequest();
            refreshOrderState();
        }
    }

    /**
     * Lets a null action come from runAfterAnimation without a crash when the button is pressed.
     */
    private static void invokeCallback(OrderActivity.Action callback) {
        if (callback != null) callback.run();
    }

    /**
     * Reloads the order state from the server and then shows the completion view.
     */
    private void refreshOrderState() {
        // An order that is still active sends the user home and calls finish, but finish does not
        // return, so the state fetch below still runs.
        if (!isOrderNotActive()) {
            if (UserSession.getInstance().isRestoreRequired()) {
                UserSession.getInstance().setRestoreRequired(false);
                UserSession.getInstance().save();
            }

            MainActivity.start(this);
            resetOrderFlow();

            finish();
        }

        // Clears the composite before the fetch. The fetch is stored in orderStateSubscription
        // outside the composite, so the clear does not cancel it.
        clearSubscriptions();

        final OrderManager manager = OrderManager.getInstance();
        final Order order = manager.getOrder();

        if (order != null) {
            orderStateSubscription = manager.fetchOrderStateById(order.getId())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(this::onOrderStateLoaded, this::onStateError);
        } else {
            // Without an order the completion view is shown with null options.
            showCompletionView(null);
        }
    }

    private void onOrderStateLoaded(OrderForStateResponse orderState) throws Exception {
        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options != null) {
            // Amounts are reset and then refilled from the server's cost, discount and bonus
            // before the completion view receives the options.
            options.resetAmounts();
            options.updateAmounts(orderState.getCost(), orderState.getDiscount(), orderState.getBonus());
        }

        showCompletionView(options);
    }

    private void onStateError(Throwable error) throws Exception {
        AppLogger.getInstance().logException(error);
        showCompletionView(null);
    }

    /**
     * Loads the payment record only for an order PaymentManager reports as processing, so a
     * completed first update does not poll at all.
     */
    private void requestPaymentDistribution() {
        final Order order = OrderManager.getInstance().getOrder();
        if (order == null) return;

        final PaymentManager manager = PaymentManager.getInstance();
        if (!manager.isOrderProcessing(order)) return;

        distributionSubscription = manager.loadPaymentRecordSingle(order, true)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResult, this::onPaymentError);

        compositeSubscriptions.add(distributionSubscription);
    }

    /**
     * A null result or status is ignored.
     */
    private void handlePaymentResult(PaymentResult result) throws Exception {
        if (result != null && result.getStatus() != null) {
            // A status that is none of the four known ones ends polling and closes the progress.
            // Any known status keeps the progress and goes to onPaymentResult.
            if (!result.isInProgress() && !result.isWaitingConfirm() && !result.isSuccess() && !result.isFailed()) {
                dismissProgressDialog();
                cancelDistributionRequest();
            } else {
                showProgressDialog();
                onPaymentResult(result);
            }
        }
    }

    /**
     * First map step on the main thread for every order update. It returns the order so
     * onOrderStatusChanged runs next.
     */
    private Order onOrderUpdated(Order order) {
        // Only the first update decides the screen, the next action and the distribution poll.
        // Later updates skip this block.
        if (!orderFinished) {
            orderFinished = true;

            decideNextScreen();
            updateNextAction();
            requestPaymentDistribution();
        }

        // A completed order with a tip above 0 refreshes the award part of the completion view.
        if (order != null && order.isCompleted() && completionView != null) {
            final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
            if (options != null && PaymentManager.getInstance().getTipsAmount() > 0.0) {
                completionView.refreshAwardView();
            }
        }

        // Refreshes whichever views are attached, on every update.
        updateViewsVisibility();

        final PaymentManager manager = PaymentManager.getInstance();
        final PaymentOptions options = manager.getPaymentOptions();

        // For a calculated order: card payment with nothing due and the bonus equal to a positive
        // total means the bonus paid it all. Example: total 400, bonus 400, due 0 finishes the
        // order and shows the completion view, unless QR is selected.
        if (order != null && order.isCalculated()) {
            final double amount = options.getAmountDue();
            final boolean payByCard = options.isCardPayment();
            final double cost = options.getTotalCost();
            final double paid = options.getBonusAmount();

            if (payByCard && amount <= 0.0 && paid > 0.0 && paid == cost && manager.isFullyCoveredByBonus()
                    && !options.isQrSelected()) {
                startPaymentRequest();
                dismissProgressDialog();
                showCompletionView(null);
                return order;
            }
        }

        // A hold that is waiting for confirmation shows its dialog once, keeps the options on
        // screen and clears the pending payment id and card, then stops this update.
        if (options.isHoldConfirmPending() && !holdConfirmShown) {
            showHoldConfirmDialog();
            holdConfirmShown = true;
            showPaymentOptions();
            saveOrderDataState();
            return order;
        }

        // Without split, block, bonus or test mode, the completion view is shown for an order that
        // is no longer open, is completed, or has a non-zero account amount.
        if (!options.isSplitPayment()
                && !PaymentManager.getInstance().isPaymentBlocked()
                && options.getBonusAmount() == 0.0 && !manager.isTestPaymentMode()
                && (!order.isOpen() || order.isCompleted() || options.getAccountAmount() != 0.0)) {
            showCompletionView(null);
        }

        // A cancelled order warns once with the server's finish reason, or a default text when it
        // is empty. The only button runs onFinished, and the dialog cannot be cancelled.
        if (order.isCancelled() && !cancelWarningShown) {
            cancelWarningShown = true;
            final String message = order.getFinishReason();

            new AlertDialogs.AlertDialogBuilder(FinishOrderActivity.this)
                    .setTitle(R.string.finish_order_cancelled_warning_title)
                    .setMessage(TextUtils.isEmpty(message) ? getString(R.string.finish_order_cancelled_warning_msg) : message)
                    .setNeutralButton(R.string.app_ok, this::onFinished)
                    .setCancelable(false)
                    .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
        }

        // An active order that is closed or completed leaves for MainActivity, but this method
        // keeps going to the check below and the return.
        if (!isOrderNotActive() && (!order.isOpen() || order.isCompleted())) {
            if (UserSession.getInstance().isRestoreRequired()) {
                UserSession.getInstance().setRestoreRequired(false);
                UserSession.getInstance().save();
            }

            MainActivity.start(this);
            hideFinishOrderViews();
            resetOrderFlow();

            finish();
        }

        // The completion view can be shown once more here, because isPaymentCompleted is checked
        // on its own.
        if (isPaymentCompleted()) {
            showCompletionView(null);
        }

        return order;
    }

    /**
     * Not cancelable, so only code can close it (dismissProgressDialog).
     */
    private void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.activity_finish_order_payment_progress));
        progressDialog.setCancelable(false);
    }

    /**
     * True when saveOrderPaymentState has already marked the current order processed.
     */
    private boolean isOrderIdPending() {
        final Order order = OrderManager.getInstance().getOrder();

        return order != null
                && OrderManager.getInstance().isOrderProcessed();
    }

    /**
     * launchFinishOrder waits for the first order update; launchReadyFinishOrder makes onCreate
     * decide the next screen right away.
     */
    public static void launchFinishOrder(@NonNull Context caller) {
        final Intent intent = new Intent(caller, FinishOrderActivity.class);
        intent.putExtra("readyToProcessState", false);
        caller.startActivity(intent);
    }

    public static void launchReadyFinishOrder(@NonNull Context caller) {
        final Intent intent = new Intent(caller, FinishOrderActivity.class);
        intent.putExtra("readyToProcessState", true);
        caller.startActivity(intent);
    }

    /**
     * A missing order counts as not active. Most callers branch on the negation, meaning an order
     * is present and not inactive.
     */
    private boolean isOrderNotActive() {
        final Order order = OrderManager.getInstance().getOrder();

        return order == null || order.isInactive();
    }

    /**
     * The orderComment argument carries a card id. A client with a positive client id and an account pays
     * under the account id. Every other case, including no order, pays without one.
     */
    private io.reactivex.Flowable<PaymentResult> createPaymentRequest(String orderComment, double sumToPay) {

        final Order order = OrderManager.getInstance().getOrder();

        if (order != null) {
            int orderClientId = order.getClientId();

            // Only a positive client id with a known client and an account adds the account id.
            if (orderClientId > 0) {
                ClientInfo orderClientInfo = ClientInfoProvider.getInstance().getClient(orderClientId);

                if (orderClientInfo != null) {
                    if (orderClientInfo.hasAccount()) {
                        String clientId = orderClientInfo.getAccountId();
                        return PaymentManager.getInstance().fetchPaymentByAmountCode(orderComment, clientId, sumToPay);
                    } else {
                        return PaymentManager.getInstance().fetchPaymentByAmountAsync(orderComment, sumToPay);
                    }
                }
            }
        }

        return PaymentManager.getInstance().fetchPaymentByAmountAsync(orderComment, sumToPay);
    }

    /**
     * Adds the tip to the order before the UI sees it, when a card is known. The card id comes
     * from the options or, if empty, from the saved card for the order; with neither, the order
     * passes through unchanged.
     */
    private Single<Order> prepareOrderPayment(Order order) {
        final PaymentManager manager = PaymentManager.getInstance();
        final PaymentOptions options = manager.getPaymentOptions();

        if (options == null) {
            return Single.just(order);
        }

        String comment = manager.getPaymentOptions().getCardId();
        if (TextUtils.isEmpty(comment)) {
            comment = manager.getSavedCardId(order.getId());

            if (TextUtils.isEmpty(comment)) {
                return Single.just(order);
            }
        }

        final boolean isCalcCompleted = manager.isCalcCompleted();
        final double totalWithoutPrepay = options.getAmountDue();

        // Before calculation completes, nothing is applied unless something is due. Example:
        // calculation completed with due 0 applies 0; not completed with due 0 returns the order
        // as it is.
        if (!isCalcCompleted && !(totalWithoutPrepay > 0.0)) {
            return Single.just(order);
        }

        return manager.applyTipsAmount(order, comment, totalWithoutPrepay);
    }

    /**
     * Clears the stored transactions and sets the order's saved award amount to 0, so a reopened
     * screen starts with no tip.
     */
    private void clearTransactionState() {
        final Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            PaymentManager.getInstance().clearTransactions(order.getId());
            OrderManager.getInstance().saveAwardAmount(order.getId(), 0.0);
        }
    }

    /**
     * Needs both an order and options; a null state gives false.
     */
    private boolean isPaymentCompleted() {
        final Order order = OrderManager.getInstance().getOrder();
        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

        if (order == null || options == null) {
            return false;
        }

        final String orderState = order.getState();

        if (orderState != null) {
            // "finished" counts as paid whatever the amounts.
            if (orderState.equals("finished")) {
                return true;
            } else if (!(options.getAmountDue() > 0.0)) {
                return false;
            } else {
                // With something due, only a QR payment in state "pay_type_defined" or
                // "calc_completed" counts. Example: QR, due 150, "calc_completed" gives true.
                return options.isQrSelected()
                        && (orderState.equals("pay_type_defined") || orderState.equals("calc_completed"));
            }
        }

        return false;
    }

    private static void logError(Throwable throwable) throws Exception {
        AppLogger.getInstance().logException(throwable);
    }

    /**
     * Picks the first screen after the order ends. The checks run in a fixed order and the first
     * one that matches wins.
     */
    private void decideNextScreen() {
        final OrderManager orderManager = OrderManager.getInstance();
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        // Google Pay availability and payment methods are refreshed first so the checks below read
        // current values.
        paymentManager.refreshGooglePayAvailability();
        paymentManager.refreshPaymentMethods();

        if (paymentManager.isBonusDistributed()) {
            paymentManager.applyBonusDistribution();
        }

        // Unless the order was aborted or the driver refused, anything still to select, define or
        // confirm shows the payment options first.
        if (!orderManager.isOrderAborted() && !orderManager.isDriverRefusedState()
                && (paymentManager.isPaymentSelectionRequired() || paymentManager.isPaymentTypeUndefined()
                || paymentManager.isPaymentConfirmationRequired())) {
            showPaymentOptions();
            return;
        }

        // Tips-only and points-covered payments need no choice, so they go straight to the
        // completion view.
        if (isTipsOnlyPayment()) {
            showCompletionView(null);
            return;
        }

        if (isPaymentCoveredByPoints()) {
            showCompletionView(null);
            return;
        }

        // Enters when automatic payment will not run on its own (auto off, blocked, bonus
        // distributed, not test mode or QR selected), the account did not pay, and the order was
        // neither aborted nor refused.
        if ((!paymentManager.isAutoPaymentEnabled()
                || paymentManager.isPaymentBlocked()
                || paymentManager.isBonusDistributed()
                || !paymentManager.isTestPaymentMode()
                || paymentOptions.isQrSelected())
                && !paymentManager.isPaidByAccount()
                && !orderManager.isOrderAborted()
                && !orderManager.isDriverRefusedState()) {
            // An active, non-split order fully paid from the account, with nothing due, needs no
            // screen here and goes home. Example: account 350, due 0.
            if (!isOrderNotActive() && !paymentOptions.isSplitPayment()
                    && paymentOptions.getAccountAmount() > 0.0 && paymentOptions.getAmountDue() == 0.0) {
                if (UserSession.getInstance().isRestoreRequired()) {
                    UserSession.getInstance().setRestoreRequired(false);
                    UserSession.getInstance().save();
                }

                MainActivity.start(this);

                resetOrderFlow();

                finish();
                return;
            }

            // QR mode is set before the options are shown so the view opens on the QR method.
            if (paymentOptions.isQrSelected() && paymentOptionsView != null && !isPaymentCompleted()
                    && paymentOptions.isOnlinePaymentEnabled()) {
                paymentOptionsView.setQrMode(true);
            }

            // Anything not yet paid shows the options. A completed payment falls through to the
            // completion view below.
            if (!isPaymentCompleted()) {
                showPaymentOptions();
                return;
            }
        }

        showCompletionView(null);
    }

    /**
     * Runs when the sharing screen closes, so the rating dialog can follow sharing.
     */
    private void checkRatingAfterPayment() {
        final RatingManager manager = RatingManager.getInstance();
        if (manager.isRateEnabled() && manager.shouldShowRate()) {
            showRateAppDialog();
        }
    }

    /**
     * Order observation. prepareOrderPayment runs on an I/O thread, the two order handlers on the
     * main thread, the payment-record load on I/O again, and onPaymentResult on the main thread.
     */
    private void observeOrderState() {
        // Only one observation runs at a time. A stream that ended with an error reports itself
        // disposed, so a later call subscribes again.
        if (orderSubscription != null && !orderSubscription.isDisposed()) {
            return;
        }

        // filter keeps an order only when shouldSkipPayment returns true, and only those orders
        // reach the payment-record load. doOnError and the error consumer both send errors to
        // onPaymentError.
        orderSubscription = OrderManager.getInstance()
                .getOrderStateObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(this::resolveOrderPayment)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map(this::onOrderUpdated)
                .map(this::onOrderStatusChanged)
                .filter(this::shouldSkipPayment)
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMapSingle(FinishOrderActivity::requestPaymentSetup)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnError(this::onPaymentError)
                .subscribe(this::onPaymentResult, this::onPaymentError);

        // Also added to the composite, so clearSubscriptions stops it without setting the field to
        // null.
        compositeSubscriptions.add(orderSubscription);
    }

    /**
     * Used as the filter in observeOrderState: true lets the order go on to load its payment
     * record. Example: card payment after a card chain started gives true; cash with no pending
     * request gives false.
     */
    private boolean shouldSkipPayment(Order order) {
        final PaymentManager manager = PaymentManager.getInstance();
        final PaymentOptions options = manager.getPaymentOptions();

        final boolean haveBonuses = manager.isPaymentTypeUndefined();

        return (options.isPaidOnline() && haveBonuses)
                || (options.isCardPayment() && paymentRequested);
    }

    /**
     * Turns the Single into a Publisher so it fits flatMap on the Flowable.
     */
    private org.reactivestreams.Publisher<Order> resolveOrderPayment(Order order) throws Exception {
        return prepareOrderPayment(order).toFlowable();
    }

    /**
     * Disposes order observation and sets the field to null. observeOrderState must be called
     * again afterwards.
     */
    private void cancelOrderRequest() {
        if (orderSubscription != null && !orderSubscription.isDisposed()) {

            orderSubscription.dispose();
            orderSubscription = null;
        }
    }

    /**
     * Only the token and amount are used. The card info from loadPaymentSettings is ignored.
     */
    private static io.reactivex.SingleSource<TipsTransaction> requestCashlessPayment(PaymentManager manager, String token,
                                                                  double amount, PaymentMethod cardInfo) throws Exception {
        return manager.createTipsTransaction(token, amount);
    }

    /**
     * Used by the saved-card chain in startPaymentByCard. The second method below, without the
     * suffix, serves startGpayTransaction. The payment result is ignored because the chain's
     * filter has already passed it.
     */
    private static org.reactivestreams.Publisher<GpayTransaction> requestPaymentCost(PaymentManager paymentManager,
                                                              PaymentResult paymentResult) throws Exception {
        return paymentManager.getGpayTransactionFlowAlt().toFlowable();
    }

    /**
     * The transaction id stands in the orderComment slot of createPaymentRequest, the same slot
     * the options chain fills with a card id.
     */
    private org.reactivestreams.Publisher<PaymentResult> requestGpayPayment(double amount,
                                                     GpayTransaction gpayTransaction) throws Exception {
        return createPaymentRequest(gpayTransaction.getId(), amount);
    }

    private static org.reactivestreams.Publisher<GpayTransaction> requestPaymentOptionsSync(PaymentManager paymentManager,
                                                                     PaymentResult paymentResult) throws Exception {
        return paymentManager.getGpayTransactionFlow().toFlowable();
    }

    private org.reactivestreams.Publisher<PaymentResult> requestCardPayment(double amount,
                                                     GpayTransaction gpayTransaction) throws Exception {

        return createPaymentRequest(gpayTransaction.getId(), amount);
    }

    /**
     * The three record loaders below are the same: after the charge they reload the order's
     * payment record, and that record is what onPaymentResult receives.
     */
    private static org.reactivestreams.Publisher<PaymentResult> requestDeferredPayment(PaymentManager paymentManager, Order order,
                                                                PaymentResult paymentResult) throws Exception {
        return paymentManager.loadPaymentRecordFlow(order, true);
    }

    private static org.reactivestreams.Publisher<PaymentResult> requestOrderDeposit(PaymentManager paymentManager, Order order,
                                                             PaymentResult paymentResult) throws Exception {
        return paymentManager.loadPaymentRecordFlow(order, true);
    }

    private static org.reactivestreams.Publisher<PaymentResult> requestTipsDeposit(PaymentManager paymentManager, Order order,
                                                            PaymentResult result) throws Exception {
        return paymentManager.loadPaymentRecordFlow(order, true);
    }

    /**
     * Used by startPaymentWithOptions with the card id as the token.
     */
    private org.reactivestreams.Publisher<PaymentResult> requestPaymentByAmount(String paymentToken, double amount,
                                                         PaymentResult paymentResult) throws Exception {
        return createPaymentRequest(paymentToken, amount);
    }

    /**
     * Card info is fetched only when required and not yet cached. Otherwise an empty PaymentMethod lets
     * the chain continue.
     */
    private Single<PaymentMethod> loadPaymentSettings() {
        final PaymentManager manager = PaymentManager.getInstance();
        final String gatewayName = manager.getGatewayName(this);
        if (manager.isCardInfoRequired() && manager.getCardTransaction() == null) {
            return manager.fetchCardForPayment(gatewayName);
        }
        return Single.just(PaymentMethod.empty());
    }

    /**
     * The top bar starts hidden. Only showBonusOptions shows it, and its back button only closes
     * bonus distribution.
     */
    private void initTopBar() {
        topBarView = findViewById(R.id.top_bar_view);

        topBarView.setButtonsVisibility(true, false);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackgroundType(BackgroundType.WHITE);
        topBarView.setBackBackgroundType(BackgroundType.WHITE);
        topBarView.hideKeyboard();
        topBarView.setClickListener(v -> onTopBarBackClicked(v));
        topBarView.refresh();
        topBarView.setVisibility(View.GONE);
    }

    /**
     * Binds the views that the invoice overlay and the data-wait overlay need.
     */
    private void initViews() {
        userDataWaitFlap = findViewById(R.id.user_data_wait_flap);
        invoiceAmountBackground = findViewById(R.id.invoice_amnt_background);
        invoiceAmountContainer = findViewById(R.id.invoice_amnt_container);
        draggableContainer = findViewById(R.id.draggable_container);
    }

    /**
     * Reloads client data 500 ms after the completion view appears. The result only triggers the
     * sharing or rating prompt.
     */
    private void loadPaymentMethods() {
        compositeSubscriptions.add(ClientInfoProvider.getInstance().loadClientData()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onFeedbackRequired, FinishOrderActivity::logError));
    }

    /**
     * Shows the error part of the shadow group and hides the progress part.
     */
    private void showFamilyPaymentError() {
        fundsFillingShadow.setVisibility(View.VISIBLE);
        fundsFillingProgress.setVisibility(View.GONE);
        fundsFillingProgressMsg.setVisibility(View.GONE);
        familyPaymentErrorBackground.setVisibility(View.VISIBLE);
        familyPaymentErrorHeader.setVisibility(View.VISIBLE);
        familyPaymentErrorMsg.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the progress part of the same shadow group and hides the error part.
     */
    private void showFinishOrderProgress() {
        fundsFillingShadow.setVisibility(View.VISIBLE);
        fundsFillingProgress.setVisibility(View.VISIBLE);
        fundsFillingProgressMsg.setVisibility(View.VISIBLE);
        familyPaymentErrorBackground.setVisibility(View.GONE);
        familyPaymentErrorHeader.setVisibility(View.GONE);
        familyPaymentErrorMsg.setVisibility(View.GONE);
    }

    /**
     * The progress closes even when the dialog was shown before. Its OK button sets retryAllowed
     * to false, which lets showPaymentErrorDialog show later.
     */
    private void showHoldConfirmDialog() {
        dismissProgressDialog();

        if (holdConfirmShown) return;

        new AlertDialogs.AlertDialogBuilder(FinishOrderActivity.this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.finish_order_activity_hold_confirm_wait)
                .setNeutralButton(R.string.app_ok, this::allowRetryAgain)
                .setCancelable(false)
                .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
    }

    /**
     * Shows only after the hold confirmation dialog was shown and then confirmed. While a chain is
     * in flight, the progress dialog stays up.
     */
    private void showPaymentErrorDialog() {
        if (!paymentInFlight) dismissProgressDialog();
        if (!holdConfirmShown) return;

        if (retryAllowed) return;

        new AlertDialogs.AlertDialogBuilder(FinishOrderActivity.this)
                .setTitle(R.string.finish_order_activity_payment_failure_title)
                .setMessage(R.string.finish_order_activity_payment_failure)
                .setNeutralButton(R.string.available_crews_status_cancel_order_dialog_negative_button, this::allowRetry)
                .setCancelable(false)
                .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
    }

    /**
     * Dialog.dismiss does nothing when the dialog is not showing, so every path can call this.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Both allowRetry methods set the flag to false, which is the value showPaymentErrorDialog
     * needs in order to show.
     */
    private void allowRetryAgain() {
        retryAllowed = false;
    }

    private void allowRetry() {
        retryAllowed = false;
    }

    /**
     * The lambda keeps the given list and passes it to the current completion view when the
     * history screen closes.
     */
    private OrdersHistoryActivity.CloseCallback createHistoryCallback(List<String> photoIds) {
        return () -> setCompletionHistory(photoIds);
    }

    private void setCompletionHistory(List<String> photoIds) {
        completionView.reloadPhotos(photoIds);
    }

    /**
     * The progress text is set once here. showFinishOrderProgress only changes visibility.
     */
    private void initFundsFilling() {
        fundsFillingShadow = findViewById(R.id.funds_filling_shadow);
        fundsFillingProgress = findViewById(R.id.funds_filling_transfer_progress);
        fundsFillingProgressMsg = findViewById(R.id.funds_filling_transfer_progress_msg);
        fundsFillingProgressMsg.setText(R.string.order_finish_payment_in_progress);
    }

    /**
     * Header and message texts are fixed. showFamilyPaymentError only shows them.
     */
    private void initFamilyPaymentError() {
        familyPaymentErrorBackground = findViewById(R.id.family_payment_error_background);
        familyPaymentErrorHeader = findViewById(R.id.family_payment_error_header);
        familyPaymentErrorMsg = findViewById(R.id.family_payment_error_msg);

        familyPaymentErrorHeader.setText(R.string.family_payment_error_title);
        familyPaymentErrorMsg.setText(R.string.family_payment_error_msg);
    }

    /**
     * Uses the same active-order shortcut as submitPaymentRequest. The chosen payment then goes to
     * the order (PaymentManager.finishOrder), and on success it runs finishPaymentFlow.
     */
    private void startPaymentRequest() {
        if (!isOrderNotActive()) {
            onPaymentCompleted();
            return;
        }

        // The correction must finish before finishOrder is called, which andThen ensures. The
        // order is read now, when the chain is built.
        final io.reactivex.disposables.Disposable resendOrder = PaymentManager.getInstance().applyPaymentCorrection(true, true)
                .andThen(PaymentManager.getInstance().finishOrder(OrderManager.getInstance().getOrder()))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::finishPaymentFlow, this::onPaymentRequestError);
        compositeSubscriptions.add(resendOrder);
    }

    /**
     * A null error, a missing message or the message "104" shows the completion view, and so does
     * a rejected card. Any other message shows a snackbar.
     */
    private void onPaymentRequestError(@Nullable Throwable error) {
        if (error != null && (error.getMessage() != null)
                && !error.getMessage().equals("104")) {
            if (PaymentManager.getInstance().isRejectedCardError(error)) {
                showCompletionView(null);
            } else {
                showSnackbarById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            }
        } else {
            showCompletionView(null);
        }

        dismissProgressDialog();

        AppLogger.getInstance().logException(error);
    }

    /**
     * Ends a successful payment.
     */
    private void finishPaymentFlow() {
        clearSubscriptions();
        dismissProgressDialog();

        // refreshOrderState may start MainActivity and call finish for an active order; the steps
        // below still run.
        refreshOrderState();

        if (!isTipsOnlyPayment()) {
            showSnackbarById(rootView, R.string.activity_finish_order_payment_success, false);
        }

        saveOrderDataState();

        hideUserDataWait();

        AddressSource.getInstance().onPaymentSucceeded();

        // Cleared last, after the chains are gone.
        paymentInFlight = false;
    }

    /**
     * Disposes every subscription in the composite but leaves it usable for later additions.
     */
    private void clearSubscriptions() {
        compositeSubscriptions.clear();
    }

    /**
     * Clears the pending payment id (order id 0 when there is no order) and the order's card.
     */
    private void saveOrderDataState() {
        final Order order = OrderManager.getInstance().getOrder();
        PaymentManager.getInstance().clearPendingPayment(order != null ? order.getId() : 0L);
        PaymentManager.getInstance().clearOrderCard(order);
    }

    /**
     * The delayed re-arm of canStartPayment must not run after destruction.
     */
    private void removeHideCallbacks() {
        if (hideHandler != null && hideRunnable != null) {
            hideHandler.removeCallbacks(hideRunnable);
            hideHandler = null;
            hideRunnable = null;
        }
    }

    /**
     * Null-checked because it can run before initViews.
     */
    private void hideUserDataWait() {
        if (userDataWaitFlap != null) {
            userDataWaitFlap.setVisibility(View.GONE);
        }
    }

    private void showUserDataWait() {
        if (userDataWaitFlap != null) {
            userDataWaitFlap.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Result of the gate registration started in onCardSelected.
     */
    private void onCardGateResult(@Nullable String cardId, CardBinding paymentGateData) throws Exception {
        // A binding of another type counts as "no authorization page" and goes to the add-card
        // screen.
        final CardForGate cardForGate = (paymentGateData instanceof CardForGate)
                ? (CardForGate) paymentGateData : null;

        // гейт требует открыть страницу авторизации
        if (cardForGate != null && cardForGate.needToOpenSBOL()) {
            // The page opens only when a path is present. The pending flag makes onResume reload
            // cards when the user comes back; with an empty path nothing happens.
            if (cardForGate.getAuthorizationPath() != null
                    && !cardForGate.getAuthorizationPath().isEmpty()) {
                UrlOpener.open(this,
                        cardForGate.getAuthorizationPath(), AppLogger.getInstance());
                PaymentManager.getInstance().setCardAuthorizationPending(true);
            }
        } else { //открываем страницу добавления карты
            AddCardActivity.start(this, cardId);
        }
    }

    /**
     * A failed registration still opens the add-card screen, without an id.
     */
    private void onAddCardError(Throwable error) throws Exception {
        AddCardActivity.start(this, null);
        AppLogger.getInstance().logException(error);
    }

    /**
     * Acts only while the network is up; an offline failure is left to onStopPaymentFlow.
     */
    private void onPaymentError(Throwable error) {
        if (isNetworkAvailable()) {
            cancelPaymentRequest();
            cancelOrderPaymentRequest();

            dismissProgressDialog();
            AppLogger.getInstance().logException(error);

            if (!paymentFailureShown) {
                paymentFailureShown = true;
                showPaymentError();
            }

            saveOrderDataState();

            // All in-flight flags reset and the pay button is enabled again, so the user can start
            // another attempt.
            paymentInFlight = false;

            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }

            paymentPending = false;
        }
    }

    /**
     * The saved-card chain's error handler. It clears the pending payment id and info before the
     * common handling.
     */
    private void onPaymentFailure(Throwable error) throws Exception {
        if (isNetworkAvailable()) {
            clearPaymentOptionsId();
            onPaymentError(error);
        }
    }

    /**
     * The Google Pay chain's error handler. It also clears the card token.
     */
    private void onCardPaymentError(Throwable error) throws Exception {
        if (isNetworkAvailable()) {
            clearPaymentOptionsId();
            clearOrderPaymentMethod();
            onPaymentError(error);
        }
    }

    private void showPaymentError() {
        showSnackbarById(rootView, R.string.activity_finish_order_payment_error, false);
    }

    /**
     * Disposes only the options chain. cancelOrderPaymentRequest below does the same for the
     * saved-card and Google Pay chains.
     */
    private void cancelPaymentRequest() {
        if (paymentSubscription != null && !paymentSubscription.isDisposed()) {
            paymentSubscription.dispose();
            paymentSubscription = null;
        }
    }

    private void cancelOrderPaymentRequest() {
        if (paymentRetrySubscription != null && !paymentRetrySubscription.isDisposed()) {
            paymentRetrySubscription.dispose();
            paymentRetrySubscription = null;
        }
    }

    /**
     * Pays by card for the order. The card id is saved for the order before the empty check;
     * saveOrderComment ignores an empty id.
     */
    private void startPaymentWithOptions() {
        final PaymentManager manager = PaymentManager.getInstance();
        final PaymentOptions options = manager.getPaymentOptions();
        final String comment = options.getCardId();

        saveOrderComment(comment);
        updateOrderTipStatus(false);

        if (TextUtils.isEmpty(comment)) {
            showPaymentError();
            return;
        }

        showProgressDialog();

        final Order order = OrderManager.getInstance().getOrder();
        final String recordId = manager.getPendingPaymentId(order != null ? order.getId() : 0L);

        // A pending payment record is confirmed instead of starting a second charge.
        if (!TextUtils.isEmpty(recordId)) {
            paymentId = recordId;
            confirmPaymentById();
        } else {
            // The amount is the due amount if positive, otherwise the cashless amount. A pending
            // hold always uses the cashless amount. Example: due 250 pays 250; due 0 with cashless
            // 180 pays 180.
            double amount = 0.0;

            if (options.getAmountDue() > 0.0) {
                amount = options.getAmountDue();
            } else {
                amount = options.getCashlessAmount();
            }

            if (options.isHoldConfirmPending()) {
                amount = options.getCashlessAmount();
            }

            // The split-with-bonus rule sets the cashless amount when the amount so far is 0.
            if (amount == 0.0 && options.isSplitPayment()
                    && options.getBonusAmount() > 0.0
                    && (manager.isPrepaidOrder() || manager.isSberpayAvailable())) {
                amount = options.getCashlessAmount();
            }

            final double payAmount = amount;

            // Loads the record, keeps results that PaymentResult.from accepts, pays the amount
            // with the card id, then reloads the record for onPaymentResult.
            paymentSubscription = manager.loadPaymentRecordRx(order, false)
                    .toFlowable()
                    .filter(PaymentResult::from)
                    .flatMap(paymentResult -> requestPaymentByAmount(comment, payAmount, paymentResult))
                    .flatMap(paymentResult -> requestOrderDeposit(manager, order, paymentResult))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(this::onPaymentResult, this::onPaymentError);
            compositeSubscriptions.add(paymentSubscription);

            // These flags are set after subscribing. Results arrive through the main-thread
            // scheduler, so they come only after this method has returned.
            paymentRequested = true;
            paymentFailureShown = false;
            paymentInFlight = true;
            paymentPending = true;
        }
    }

    /**
     * Same checks and amount rules as startPaymentWithOptions, but the charge goes through a
     * fetched Google Pay transaction id, and errors clear the pending payment data.
     */
    private void startPaymentByCard() {
        final PaymentManager manager = PaymentManager.getInstance();
        final PaymentOptions options = manager.getPaymentOptions();
        final String comment = options.getCardId();

        saveOrderComment(comment);
        updateOrderTipStatus(false);

        if (TextUtils.isEmpty(comment)) {
            showPaymentError();
            return;
        }

        showProgressDialog();

        final Order order = OrderManager.getInstance().getOrder();
        final String recordId = manager.getPendingPaymentId(order != null ? order.getId() : 0L);

        if (!TextUtils.isEmpty(recordId)) {
            paymentId = recordId;
            confirmPaymentById();
            return;
        }

        double amount;

        if (options.getAmountDue() > 0.0) {
            amount = options.getAmountDue();
        } else {
            amount = options.getCashlessAmount();
        }

        if (options.isHoldConfirmPending()) {
            amount = options.getCashlessAmount();
        }

        if (amount == 0.0 && options.isSplitPayment()
                && options.getBonusAmount() > 0.0
                && (manager.isPrepaidOrder() || manager.isSberpayAvailable())) {
            amount = options.getCashlessAmount();
        }

        showProgressDialog();
        final double payAmount = amount;

        // The chain goes record, transaction (the Alt flow), charge by transaction id, then reload
        // of the record.
        paymentRetrySubscription = manager.loadPaymentRecordRx(order, false)
                .toFlowable()
                .filter(PaymentResult::from)
                .flatMap(paymentResult -> requestPaymentCost(manager, paymentResult))
                .flatMap(transaction -> requestCardPayment(payAmount, transaction))
                .flatMap(paymentResult -> requestTipsDeposit(manager, order, paymentResult))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentResult, this::onPaymentFailure);
        compositeSubscriptions.add(paymentRetrySubscription);

        paymentRequested = true;
        paymentFailureShown = false;
        paymentInFlight = true;
        paymentPending = true;
    }

    /**
     * Pays the Google Pay token that onActivityResult stored. The driver card check flag is set to
     * true for the order.
     */
    private void startGpayTransaction() {
        final Order order = OrderManager.getInstance().getOrder();
        final PaymentManager manager = PaymentManager.getInstance();
        final PaymentOptions options = manager.getPaymentOptions();

        updateOrderTipStatus(true);

        // The default is total minus bonus; the due amount wins, then the cashless amount.
        // Example: total 600 and bonus 100 give 500; due 200 gives 200; due 0 and cashless 300
        // gives 300.
        double total = options.getTotalCost() - options.getBonusAmount();

        if (options.getAmountDue() > 0) {
            total = options.getAmountDue();
        } else if (options.getCashlessAmount() > 0) {
            total = options.getCashlessAmount();
        }

        showProgressDialog();
        final double amount = total;

        // The chain goes record, transaction, charge by transaction id, then a deferred reload of
        // the record. Errors also delete the card token.
        paymentRetrySubscription = manager.loadPaymentRecordRx(order, false)
                .toFlowable()
                .filter(PaymentResult::from)
                .flatMap(paymentResult -> requestPaymentOptionsSync(manager, paymentResult))
                .flatMap(transaction -> requestGpayPayment(amount, transaction))
                .flatMap(deposit -> requestDeferredPayment(manager, order, deposit))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentResult, this::onCardPaymentError);
        compositeSubscriptions.add(paymentRetrySubscription);

        paymentFailureShown = false;
        paymentInFlight = true;
        paymentRequested = true;
        paymentPending = true;
    }

    /**
     * Central handler for every payment-record result.
     */
    private void onPaymentResult(PaymentResult result) {
        // A null result puts the options back and stops both payment chains.
        if (result == null) {
            resetPaymentScreen();
            cancelPaymentRequest();
            cancelOrderPaymentRequest();
            return;
        }

        final Order order = OrderManager.getInstance().getOrder();

        final PaymentManager paymentManager = PaymentManager.getInstance();
        final PaymentOptions options = paymentManager.getPaymentOptions();

        // A confirmation request is handled once per attempt, through onPaymentConfirmation.
        if (result.isWaitingConfirm() && !paymentAuthStarted) {
            paymentAuthStarted = true;
            onPaymentConfirmation(result);
        } else if (result.isSuccess() && !options.isHoldConfirmPending()) {
            finishActivity(525);
            finishActivity(351);
            paymentManager.clearPendingPayment(order != null ? order.getId() : 0L);
            startPaymentRequest();
            cancelPaymentRequest();
            cancelOrderPaymentRequest();
            cancelDistributionRequest();
            paymentPending = false;
            paymentManager.clearOrderCard(order);
        } else if (result.isFailed()) {
            finishActivity(525);
            finishActivity(351);
            resetPaymentScreen();
            cancelPaymentRequest();
            cancelOrderPaymentRequest();
            cancelDistributionRequest();
            paymentPending = false;
            paymentManager.clearOrderCard(order);

            dismissProgressDialog();

            if (!paymentFailureShown) {
                paymentFailureShown = true;
                showPaymentError();
            }

            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }

            clearPaymentOptionsId();
            clearOrderPaymentMethod();
        } else if (result.isInProgress()) {
            paymentManager.setOrderProcessing(order);
        }

        // Runs for any result. A paid amount in the response updates the options: "250.50" sets
        // 250.5, and text that cannot be parsed is ignored.
        final String correction = result.getPaidAmount();

        if (!TextUtils.isEmpty(correction)) {
            try {
                double it = Double.parseDouble(correction);
                options.setPaidAmount(it);
            } catch (NumberFormatException ignored) {
                // do nothing
            }
        }
    }

    /**
     * Used when the order is still active, so no payment step is needed. It shows success and
     * closes the screen.
     */
    private void onPaymentCompleted() {
        dismissProgressDialog();
        hideAllViews();

        if (!isTipsOnlyPayment()) {
            showSnackbarById(rootView, R.string.activity_finish_order_payment_success, false);
        }

        saveOrderDataState();
        hideUserDataWait();
        clearSubscriptions();

        paymentInFlight = false;

        // The return to MainActivity waits 750 ms after the snackbar.
        new Handler().postDelayed(this::closeAndReturnHome, 750);
    }

    private void hideAllViews() {
        fundsFillingShadow.setVisibility(View.GONE);
        fundsFillingProgress.setVisibility(View.GONE);
        fundsFillingProgressMsg.setVisibility(View.GONE);
        familyPaymentErrorBackground.setVisibility(View.GONE);
        familyPaymentErrorHeader.setVisibility(View.GONE);
        familyPaymentErrorMsg.setVisibility(View.GONE);
    }

    /**
     * Clears the restore flag, starts MainActivity and finishes.
     */
    private void closeAndReturnHome() {
        if (UserSession.getInstance().isRestoreRequired()) {
            UserSession.getInstance().setRestoreRequired(false);
            UserSession.getInstance().save();
        }

        MainActivity.start(this);

        finish();
    }

    /**
     * The error dialog only shows after a confirmed hold, see showPaymentErrorDialog.
     */
    private void resetPaymentScreen() {
        showPaymentOptions();
        showPaymentErrorDialog();
    }

    private void hideFinishOrderViews() {
        hideAllViews();
    }

    /**
     * Full reset before leaving for MainActivity.
     */
    private void resetOrderFlow() {
        // Payment data is cleared and the order marked processed before resetOrderState clears the
        // order's crew, route and places, while getOrder still returns the order.
        clearPaymentOptionsId();
        clearOrderPaymentMethod();
        saveOrderPaymentState();
        resetOrderState();

        cancelDistributionRequest();
        cancelOrderRequest();

        // A distributed bonus is reset so the next order does not start with it.
        if (PaymentManager.getInstance().isBonusDistributed())
            PaymentManager.getInstance().resetBonusDistribution();

        hideUserDataWait();
        clearSubscriptions();
        clearTransactionState();

        // Reloads the app component, as onFinished does, then resets the payment state.
        AppComponent.getInstance().reload();

        PaymentManager.getInstance().setCashlessRequired(true);
        PaymentManager.getInstance().resetPayment();
    }

    /**
     * Removes both the pending payment id and the payment info for the current order.
     */
    private void clearPaymentOptionsId() {
        final PaymentManager manager = PaymentManager.getInstance();
        final Order order = OrderManager.getInstance().getOrder();

        if (order != null) {
            manager.clearPendingPayment(order.getId());
            manager.clearPaymentInfo(order.getId());
        }
    }

    /**
     * Clears the in-memory card token and deletes the one stored under the order id as a string.
     */
    private void clearOrderPaymentMethod() {
        final PaymentManager manager = PaymentManager.getInstance();
        final Order order = OrderManager.getInstance().getOrder();

        if (order != null) {
            manager.setCardToken(null);
            manager.deleteCardToken(String.valueOf(order.getId()));
        }
    }

    /**
     * Only ids above 0 are marked. isOrderIdPending reads this mark to keep updateNextAction from
     * charging the account twice.
     */
    private void saveOrderPaymentState() {
        final Order order = OrderManager.getInstance().getOrder();

        if (order != null && order.getId() > 0L) {
            PaymentManager.getInstance().markOrderProcessed(String.valueOf(order.getId()));
            OrderManager.getInstance().restoreOrderState();
        }
    }

    /**
     * Clears the crew timer. clearOrderCaches below resets the chat repository instead; both clear
     * crew order, route, driver location and places.
     */
    private void resetOrderState() {
        final Order order = OrderManager.getInstance().getOrder();

        if (order != null && order.getId() > 0L) {
            OrderManager.getInstance().clearCrewOrder();
            OrderManager.getInstance().clearOrderRoute();
            OrderManager.getInstance().clearCrewTimer();
            OrderManager.getInstance().setDriverLocation(null);
            OrderManager.getInstance().clearOrderPlaces();
        }
    }

    /**
     * Despite the parameter name, the value is stored as the client card for the order; empty
     * values are ignored.
     */
    private void saveOrderComment(String payType) {
        final Order order = OrderManager.getInstance().getOrder();
        if (!TextUtils.isEmpty(payType) && order != null) {
            PaymentManager.getInstance().saveClientCard(order.getId(), payType);
        }
    }

    /**
     * True for Google Pay payments, false for card chains.
     */
    private void updateOrderTipStatus(boolean paidByGpay) {
        final Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            PaymentManager.getInstance().setDriverCardCheck(order.getId(), paidByGpay);
        }
    }

    /**
     * Null without an order or a non-empty login.
     */
    private String getPaymentReference() {
        final Order order = OrderManager.getInstance().getOrder();
        final String userId = SessionManager.getInstance().getLogin();
        if (order != null && userId != null && !userId.isEmpty()) {
            return PaymentManager.getInstance().getCardIdForOrder(String.valueOf(order.getId()), userId);
        }
        return null;
    }

    /**
     * Used when the network returns: reloads the payment record only while a chain was pending and
     * an order exists.
     */
    private void resumeCardDistribution() {
        if (paymentPending) {
            final Order order = OrderManager.getInstance().getOrder();
            final PaymentManager paymentManager = PaymentManager.getInstance();

            if (order != null) {
                distributionSubscription = paymentManager.loadPaymentRecordSingle(order, true)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::onPaymentResult, this::onPaymentError);
                compositeSubscriptions.add(distributionSubscription);
            }
        }
    }

    /**
     * Used by showCompletionView after payment data is cleared.
     */
    private void clearOrderCaches() {
        final Order order = OrderManager.getInstance().getOrder();

        if (order != null && order.getId() > 0L) {
            OrderManager.getInstance().clearCrewOrder();
            OrderManager.getInstance().clearOrderRoute();
            OrderManager.getInstance().resetChatRepository();
            OrderManager.getInstance().setDriverLocation(null);
            OrderManager.getInstance().clearOrderPlaces();
        }
    }

    /**
     * Persists the order id only when an order exists.
     */
    private void saveOrderIdToState() {
        final Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            OrderManager.getInstance().saveOrderId();
        }
    }

    /**
     * Puts the options view into the content container. The finish-order progress overlay appears
     * only for an active order.
     */
    private void showPaymentOptions() {
        if (!isOrderNotActive()) showFinishOrderProgress();

        setViewById(R.id.finish_order_content_container, paymentOptionsView);

        // The analytics events and re-arm timer run at most once per 750 ms. Example: two calls
        // 300 ms apart log the events once.
        if (canStartPayment) {
            canStartPayment = false;

            AddressSource.getInstance().onPaymentOptionsShown();
            sendPaymentConfirmOpen();

            scheduleHideRunnable();
        }
    }

    private void sendPaymentConfirmOpen() {
        AddressSource.getInstance().logEvent("on_payment_options_confirm_open", new Bundle());
    }

    private void sendDistributionOpenEvent() {
        AddressSource.getInstance().logEvent("on_payment_distribution_open", new Bundle());
    }

    /**
     * Only the keyboard is hidden; the view stays in place.
     */
    private void hidePaymentOptions() {
        if (paymentOptionsView != null) paymentOptionsView.hideKeyboard();
    }

    /**
     * Each call replaces both fields, so removeHideCallbacks cancels only the latest one.
     */
    private void scheduleHideRunnable() {
        hideRunnable = this::enableFinishFlow;

        hideHandler = new Handler();
        hideHandler.postDelayed(hideRunnable, 750);
    }

    private void enableFinishFlow() {
        canStartPayment = true;
    }

    /**
     * Creates the view only once and sets this activity as its listener.
     */
    private void initPaymentOptionsView() {
        if (paymentOptionsView == null) {
            paymentOptionsView = new FinishOrderPaymentOptionsView(this);
            paymentOptionsView.setListener(this);
        }
    }

    /**
     * The overlay starts hidden. A tap on the background closes it, and the container is made
     * interceptable.
     */
    private void initInvoiceView() {
        invoiceAmountView = new InvoiceView(this);
        invoiceAmountView.setDisplayMode(InvoiceView.DisplayMode.PAYMENT_SCREEN);
        invoiceAmountBackground.setVisibility(View.GONE);
        invoiceAmountContainer.setVisibility(View.GONE);
        invoiceAmountBackground.setOnClickListener(this::onInvoiceBackgroundClick);
        invoiceAmountContainer.setInterceptable(true);
    }

    private void onInvoiceBackgroundClick(View view) {
        hideInvoice();
    }

    /**
     * Shows the completion view, clears the order's payment data and logs the finish events.
     */
    private void showCompletionView(@Nullable PaymentOptions orderPayByOptions) {

        // An active order goes home and calls finish, but the view below is still built and the
        // teardown still runs.
        if (!isOrderNotActive()) {
            if (UserSession.getInstance().isRestoreRequired()) {
                UserSession.getInstance().setRestoreRequired(false);
                UserSession.getInstance().save();
            }

            MainActivity.start(this);
            resetOrderFlow();

            finish();
        }

        // A new view is created each time, replacing the previous reference, with the given
        // options, or null when the view should load its own.
        completionView = new FinishOrderCompletionView(this);
        completionView.setLastLoadedPaymentOptions(orderPayByOptions);
        completionView.setListener(this);
        completionView.updateView();

        setViewById(R.id.finish_order_content_container, completionView);

        dismissProgressDialog();

        // The sharing and rating check waits 500 ms so the completion view is up first.
        new Handler().postDelayed(this::loadPaymentMethods, 500);

        // Teardown order: payment data, processed mark, caches, events, distribution stop,
        // observation stop, bonus reset.
        clearPaymentOptionsId();
        clearOrderPaymentMethod();
        saveOrderPaymentState();
        clearOrderCaches();
        sendOrderFinishEvent();
        sendBonusConfirmed();
        cancelDistributionRequest();
        sendPayByQrEvent();

        cancelOrderRequest();

        if (PaymentManager.getInstance().isBonusDistributed()) {
            PaymentManager.getInstance().resetBonusDistribution();
        }

        AddressSource.getInstance().onOrderCompleted();

        // Starts listening for the finish-ready signal that leads to onFinished.
        subscribeToPaymentOptions();
    }

    /**
     * Logs the QR event only when QR was chosen.
     */
    private void sendPayByQrEvent() {
        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

        if (options.isQrSelected()) AddressSource.getInstance().logEvent("on_pay_by_qr", new Bundle());
    }

    private void sendBonusConfirmed() {
        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options != null && options.getBonusAmount() > 0.0) {
            AddressSource.getInstance().logEvent("on_bonus_confirmed", new Bundle());
        }
    }

    /**
     * Logs the finish event with the total cost, a referral code and the first-launch flag, then
     * flushes.
     */
    private void sendOrderFinishEvent() {
        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options != null) {
            Bundle params = new Bundle();
            params.putDouble("cost", options.getTotalCost());

            // A valid referral record wins, then a stored code; either is cleared after reporting
            // so it is sent once. With neither, the text "null" is sent.
            final ReferralInfo referralCode = AppConfig.getInstance().getReferralInfo();
            if (referralCode != null && referralCode.isValid()) {
                params.putString("referral_code", referralCode.getCode());
                AppConfig.getInstance().clearReferralInfo();
            } else if (!TextUtils.isEmpty(AppConfig.getInstance().getReferralCode())) {
                params.putString("referral_code", AppConfig.getInstance().getReferralCode());
                AppConfig.getInstance().clearReferralInfo();
            } else {
                params.putString("referral_code", "null");
            }

            params.putString("first_launch", AppConfig.getInstance().isFirstLaunch() ? "true" : "false");

            AddressSource.getInstance().logEvent("on_order_finish", params);
            AddressSource.getInstance().flush();
        }
    }

    /**
     * Logs the tip event when the order's requirement matching the crew type's tips requirement
     * has an amount above 0, or the order's tips total is above 0.
     */
    private void sendTipsAppliedEvent() {
        final Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            final CrewType crewType = getCrewType();
            if (crewType != null) {
                final Requirement requirement = RequirementsProvider.getInstance().getTipsRequirement(crewType);
                if (requirement != null) {
                    final List<Requirement> items = order.getRequirements();
                    boolean tipsApplied = false;

                    if (items != null && !items.isEmpty()) {
                        for (Requirement item : items) {
                            // Only the first item with a matching id is checked.
                            if (item != null && item.getRequirementId() == requirement.getRequirementId()) {
                                tipsApplied = item.getAmount() != null && item.getAmount() > 0.0;
                                break;
                            }
                        }
                    }

                    // The logged sum is the completion view's award amount, or 0 without a view.
                    if (tipsApplied || OrderManager.getInstance().getTipsTotal() > 0.0) {
                        final double amount = completionView != null ? completionView.getAwardAmount() : 0.0;
                        Bundle params = new Bundle();
                        params.putDouble("sum", amount);
                        AddressSource.getInstance().logEvent("on_tips_applied", params);
                    }
                }
            }
        }
    }

    /**
     * Subscribes only once, the first time the completion view appears.
     */
    private void subscribeToPaymentOptions() {
        if (paymentOptionsSubscription == null) {
            // A payment date is filled in before listening, if the order has none.
            ensureOrderDate();

            paymentOptionsSubscription = OrderManager.getInstance().observeFinishReady()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(this::onFinishOrderReady, AppLogger.getInstance()::logException);
        }
    }

    /**
     * An empty date is set to the current time, formatted in the order's time zone or the local
     * one.
     */
    private void ensureOrderDate() {
        final Order order = OrderManager.getInstance().getOrder();

        if (order != null) {
            final String date = order.getPaymentDate();

            if (date == null || date.isEmpty()) {
                TimeZoneInfo info = OrderManager.getInstance().getTimezoneSource();

                if (info == null) {
                    info = TimeZoneInfo.LOCAL;
                }
                final String paymentDate = DateFormatter.format(new Date(), info);
                OrderManager.getInstance().setPaymentDate(paymentDate);
            }
        }
    }

    private void updateViewsVisibility() {
        // Only views passing androidx.core.view.ViewCompat.isAttachedToWindow are refreshed.
        if (paymentOptionsView != null && androidx.core.view.ViewCompat.isAttachedToWindow(paymentOptionsView)) {
            paymentOptionsView.refresh();
        }

        if (paymentOptionsView != null && androidx.core.view.ViewCompat.isAttachedToWindow(paymentOptionsView)) {
            paymentOptionsView.hideKeyboard();
        }

        if (completionView != null && androidx.core.view.ViewCompat.isAttachedToWindow(completionView)) {
            completionView.refreshAwardView();
        }
    }

    /**
     * Only a positive amount is saved for the order.
     */
    private void saveAwardAmount() {
        final Order order = OrderManager.getInstance().getOrder();
        double amount = completionView != null ? completionView.getAwardAmount() : 0.0;

        if (order != null && amount > 0) {
            OrderManager.getInstance().saveAwardAmount(order.getId(), amount);
        }
    }

    /**
     * Logged on every resume.
     */
    private void sendScreenOpenEvent() {
        AddressSource.getInstance().logScreen(this, ScreenNames.FINISH_ORDER, getClass(), new Bundle());
    }

    /**
     * A null list does nothing. Sharing comes before rating, and after sharing
     * checkRatingAfterPayment may show the rating.
     */
    private void onFeedbackRequired(List responses) throws Exception {
        if (responses != null) {
            final RatingManager manager = RatingManager.getInstance();

            if (manager.isSharingEnabled() && manager.shouldShowSharing()) {
                showSharingScreen();
            } else if (manager.isRateEnabled() && manager.shouldShowRate()) {
                showRateAppDialog();
            }
        }
    }

    /**
     * Result of polling a tip transaction.
     */
    private void onTipsTransactionResult(TipsTransaction transaction) {
        if (transaction != null) {
            BaseTransaction.Status status = transaction.getStatus();

            // Success and failure both close any activity with request code 351 and stop polling.
            if (status == BaseTransaction.Status.SUCCESS) {
                finishActivity(351);
                if (transactionSubscription != null) {
                    transactionSubscription.dispose();
                    transactionSubscription = null;
                }
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setProgressVisible(false);
                    // Чаевые взяты успешно
                    completionView.showAwardComplete();
                    completionView.setAwardLinkClickable(false);
                }
                saveAwardAmount();
            } else if (status == BaseTransaction.Status.FAILED
                    || status == BaseTransaction.Status.CANCELLED) {
                finishActivity(351);
                if (transactionSubscription != null) {
                    transactionSubscription.dispose();
                    transactionSubscription = null;
                }
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setProgressVisible(false);
                    // Чаевые не взяты
                    completionView.showFinishScreen();
                    completionView.setAwardLinkClickable(true);
                }
                // A failure also offers a retry.
                showRetryPaymentDialog();
            } else {
                // A confirmation request opens the tips auth screen once, if both the confirmation
                // and its path are present. Other statuses do nothing and polling does not
                // continue.
                if (status == BaseTransaction.Status.WAITING_CONFIRM) {
                    if (!TextUtils.isEmpty(transaction.getConfirmation())
                            && !TextUtils.isEmpty(transaction.getConfirmationPath())) {
                        if (!paymentAuthStarted) {
                            paymentAuthStarted = true;

                            PaymentManager.getInstance().setConfirmationPath(transaction.getConfirmationPath());
                            PaymentAuthActivity.launchTipsAuth(this);
                        }
                    }
                }
            }
        }
    }

    /**
     * Result of a Google Pay or card tip transaction.
     */
    private void onCashlessTransactionResult(CashlessTransaction transaction) {
        if (transaction != null) {
            BaseTransaction.Status status = transaction.getStatus();

            if (status == BaseTransaction.Status.SUCCESS) {
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setProgressVisible(false);
                    completionView.showAwardComplete();
                    completionView.setAwardLinkClickable(false);
                }
                saveAwardAmount();
            } else if (status == BaseTransaction.Status.FAILED
                    || status == BaseTransaction.Status.CANCELLED) {
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setProgressVisible(false);
                    completionView.setAwardLinkClickable(true);
                }
                showRetryPaymentDialog();
            } else if (status == BaseTransaction.Status.WAITING_CONFIRM) {
                if (!TextUtils.isEmpty(transaction.getConfirmation())
                        && !TextUtils.isEmpty(transaction.getConfirmationPath())) {
                    PaymentManager.getInstance().setConfirmationPath(transaction.getConfirmationPath());
                    // Unlike the tips handlers, this launch is not guarded by paymentAuthStarted.
                    PaymentAuthActivity.launchCardAuth(this);
                }
            } else {
                // Any other status starts polling the transaction by id, and those results go to
                // onTipsTransactionResult.
                trackPaymentTransaction(transaction.getId());
            }
        }
    }

    /**
     * An empty id starts nothing.
     */
    private void trackPaymentTransaction(String transactionId) {
        if (!TextUtils.isEmpty(transactionId)) {
            transactionSubscription = PaymentManager.getInstance().fetchTipsTransactionSingle(transactionId)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(this::onTipsTransactionResult, this::onTransactionError);
            compositeSubscriptions.add(transactionSubscription);
        }
    }

    /**
     * Stores the payment id for confirmPaymentById and confirmPaymentWithCode.
     */
    private void onPaymentConfirmation(PaymentResult result) {
        paymentId = result.getPaymentId();
        final String type = result.getConfirmationType();

        // "amount" asks for the held sum in ConfirmDialog, which returns it through onConfirm.
        // "web_form" opens the auth screen with the given path. Any other type does nothing.
        if ("amount".equals(type)) {
            ConfirmDialog dialog = new ConfirmDialog();
            dialog.setListener(this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
        } else if ("web_form".equals(type)) {
            PaymentManager.getInstance().setConfirmationPath(result.getConfirmationPath());
            PaymentAuthActivity.launchCardAuth(FinishOrderActivity.this);
        }
    }

    /**
     * Locks the award list and shows progress while cards reload.
     */
    private void reloadCompletionView() {
        if (completionView != null) {
            completionView.setProgressVisible(true);
            completionView.setListElementsClickable(false);
        }
        PaymentManager.getInstance().reloadCards();
        // Subscribed here at once: the load already runs and its subject tells its one result only to those already listening.
        cancelSubscription = PaymentManager.getInstance().checkCardsUpdated()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(updated -> onReloadResult((boolean) updated), this::onReloadError);
    }

    /**
     * Only true ends the progress and enables the award elements; false leaves the progress up.
     */
    private void onReloadResult(boolean updated) {
        if (completionView != null && updated) {
            completionView.setProgressVisible(false);
            completionView.enableAwardListElements();
        }
    }

    /**
     * Disposes the card-update subscription, unlocks the list, hides progress and reports the
     * error.
     */
    private void onReloadError(Throwable error) {
        if (cancelSubscription != null) {
            cancelSubscription.dispose();
            cancelSubscription = null;
        }
        if (completionView != null) {
            completionView.setListElementsClickable(true);
            completionView.setProgressVisible(false);
            completionView.setProgressVisible(false);
        }
        AppLogger.getInstance().logException(error);
        showSnackbarById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
    }

    /**
     * "Repeat" opens the award screen again; the other button goes back to the finish screen.
     */
    private void showRetryPaymentDialog() {
        new AlertDialogs.AlertDialogBuilder(FinishOrderActivity.this)
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.tips_error_dialog_message)
                .setNeutralButton(R.string.chat_msg_send_error_repeat, () -> showAwardDisplay())
                .setPositiveButton(R.string.user_photo_select_dialog_negative, () -> resetCompletionView())
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
    }

    /**
     * Switches to award mode and replays the tips tap.
     */
    private void showAwardDisplay() {
        if (completionView != null) {
            completionView.setDisplayMode(FinishOrderCompletionView.DisplayMode.AWARD);
            completionView.onTipsClicked(completionView);
        }
    }

    private void resetCompletionView() {
        if (completionView != null) {
            completionView.showFinishScreen();
        }
    }

    /**
     * Any tip transaction error enables the controls again and offers a retry.
     */
    private void onTransactionError(Throwable throwable) {
        AppLogger.getInstance().logException(throwable);
        if (completionView != null) {
            completionView.setActionButtonEnabled(true);
            completionView.setActionButtonInProgress(false);
            completionView.setProgressVisible(false);
            completionView.setAwardLinkClickable(true);
        }
        showRetryPaymentDialog();
    }

    /**
     * The progress dialog is never shown over a visible completion view.
     */
    private void showProgressDialog() {
        final boolean rateOpen = completionView != null
                && completionView.isAttachedToWindow()
                && completionView.isShown();

        if (rateOpen) return;

        if (progressDialog != null && !progressDialog.isShowing()) {
            // It is shown only when the order is missing or inactive.
            if (isOrderNotActive()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Each rating choice logs its rating action and a dialog event.
     */
    private void onRateNotNow() {
        sendNotNowEvent();
        sendRatingDialogEvent("not_now");
    }

    private void onRateNever() {
        sendDoNotAskEvent();
        sendRatingDialogEvent("not_rate");
    }

    private void onRateNow() {
        sendRateNowEvent();
        sendRatingDialogEvent("rate_app");
    }

    /**
     * An empty choice logs nothing.
     */
    private void sendRatingDialogEvent(String choice) {
        if (choice != null && !choice.isEmpty()) {
            Bundle params = new Bundle();
            params.putString("action", choice);
            AddressSource.getInstance().logEvent("on_rating_dialog_show", params);
        }
    }

    /**
     * Handles tips paid against a payment id. Unlike onTipsTransactionResult, a failure returns
     * without the retry dialog.
     */
    private void onTipsPaymentResult(TipsTransaction transaction) {
        if (transaction != null) {
            BaseTransaction.Status status = transaction.getStatus();

            if (status == BaseTransaction.Status.SUCCESS) {
                finishActivity(351);
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setProgressVisible(false);
                    // Чаевые взяты успешно
                    completionView.showAwardComplete();
                    completionView.setAwardLinkClickable(false);
                }
            } else if (status == BaseTransaction.Status.FAILED
                    || status == BaseTransaction.Status.CANCELLED) {
                finishActivity(351);
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setProgressVisible(false);
                    // Чаевые не взяты
                    completionView.showFinishScreen();
                    completionView.setAwardLinkClickable(true);
                }
                // A failed tip does not save the award amount.
                return;
            } else {
                if (status == BaseTransaction.Status.WAITING_CONFIRM) {
                    if (!TextUtils.isEmpty(transaction.getConfirmation())
                            && !TextUtils.isEmpty(transaction.getConfirmationPath())) {
                        if (!paymentAuthStarted) {
                            paymentAuthStarted = true;
                            PaymentManager.getInstance().setConfirmationPath(transaction.getConfirmationPath());
                            PaymentAuthActivity.launchTipsAuth(this);
                        }
                    }
                } else {
                    // Other statuses start polling and return before saving.
                    trackPaymentTransaction(transaction.getId());
                    return;
                }
            }

            // Reached on success and on a confirmation request, so the award amount is saved
            // before the auth result is known.
            saveAwardAmount();
        }
    }

    /**
     * Decides, after the first screen choice, whether to start payment now, show progress or wait.
     */
    private void updateNextAction() {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final PaymentOptions options = paymentManager.getPaymentOptions();

        // A distributed bonus with nothing else pending and no Google Pay leaves things to the
        // user.
        final boolean cardsAndIntOnly = (paymentManager.isBonusDistributed()
                && !options.isPayByGooglePay()
                && !paymentManager.isPaymentSelectionRequired()
                && !paymentManager.isPaymentPending()
                && !paymentManager.isPaymentRetryRequired());

        if (cardsAndIntOnly) return;

        if (PaymentManager.getInstance().isPaymentBlocked()) {
            return;
        }

        // A non-zero account amount starts the payment request at once. That is skipped when the
        // order is already marked processed (isOrderIdPending), so it is not charged through
        // the account twice.
        if (options.getAccountAmount() != 0.0 && !isOrderIdPending()) {
            startPaymentRequest();
            return;
        }

        // A payment still processing shows progress, except for split payments.
        if (paymentManager.isPaymentProcessing() && !options.isSplitPayment()) {
            showProgressDialog();
        }

        // Prepaid orders stop here.
        if (paymentManager.isPrepaidOrder()) {
            return;
        }

        // Google Pay stops here when the other pay flag is available, card payment is off, or the
        // payment is split.
        if (options.isPayByGooglePay() && paymentManager.isSberpayAvailable()
                || options.isPayByGooglePay() && !OrderManager.getInstance().isCardPaymentEnabled()
                || options.isPayByGooglePay() && options.isSplitPayment()) {
            return;
        }

        // Enters when no card or Google Pay charge is awaited, the bonus fully covers the order,
        // or the order was aborted. A charge that is still awaited only shows progress.
        if ((!paymentManager.isAwaitingCardPayment() && !paymentManager.isAwaitingGpayPayment())
                || paymentManager.isFullyCoveredByBonus()
                || OrderManager.getInstance().isOrderAborted()) {
            // Not covered by account or bonus: a pending payment shows progress. Otherwise it
            // continues only for a split, non-test, non-Google Pay, non-card, non-QR payment in
            // the payment-pending state. A covered order continues unless it is already paid or
            // online payment is off.
            if (!paymentManager.isCoveredByAccount() && !paymentManager.isFullyCoveredByBonus()) {
                if (paymentManager.isPaymentPending()) {
                    showProgressDialog();
                    return;
                }

                if (!options.isSplitPayment()
                        || paymentManager.isTestPaymentMode()
                        || options.isPayByGooglePay()
                        || !OrderManager.getInstance().isStatePaymentPending()
                        || options.isCardPayment()
                        || options.isQrSelected()) {
                    return;
                }
            } else if (isPaymentCompleted() || !options.isOnlinePaymentEnabled()) {
                return;
            }

            // Reached only by the cases that continue above: the order is finished now.
            showProgressDialog();
            startPaymentRequest();
            return;
        }

        showProgressDialog();
    }

    /**
     * Skips the animator and marks the invoice shown right away.
     */
    private void showInvoiceView() {
        buildInvoiceAnimation(true).onAnimationEnd();
    }

    /**
     * Skips the animator and hides and empties the invoice right away.
     */
    private void hideInvoiceDelayed() {
        buildInvoiceAnimation(false).onAnimationEnd();
    }

    /**
     * The start and end positions swap with direction. With a screen height of 1920 and a margin
     * of 300, showing moves 1920 to 300 and hiding moves 300 to 1920.
     */
    private DragAnimator.Params buildInvoiceParams(@Nullable MotionEvent e, boolean showing) {
        int requestMargin = (int) getResources().getDimension(R.dimen.invoice_request_top_margin);

        return new DragAnimator.Params(
                invoiceAmountBackground,
                invoiceAmountContainer,
                invoiceAmountView,
                draggableContainer,
                showing ? ScreenUtils.getScreenHeight() : requestMargin,
                showing ? requestMargin : ScreenUtils.getScreenHeight(),
                e,
                buildInvoiceAnimation(showing));
    }

    /**
     * The listener applies the final visible or hidden state when an animation ends.
     */
    private PropertyAnimation.AnimationEndListener buildInvoiceAnimation(boolean show) {
        return () -> setInvoiceVisible(show);
    }

    /**
     * Called at the end of every invoice animation. It sets the final alpha and visibility and
     * releases invoiceAnimating.
     */
    private void setInvoiceVisible(boolean visible) {
        if (visible) {
            invoiceAmountBackground.setAlpha(1.0f);
            invoiceAmountContainer.setAlpha(1.0f);
            invoiceAmountView.setAlpha(1.0f);
            draggableContainer.setAlpha(1.0f);

            invoiceVisible = true;
        } else {
            // Hiding removes the container's children, so showInvoice adds the invoice view again
            // the next time.
            invoiceAmountView.hideKeyboard();
            clearGroup(invoiceAmountContainer);
            invoiceAmountBackground.setVisibility(View.GONE);
            invoiceAmountContainer.setVisibility(View.GONE);
            draggableContainer.setVisibility(View.GONE);
            invoiceAmountBackground.setAlpha(0.0f);
            invoiceAmountContainer.setAlpha(0.0f);
            invoiceAmountView.setAlpha(0.0f);

            invoiceVisible = false;
        }

        // Interception is turned back on after every animation.
        invoiceAnimating = false;
        invoiceAmountContainer.setInterceptable(true);
    }

    /**
     * Always consumes the event. A tap goes to the invoice, while a drag goes to the draggable
     * container.
     */
    private boolean onInvoiceTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        // The copy of ACTION_DOWN is made with MotionEvent.obtain because the system may reuse the
        // original event.
        if (action == MotionEvent.ACTION_DOWN) {
            lastTouchEvent = MotionEvent.obtain(event);
            dispatchToInvoice(event);
        } else if (action == MotionEvent.ACTION_MOVE) {
            // The held DOWN is replayed once so the draggable container sees a complete gesture.
            if (lastTouchEvent != null) {
                dispatchToDraggable(lastTouchEvent);
                lastTouchEvent = null;
            }

            dispatchToDraggable(event);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Both targets get the end of the gesture so neither is left mid-touch.
            dispatchToInvoice(event);
            dispatchToDraggable(event);
            lastTouchEvent = null;
        }

        return true;
    }

    /**
     * Touches on the background drive the drag.
     */
    private boolean onBackgroundTouch(View view, MotionEvent motionEvent) {
        dispatchToDraggable(motionEvent);
        return true;
    }

    /**
     * Every drag touch uses the hiding direction, so dragging can only close the invoice.
     */
    private boolean onDraggableTouch(View view, MotionEvent motionEvent) {
        invoiceTransition.handleTouch(buildInvoiceParams(motionEvent, false), this);
        return true;
    }

    /**
     * Only the container's first child, the invoice view, receives the event.
     */
    private void dispatchToInvoice(MotionEvent event) {
        if (event != null && invoiceAmountContainer.getChildCount() > 0) {
            final View child = invoiceAmountContainer.getChildAt(0);

            if (child != null) {
                child.dispatchTouchEvent(event);
            }
        }
    }

    /**
     * The three listeners work together to split gestures between the invoice and the drag.
     */
    private void setTouchListeners() {
        invoiceAmountContainer.setOnTouchListener((view, motionEvent) -> onInvoiceTouch(view, motionEvent));
        invoiceAmountBackground.setOnTouchListener((view, motionEvent) -> onBackgroundTouch(view, motionEvent));
        draggableContainer.setOnTouchListener((view, motionEvent) -> onDraggableTouch(view, motionEvent));
    }

    /**
     * Null events are skipped.
     */
    private void dispatchToDraggable(MotionEvent e) {
        if (e != null) {
            draggableContainer.dispatchTouchEvent(e);
        }
    }

    /**
     * Only bonus distribution is closed by the top bar's back button.
     */
    private void onTopBarBackClicked(View v) {
        closeOptionsIfShown();
    }

    /**
     * Hides the top bar again after closing distribution.
     */
    private void closeOptionsIfShown() {
        if (paymentOptionsView.isBonusDistributionShown()) {
            paymentOptionsView.hideBonusDistribution();
            topBarView.setVisibility(View.GONE);
        }
    }

    /**
     * Records that sharing was shown; the rating check runs when the sharing screen closes.
     */
    private void showSharingScreen() {
        sharingShown = true;
        RatingManager.getInstance().onSharingShown();
        AddressSource.getInstance().onSharingShown();
        SharingActivity.launch(this, SharingActivity.StartMode.ORDER_FINISH, this::checkRatingAfterPayment);
    }

    /**
     * Shown at most once per activity instance.
     */
    private void showRateAppDialog() {
        if (!ratingShown) {
            ratingShown = true;

            // An IllegalStateException while showing is logged, and the dialog is skipped.
            try {
                new AlertDialogs.AlertDialogBuilder(FinishOrderActivity.this)
                        .setTitle(R.string.rate_app_dialog_title)
                        .setMessage(getString(R.string.rate_app_dialog_msg, getString(R.string.app_name)))
                        .setNeutralButton(R.string.rate_app_dialog_neutral_btn, this::onRateNotNow)
                        .setNegativeButton(R.string.rate_app_dialog_negative_btn, this::onRateNever)
                        .setPositiveButton(R.string.rate_app_dialog_positive_btn, this::onRateNow)
                        .setCancelable(false)
                        .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
            } catch (IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }
    }

    /**
     * Acts only while payment is pending and the driver did not refuse.
     */
    @Override
    protected void refreshPaymentOptions() {
        // Creates and shows the options view if it is missing, then refreshes it.
        if (OrderManager.getInstance().isStatePaymentPending() && !OrderManager.getInstance().isDriverRefusedState()) {
            if (paymentOptionsView == null) {
                initPaymentOptionsView();
                showPaymentOptions();
            }
            paymentOptionsView.refresh();
        }
    }

    /**
     * Looks up the crew type by the order's crew group id; null without an order.
     */
    @Nullable
    private CrewType getCrewType() {
        Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            int engagedCrewTypeId = order.getCrewGroupId();
            UserSession sessionInfo = UserSession.getInstance();
            return sessionInfo.getCrewType(engagedCrewTypeId);
        } else {
            return null;
        }
    }

    /**
     * Lets requestPaymentForAmounts take a no-argument method reference for its success step.
     */
    private interface ActionCallback {
        void invoke();
    }
}
