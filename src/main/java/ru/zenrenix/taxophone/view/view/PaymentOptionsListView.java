/*
 * Builds and keeps up to date the scrollable list of payment choices: referral and bonus links,
 * entity and individual cashless accounts, family account, cash, add-Sber, QR, Google Pay, saved
 * cards and an add-card row. rebuildOptions empties optionsLayout and appends each row in a fixed
 * order. The update and bind methods then style rows as selected or not by asking
 * isPaymentTypeSelected, which reads the order's own PriceInfo in ORDER_EDIT and the shared
 * PaymentManager options otherwise. Taps go through selectPaymentType, which writes the choice,
 * restyles through refreshPaymentOptions and informs the Listener. Card loading, adding and
 * deleting run as RxJava streams on the io scheduler with results handled on the main thread, and
 * most of their subscriptions live in one CompositeDisposable that is cleared on detach.
 */
package ru.zenrenix.taxophone.view.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import dialogs.AlertDialogs;

import analytics.AddressSource;

import clients.ClientInfoProvider;

import config.AppConfig;

import dialogs.CardAgreementDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import logging.AppLogger;

import ordermodels.Order;

import ordering.OrderManager;

import app.payment.PaymentManager;

import promo.PromoCodeProvider;

import io.reactivex.Observable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardBinding;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PriceInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderActivity;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuOptionsView;

import io.reactivex.disposables.Disposable;

import viewstate.ViewState;

/**
 * Only the (Context, AttributeSet) constructor exists, so the view is created from XML;
 * rebuildOptions and getSelectedClientInfo override BaseListView, and viewState should be set
 * before the first rebuild because it decides which rows appear.
 */
public class PaymentOptionsListView extends BaseListView {

    /**
     * Holds the subscriptions made while attached; onDetachedFromWindow calls clear(), which
     * disposes them but, unlike dispose(), leaves the container usable for the next attach.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * The delayed card load started by startBalanceTimer, kept apart so dismissing the progress
     * dialog can cancel just this stream through dismissTimeoutSubscription.
     */
    private Disposable cardsLoadingDisposable;
    /**
     * Latest subscription to the card-load subject; a new subscription first removes this one from
     * disposables, and CompositeDisposable.remove also disposes it, so only one stays active.
     */
    private Disposable addingCardDisposable;
    /**
     * Latest subscription to the card-bind subject, replaced the same way as addingCardDisposable
     * so repeated deletes do not stack handlers.
     */
    private Disposable deletingCardDisposable;
    /**
     * Stored once so the same reference can be added to and removed from view tree observers; a
     * new method reference on each call would not match on removal.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = this::onScrollChanged;

    private TextView titleView;
    private NestedScrollView scroller;
    private LinearLayout optionsLayout;

    /**
     * Decides which rows appear, which options object is read and written, and whether selections
     * are committed and reported; it starts as MAIN_SCREEN.
     */
    private ViewState viewState = ViewState.MAIN_SCREEN;

    /**
     * Row fields are reassigned on each rebuild; entityView and individualView are created every
     * time, while the others are set to null or left holding an earlier row when their add method
     * returns early.
     */
    private LinkToOtherOptionView promoView;
    private LinkToOtherOptionView bonusView;
    private CashLessView entityView;
    private PaymentCardView addFamilyView;
    private PaymentCardView cashView;

    private PaymentCardView addSberPayView;  // add SberPay
    private PaymentCardView qrView;  // QR

    /**
     * Placeholder row with a progress indicator that stands in for the card rows while cards are
     * loading, being added or being deleted.
     */
    private PaymentCardView updatingCardsView; //refresh card count view
    private PaymentCardView addCardView; //add new card view
    private PaymentCardView googlePayView; //google pay
    private CashLessView individualView;

    /**
     * One row per entry of cards, in the same order, because bindCardViews pairs cards.get(i) with
     * cardViews.get(i).
     */
    private final List<PaymentCardView> cardViews = new ArrayList<>();

    private ProgressDialog progressDialog;

    //cards
    private List<PaymentCard> cards = new ArrayList<>();
    /**
     * Set by onRemoveCardClick before the confirmation dialog opens and read by
     * onDeleteCardConfirmed when the user agrees.
     */
    private PaymentCard cardToDelete;
    /**
     * Selection id captured once in initViews; isPaymentOptionsChanged compares the current
     * PaymentManager selection against it.
     */
    private String initialSelectionId;
    /**
     * Re-entrancy guard: a rebuildCardViews call made while one is running returns at once instead
     * of clearing rows mid-build.
     */
    private boolean isRebuildingCards;
    /**
     * Reset to false on attach; while false, updateProgressVisibility shows spinners on visible
     * cashless rows, and updateProgressState sets it to true.
     */
    private boolean isUserDataLoaded;

    /**
     * Subscription to the cards subject made on attach outside the composite, so
     * unsubscribeBalance disposes it on its own.
     */
    private Disposable cardsUpdatesDisposable;

    /**
     * Gates scroll callbacks to the listener; detach sets it false and only setActive turns it on
     * again.
     */
    private boolean isActive;
    /**
     * Order-specific options; when non-null and viewState is ORDER_EDIT, isOrderEdit is true and
     * selections go here instead of into PaymentManager.
     */
    private PriceInfo orderPaymentOptions;


    /**
     * May be null; every call site checks before calling it.
     */
    private Listener listener;

    public PaymentOptionsListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Inflates the layout and looks up titleView, optionsLayout and scroller, which
        // rebuildOptions and the scroll listener need before any other call.
        initViews();
    }

    @Override
    public void rebuildOptions() {
        updateTitle();

        optionsLayout.removeAllViews();

        addReferralView();

        addBonusView();

        addEntityView();

        addIndividualView();

        addFamilyAccountView();

        addCashView();

        addSberPayView();

        addQrView();

        addGooglePayView();

        // addCardView is not in the freshly emptied layout yet, so indexOfChild returns -1 and
        // addView with index -1 appends; card rows thus land after the Google Pay row and before
        // the add-card row added next.
        updateCardsState();

        addAddCardView();

        // Runs after every row exists so each can be styled as selected or unselected from the
        // current options.
        updatePaymentViews();

        updateProgressVisibility();

        // Reads getParent().getParent(), so this view must already sit inside a parent that itself
        // has a parent when rebuildOptions runs.
        notifyParentContainer();

        notifyLayoutChanged(this);
    }

    /**
     * Called when fresh client data arrives: restores the bonus value and ends the spinners on
     * visible cashless rows, filling in their amounts.
     */
    public void refreshViews() {
        refreshBonusState();

        updateProgressState();
    }

    /**
     * True when the client chosen by getSelectedClientInfo is corporate; null client gives false.
     */
    public boolean isEntitySelectedView() {
        ClientInfo clientInfo = getSelectedClientInfo();

        return clientInfo != null && clientInfo.isCorporate();
    }

    /**
     * True when the selected client has the individual account enabled; null client gives false.
     */
    public boolean isIndividualSelected() {
        ClientInfo clientInfo = getSelectedClientInfo();

        return clientInfo != null && clientInfo.isIndividualEnabled();
    }

    /**
     * A null current selection counts as unchanged; for example initial "a" and current "b" give
     * true, while initial "a" and current null give false.
     */
    public boolean isPaymentOptionsChanged() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        String selectionId = paymentOptions.getSelectionId();

        // Only a non-null current id is compared, so equals is never called on null here.
        if (selectionId != null) {
            return !selectionId.equals(initialSelectionId);
        } else {
            return false;
        }
    }

    /**
     * Returns what setPaymentOptions stored, which is null until a caller sets it.
     */
    public PriceInfo getPaymentOptions() {
        return orderPaymentOptions;
    }

    @Override
    protected ClientInfo getSelectedClientInfo() {
        // On the finish and order-edit screens the payer is the order's client, looked up by id in
        // the provider's list; no order, an id of 0 or less, or no match fall through to the
        // current client.
        if (viewState == ViewState.FINISH_ORDER_SCREEN
                || viewState == ViewState.ORDER_EDIT) {
            Order order = OrderManager.getInstance().getOrder();
            if (order != null) {
                int clientId = order.getClientId();

                if (clientId > 0) {
                    List<ClientInfo> clientInfoList = ClientInfoProvider.getInstance().getClients();

                    if (clientInfoList != null && !clientInfoList.isEmpty()) {
                        for (ClientInfo clientInfo : clientInfoList) {
                            if (clientInfo != null && clientInfo.getId() == clientId) {
                                return clientInfo;
                            }
                        }
                    }
                }
            }
        }

        return ClientInfoProvider.getInstance().getCurrentClient();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Spinners should show until refreshViews reports loaded data, so the flag is reset on
        // every attach.
        isUserDataLoaded = false;
        subscribeToBalance();
        startBalanceTimer();

        // The three loads are independent; each guards itself on viewState and account flags, so
        // some do nothing on screens other than the main one.
        loadBalanceOnAttach();
    }


    @Override
    protected void onDetachedFromWindow() {
        // clear() rather than dispose(), so the same composite accepts subscriptions again on the
        // next attach.
        disposables.clear();

        dismissProgressDialog();

        // Re-reads the selected client's cards so the tracked count matches what was last
        // available.
        cards = getCards();
        AddressSource.getInstance().trackCardsCount(cards.size());
        // cardsUpdatesDisposable is kept outside the composite, so it has to be disposed
        // separately.
        unsubscribeBalance();
        setActive(false);

        // The scroller is already detached here, so setupScrollListener puts the listener on its
        // own observer, which is merged into the window again on the next attach.
        getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        setupScrollListener();

        // The framework call comes last, after this view's own subscriptions and listeners are
        // released.
        super.onDetachedFromWindow();
    }

    public void setActive(final boolean active) {
        // Only the scroll callback reads this; the list can be built while inactive, but scroll
        // buttons update only when active.
        isActive = active;
    }

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    public void setPaymentOptions(final PriceInfo paymentOptions) {
        // Only stores the value; rows change after the next rebuildOptions or
        // refreshPaymentOptions.
        orderPaymentOptions = paymentOptions;
    }

    public void setUserDataLoadComplete(boolean isLoadComplete) {
        // Lets a caller mark data as already loaded so the next rebuild skips the cashless
        // spinners.
        isUserDataLoaded = isLoadComplete;
    }

    public void setViewState(final ViewState viewState) {
        // Does not rebuild; callers must call rebuildOptions for the new state to show.
        this.viewState = viewState;
    }

    /**
     * Wires the agreement dialog back into this view: a rejection re-enables both add buttons
     * disabled by onAddCardClick or onAddSberClick, and an authorization request is forwarded to
     * the listener with its path.
     */
    private CardAgreementDialog.ConfirmDialogListener getCardAgreementDialogListener() {
        return new CardAgreementDialog.ConfirmDialogListener() {
            @Override
            public void onAgreementChanged(int agreement) {
                // The int from the dialog is passed unchanged to showToast.
                showToast(agreement);
            }

            @Override
            public void onAgreementRejected() {
                setAddCardEnabled(true);
                setSberPayEnabled(true);
            }

            @Override
            public void onAuthorizationRequested(String authorizationPath) {
                if (listener != null) {
                    listener.openAuthorization(authorizationPath);
                }
            }
        };
    }

    private void initViews() {
        inflate(getContext(), R.layout.layout_payment_options_list_view, this);

        titleView = findViewById(R.id.payments_view_title);
        optionsLayout = findViewById(R.id.payment_options_list_layout);
        scroller = findViewById(R.id.scroller);

        PaymentManager paymentManager = PaymentManager.getInstance();
        // Snapshot taken at construction, not on attach, so a detach and re-attach compare against
        // the first selection.
        initialSelectionId = paymentManager.getPaymentOptions().getSelectionId();

        AddressSource.getInstance().initTracking();

        // The dialog is created once here and reused by showProgressDialog and
        // dismissProgressDialog.
        createProgressDialog();

        // The listener is added to the scroller's own observer while the view is not yet attached.
        setupScrollListener();

        // Over-scroll mode is chosen by SDK level in setupOverScrollMode.
        setupOverScrollMode();
    }

    /**
     * Created at most once; the dialog is cancelable, and any dismissal, by code or by the user,
     * runs onProgressDismissed, which also cancels the delayed card load.
     */
    private void createProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());

            progressDialog.setMessage(getResources().getString(R.string.payment_option_cards_load_msg));
            progressDialog.setCancelable(true);
            progressDialog.setOnDismissListener(this::onProgressDismissed);
        }
    }

    /**
     * Checks isShowing so repeated calls, including the one from onProgressDismissed, do nothing
     * after the first.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Checks isShowing so a second call while visible does not show it again.
     */
    private void showProgressDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Restyles the cashless, cash, QR and Google Pay rows from current options; card rows are
     * styled separately by bindCardViews.
     */
    private void updatePaymentViews() {
        updateCashlessViews();

        updateCashView();

        updateQrView();

        updateGooglePayView();
    }


    /**
     * Entry point after the add-card flow returns: PaymentManager prepares, the placeholder
     * replaces card rows, the load subject is observed, and the list scrolls down after 500 ms.
     */
    public void startAddingCard() {
        PaymentManager.getInstance().prepareCardAdding();

        showUpdatingCards();
        getAddingCardUpdates();
        scrollToBottomDelayed();
    }

    /**
     * Deletes the card chosen in onRemoveCardClick; card rows stay replaced by the placeholder
     * until the bind subject reports success or failure.
     */
    public void onDeleteCardConfirmed() {
        PaymentManager.getInstance().deleteCard(cardToDelete);
        showUpdatingCards();
        getDeletingCardUpdates();
    }

    /**
     * Nulls the field after disposing, so a second call does nothing.
     */
    private void unsubscribeBalance() {
        if (cardsUpdatesDisposable != null) {
            cardsUpdatesDisposable.dispose();
            cardsUpdatesDisposable = null;
        }
    }

    /**
     * Card rows are handled only when card check is required and SberPay availability is off;
     * otherwise no card rows or placeholder are added.
     */
    private void updateCardsState() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (paymentManager.isCardCheckRequired() && !paymentManager.isSberpayAvailable()) {
            // An add in progress shows the placeholder and waits on the load subject, a bind in
            // progress waits on the bind subject, and only an idle state builds the card rows
            // directly.
            if (paymentManager.isLoadingCards()) {
                showUpdatingCards();
                getAddingCardUpdates();
            } else if (paymentManager.isCardBindInProgress()) {
                showUpdatingCards();
                getDeletingCardUpdates();
            } else {
                rebuildCardViews();
            }
        }
    }

    /**
     * A corporate client needs both entity verification and the cashless flag, any other client
     * only the cashless flag; a null client gives false.
     */
    public static boolean hasCashlessPayment(ClientInfo clientInfo) {
        boolean hasCashless = false;

        if (clientInfo != null) {
            if (clientInfo.isCorporate()) {
                hasCashless = clientInfo.isEntityVerified() && clientInfo.isCashless();
            } else {
                hasCashless = clientInfo.isCashless();
            }
        }

        return hasCashless;
    }

    /**
     * Uses the current client, not the order's client; no client or a blocked client gives false,
     * otherwise both PaymentManager Google Pay flags must be true.
     */
    private boolean isGooglePayAvailable() {
        ClientInfoProvider clientInfoProvider = ClientInfoProvider.getInstance();
        ClientInfo clientInfo = clientInfoProvider.getCurrentClient();

        if (clientInfo != null) {
            if (clientInfo.isBlocked()) {
                return false;
            }
        } else {
            return false;
        }

        return PaymentManager.getInstance().isGpayConfigured()
                && PaymentManager.getInstance().isGooglePayAllowed();
    }

    /**
     * No client gives true, so cash shows before client data arrives.
     */
    private boolean isCashAvailable() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getCurrentClient();

        if (clientInfo == null) {
            return true;
        }

        boolean isCardsEnabled = PaymentManager.getInstance().isCardCheckRequired();
        boolean isCashless = clientInfo.isCashless();
        boolean isCashAllowed = PaymentManager.getInstance().isCashAllowed();

        // with no other payment means cash is always offered
        if (!isCardsEnabled && !isCashless && !isCashAllowed) {
            return true;
        }

        return !clientInfo.isBlocked() && isCashAllowed;
    }

    private void addFamilyAccountView() {
        // The family row is offered only on the main screen, and only to eligible clients not
        // blocked by isAddFamilyBlocked.
        if (viewState == ViewState.MAIN_SCREEN) {
            if (!isFamilyAccountEligible() || isAddFamilyBlocked()) {
                return;
            }

            addFamilyView = new PaymentCardView(getContext());
            setFamilyEnabled(true);

            addFamilyView.setClickListener(this::onFamilyClick);
            addFamilyView.setRemoveCardImageVisibility(false);

            // The row is styled and bound before it is added, so it appears already enabled.
            addFamilyView.bind();

            optionsLayout.addView(addFamilyView);
        }
    }

    /**
     * Blocked with no client, or for a non-cashless client when card check is off or SberPay is
     * available; a cashless client is never blocked by this check.
     */
    protected boolean isAddFamilyBlocked() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getCurrentClient();
        PaymentManager paymentManager = PaymentManager.getInstance();

        return clientInfo == null
                || (!clientInfo.isCashless()
                && (!paymentManager.isCardCheckRequired() || paymentManager.isSberpayAvailable()));
    }

    /**
     * Enabled shows plain icons and accepts taps; disabled tints both icons and ignores taps; a
     * null row makes this a no-op.
     */
    private void setFamilyEnabled(boolean isEnabled) {
        if (addFamilyView != null) {
            addFamilyView.setTitle(R.string.add_family_acc_item_title);

            if (isEnabled) {
                addFamilyView.setCardIcon(BitmapUtils.getDrawable(R.drawable.ic_add_family_item), false, false);

                addFamilyView.setActiveTitle(true);
                addFamilyView.setCheckIcon(BitmapUtils.getCheckDrawable(R.drawable.ic_add_bank_card));
                addFamilyView.setClickable(true);
            } else {
                addFamilyView.setCardIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_add_family_item, R.color.icon_disabled_color), false, false);

                addFamilyView.setActiveTitle(false);
                addFamilyView.setCheckIcon(BitmapUtils.getTintedCheckDrawable(R.drawable.ic_add_bank_card, R.color.footer_button_view_disabled_color));
                addFamilyView.setClickable(false);
            }
        }
    }

    /**
     * A corporate or non-shared current client is rejected first; otherwise eligible when the
     * current client or the payer client is shared and not individual, so with no current client
     * only the payer decides.
     */
    private boolean isFamilyAccountEligible() {
        ClientInfo mainClientInfo = ClientInfoProvider.getInstance().getCurrentClient();

        if (mainClientInfo != null && mainClientInfo.isCorporate()) {
            return false;
        } else if (mainClientInfo != null && !mainClientInfo.isSharedClient()) {
            return false;
        }

        ClientInfo payerClientInfo = ClientInfoProvider.getInstance().getPayerClient();

        return (mainClientInfo != null && mainClientInfo.isSharedClient() && !mainClientInfo.isIndividual()) ||
                (payerClientInfo != null && payerClientInfo.isSharedClient() && !payerClientInfo.isIndividual());
    }

    private void scrollToBottomDelayed() {
        if (scroller != null) {
            // The delay is 500 ms, posted on the scroller so it runs on the main thread.
            scroller.postDelayed(this::scrollToBottom, 500);
        }
    }

    private void updateTitle() {
        // The title shows only in ORDER_EDIT; on other screens its text is cleared and it takes no
        // space.
        if (viewState == ViewState.ORDER_EDIT) {
            titleView.setText(R.string.nav_item_payments_methods);

            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setText(null);

            titleView.setVisibility(View.GONE);
        }
    }


    private void notifyParentContainer() {
        // Looks two levels up; only a MenuOptionsView grandparent is refreshed, any other type is
        // ignored.
        ViewParent viewParent = getParent().getParent();

        if (viewParent instanceof MenuOptionsView) {
            ((MenuOptionsView) viewParent).refresh();
        }
    }

    private void scrollToBottom() {
        if (scroller != null) {
            // 130 is the platform's View.FOCUS_DOWN, so fullScroll moves to the bottom of the
            // content.
            scroller.fullScroll(130);
        }
    }

    private void getAddingCardUpdates() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        Observable<Boolean> cardsLoadSubject = paymentManager.getCardsLoadSubject();

        // While detached no subscription is made, so a result arriving then is not handled by this
        // view.
        if (isAttachedToWindow()) {
            if (cardsLoadSubject != null) {
                Disposable disposable = cardsLoadSubject
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::onAddCardResult, this::onAddCardError);

                // Removing the old disposable also disposes it, so an earlier subscription stops
                // before the new one is stored.
                if (addingCardDisposable != null) {
                    disposables.remove(addingCardDisposable);
                }
                addingCardDisposable = disposable;
                disposables.add(disposable);
            }
        }
    }

    /**
     * On success it shows a toast, re-enables both add buttons, records analytics and selects the
     * first card; in every case the whole list is rebuilt.
     */
    private void onAddCardResult(boolean cardAdded) {
        if (cardAdded) {
            showToast(R.string.activity_add_card_success);
            setAddCardEnabled(true);
            setSberPayEnabled(true);
            AddressSource.getInstance().logEvent("on_card_add", new Bundle());
            AddressSource.getInstance().trackCardAdded();
            selectFirstCard();
        }

        rebuildOptions();
    }

    /**
     * Unlike getAddingCardUpdates this subscribes whether or not the view is attached; the
     * previous subscription is replaced the same way.
     */
    private void getDeletingCardUpdates() {
        Disposable disposable = PaymentManager.getInstance().getCardBindSubject()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onCardsDeleted, this::onDeleteCardError);

        if (deletingCardDisposable != null) {
            disposables.remove(deletingCardDisposable);
        }
        deletingCardDisposable = disposable;
        disposables.add(disposable);
    }

    /**
     * The emitted value is ignored; any emission counts as a finished delete.
     */
    private void onCardsDeleted(Boolean result) throws Exception {
        onCardDeleted();
    }

    /**
     * Card rows are rebuilt first to replace the placeholder, then the error is shown and logged,
     * and both add buttons are enabled again.
     */
    private void onAddCardError(Throwable throwable) {
        rebuildCardViews();

        showToast(R.string.activity_add_card_error);

        AppLogger.getInstance().logError(throwable);

        setAddCardEnabled(true);

        setSberPayEnabled(true);
    }

    /**
     * Card rows are rebuilt to replace the placeholder; the add buttons are not touched here.
     */
    private void onDeleteCardError(Throwable throwable) {
        rebuildCardViews();

        showToast(R.string.activity_delete_card_error);

        AppLogger.getInstance().logError(throwable);
    }

    /**
     * Handles failure of the delayed card load: the progress dialog closes, the list is rebuilt,
     * and the add-card row created by that rebuild is hidden.
     */
    private void onCardBindingError(Throwable throwable) throws Exception {
        dismissProgressDialog();

        AppLogger.getInstance().logError(throwable);

        rebuildOptions();

        if (addCardView != null && addCardView.getVisibility() == View.VISIBLE) {
            addCardView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every emission of the cards subject; the value is ignored and both add buttons are
     * enabled.
     */
    private void enableAddButtons(Boolean noNeedCheck) throws Exception {
        setAddCardEnabled(true);
        setSberPayEnabled(true);
    }

    /**
     * The add-Sber row is removed and built again because its condition reads hasDefaultCard,
     * which can change after a delete; the new row is appended at the end of the layout.
     */
    private void onCardDeleted() {
        if (addSberPayView != null) {
            optionsLayout.removeView(addSberPayView);
            addSberPayView = null;
        }
        addSberPayView();

        rebuildCardViews();

        // A default is applied after the rows are rebuilt, so the following refreshPaymentOptions
        // styles rows from the new selection.
        applyDefaultPayment();

        refreshPaymentOptions();

        showToast(R.string.activity_delete_card_success);
    }

    /**
     * Tries in order: cash when allowed, cashless for a cashless client, QR when preferred, then
     * the first listed card; with none of these it asks PaymentManager to refresh client cards and
     * selects nothing.
     */
    private void applyDefaultPayment() {
        ClientInfo selectedClient = getSelectedClientInfo();

        if (selectedClient != null) {
            PaymentManager paymentManager = PaymentManager.getInstance();

            // Corporate clients use the cards of their account id, others the client card list.
            List<PaymentCard> paymentCards = selectedClient.isCorporate() ? paymentManager.getCardsForClient(selectedClient.getAccountId()) : paymentManager.getClientCards();

            if (paymentManager.isCashAllowed()) {
                paymentManager.getPaymentOptions().selectCash();
            } else if (selectedClient.isCashless()) {
                paymentManager.getPaymentOptions().selectCashless();
            } else if (paymentManager.isQrPreferred()) {
                paymentManager.getPaymentOptions().selectQr();
            } else if (paymentCards != null && !paymentCards.isEmpty()) {
                PaymentCard card = paymentCards.get(0);

                if (card != null) {
                    paymentManager.getPaymentOptions().selectCard(card.getCardId());
                }
            } else {
                paymentManager.refreshClientCards();
            }
        }
    }

    /**
     * Selects the first of getCards; in ORDER_EDIT the order options are written, elsewhere the
     * shared PaymentManager options, and nothing happens without a card and a current client.
     */
    private void selectFirstCard() {
        List<PaymentCard> paymentCards = getCards();

        if (paymentCards != null && !paymentCards.isEmpty()) {
            PaymentCard card = paymentCards.get(0);

            ClientInfo selectedClient = ClientInfoProvider.getInstance().getCurrentClient();

            if (card != null && selectedClient != null) {
                // In ORDER_EDIT with orderPaymentOptions null, no selection is written but
                // refreshPaymentOptions still runs.
                if (viewState == ViewState.ORDER_EDIT) {
                    if (orderPaymentOptions != null) {
                        orderPaymentOptions.selectCard(card.getCardId());
                    }
                } else {
                    PaymentManager.getInstance().getPaymentOptions().selectCard(card.getCardId());
                }

                refreshPaymentOptions();
            }
        }
    }

    /**
     * Corporate clients get their account cards only when account cards are enabled, else an empty
     * list; other clients get the client card list; no client gives an empty list.
     */
    private List<PaymentCard> getCards() {
        ClientInfo clientInfo = getSelectedClientInfo();

        if (clientInfo != null) {
            List<PaymentCard> paymentCards;

            if (clientInfo.isCorporate()) {
                if (clientInfo.isAccountCardsEnabled()) {
                    String entityId = clientInfo.getAccountId();

                    paymentCards = PaymentManager.getInstance().getCardsForClient(entityId);
                } else {
                    paymentCards = new ArrayList<>();
                }
            } else {
                paymentCards = PaymentManager.getInstance().getClientCards();
            }

            return paymentCards;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Static wrapper whose signature fits a subscribe error callback, used by subscribeToBalance.
     */
    private static void logError(Throwable throwable) throws Exception {
        AppLogger.getInstance().logError(throwable);
    }

    /**
     * The title is reset on each call; enabled uses plain icons and accepts taps, disabled uses
     * tinted icons and ignores taps; without the row this does nothing.
     */
    private void setAddCardEnabled(boolean isEnabled) {
        if (addCardView != null) {
            addCardView.setTitle(R.string.select_payment_options_add_card);

            if (isEnabled) {
                addCardView.setCardIcon(BitmapUtils.getDrawable(R.drawable.ic_add_card), false, false);

                addCardView.setActiveTitle(true);
                addCardView.setCheckIcon(BitmapUtils.getCheckDrawable(R.drawable.ic_add_bank_card));
                addCardView.setClickable(true);
            } else {
                Drawable cardIcon = BitmapUtils.getTintedDrawable(R.drawable.ic_add_card, R.color.icon_disabled_color);
                addCardView.setCardIcon(cardIcon, false, false);

                addCardView.setActiveTitle(false);
                Drawable checkIcon = BitmapUtils.getTintedCheckDrawable(R.drawable.ic_add_bank_card, R.color.footer_button_view_disabled_color);
                addCardView.setCheckIcon(checkIcon);
                addCardView.setClickable(false);
            }
        }
    }

    /**
     * The logo drawable is fetched on every call and shown fully opaque when enabled or at alpha
     * 75 of 255 when disabled; without the row this does nothing.
     */
    private void setSberPayEnabled(boolean isEnabled) {
        if (addSberPayView != null) {
            addSberPayView.setTitle(R.string.add_sber_pay);

            Drawable dr = androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_sberpay_logo_04);

            if (isEnabled) {
                if (dr != null) {
                    dr.setAlpha(255);
                }

                addSberPayView.setCardIcon(dr, true, true);

                addSberPayView.setActiveTitle(true);
                addSberPayView.setCheckIcon(BitmapUtils.getCheckDrawable(R.drawable.ic_add_bank_card));
                addSberPayView.setClickable(true);
            } else {
                if (dr != null) {
                    dr.setAlpha(75);
                }

                addSberPayView.setCardIcon(dr, true, true);

                addSberPayView.setActiveTitle(false);
                Drawable checkIcon = BitmapUtils.getTintedCheckDrawable(R.drawable.ic_sberpay_logo_04, R.color.footer_button_view_disabled_color);
                addSberPayView.setCheckIcon(checkIcon);
                addSberPayView.setClickable(false);
            }
        }
    }

    /**
     * Outside ORDER_EDIT a default is chosen when nothing is selected; then on the finish screen
     * the listener hears of the change, rows are restyled, card rows rebound and the balance
     * refresh requested.
     */
    private void refreshPaymentOptions() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        if (!paymentOptions.isPaymentSelected() && viewState != ViewState.ORDER_EDIT) {
            paymentOptions.selectDefaultPayment();
        }

        // On the finish screen the listener is told before rows are restyled, and tracking is
        // logged after.
        if (viewState == ViewState.FINISH_ORDER_SCREEN) {
            if (listener != null) {
                listener.onPaymentOptionsChanged();
            }
        }

        updatePaymentViews();

        bindCardViews();

        if (listener != null) {
            listener.refreshBalance();
        }

        if (viewState == ViewState.FINISH_ORDER_SCREEN) {
            trackPaymentOptionChange();
        }
    }

    private void trackPaymentOptionChange() {
        AddressSource.getInstance().logEvent("on_payment_option_change", new Bundle());
    }

    /**
     * Starts only on the main screen, for an authorized user, when card check is required and
     * Google Pay is not allowed.
     */
    private void startBalanceTimer() {
        if (viewState != ViewState.MAIN_SCREEN) {
            return;
        }

        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.isGooglePayAllowed() || !paymentManager.isCardCheckRequired()) {
            return;
        }

        if (!AppConfig.getInstance().isAuthorized()) {
            return;
        }

        // The progress dialog shows when there is no order or the order is prepaid, so the user
        // waits for the cards there.
        if (shouldWaitForBalance()) {
            showProgressDialog();
        }

        // After the timeout, cards load for the clients and then for all clients; completion
        // closes the dialog and rebuilds the list, and an error goes to onCardBindingError.
        cardsLoadingDisposable = io.reactivex.Completable.timer(getTimeOut(), TimeUnit.MILLISECONDS)
                .andThen(paymentManager.loadCardsForClients(false))
                .flatMapCompletable(s -> fetchCardStatus(paymentManager, s))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onBalanceLoaded, this::onCardBindingError);

        disposables.add(cardsLoadingDisposable);
    }

    /**
     * 2000 ms when hosted by FinishOrderActivity, 1000 ms in any other context.
     */
    private long getTimeOut() {
        return getContext() instanceof FinishOrderActivity ? 2000 : 1000;
    }

    /**
     * The list from the first load is ignored; ignoreElements turns the second load into a
     * Completable that only signals completion or error.
     */
    private static io.reactivex.CompletableSource fetchCardStatus(PaymentManager paymentManager, List s) throws Exception {
        return paymentManager.loadCardsForAllClients(true).ignoreElements();
    }

    /**
     * Runs on the main thread after the delayed load, so the dialog closes before the list is
     * rebuilt.
     */
    private void onBalanceLoaded() throws Exception {
        dismissProgressDialog();
        rebuildOptions();
    }

    private void loadBalanceOnAttach() {
        // Only the main screen reloads promo codes and client data on attach.
        if (viewState != ViewState.MAIN_SCREEN) {
            return;
        }

        PromoCodeProvider.getInstance().reload();

        io.reactivex.Completable completable = loadBalance();

        // On completion the whole list is rebuilt; errors are only logged and the current rows
        // stay.
        Disposable disposable = completable.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::rebuildOptions, AppLogger.getInstance()::logError);

        disposables.add(disposable);
    }

    /**
     * No current order returns true; otherwise the order's prepaid flag decides.
     */
    private boolean shouldWaitForBalance() {
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getOrder();

        if (order != null) {
            return order.isPrepaid();
        }

        return true;
    }

    private void subscribeToBalance() {
        // There is no subscribeOn, so the subject emits on its own thread and observeOn moves
        // handling to the main thread.
        cardsUpdatesDisposable = PaymentManager
                .getInstance()
                .getCardsSubject()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::enableAddButtons, PaymentOptionsListView::logError);
    }

    /**
     * Clears the bonus value only when bonuses are unused and the amount is exactly 0.0, then
     * blanks the entity amount and turns on spinners for visible cashless rows of a client with
     * funds.
     */
    public void onBalanceChanged() {
        PaymentOptions bonusPaymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (bonusView != null) {
            if (bonusPaymentOptions != null) {
                if (!bonusPaymentOptions.isUseBonus() && bonusPaymentOptions.getBonusAmount() == 0.0) {
                    bonusView.setValue(null);
                    bonusView.setValueVisible(true);
                }
            }
        }

        ClientInfo clientInfo = getSelectedClientInfo();

        if (entityView != null) {
            // The entity amount is cleared even when its row is hidden, but the spinner starts
            // only on a visible row.
            if (clientInfo != null && clientInfo.hasFunds()) {
                entityView.setAmount(null);

                if (entityView.getVisibility() == View.VISIBLE) {
                    entityView.setProgress(true);
                }
            }
        }

        if (individualView != null) {
            if (clientInfo != null && clientInfo.hasFunds() && individualView.getVisibility() == View.VISIBLE) {
                individualView.setProgress(true);
            }
        }
    }

    /**
     * Shows spinners only before data is marked loaded, for a client with funds, on the main or
     * order-edit screens, and only on rows already made visible by updateCashlessViews.
     */
    private void updateProgressVisibility() {
        ClientInfo clientInfo = getSelectedClientInfo();

        if (!isUserDataLoaded && clientInfo != null && clientInfo.hasFunds()
                && (viewState == ViewState.MAIN_SCREEN || viewState == ViewState.ORDER_EDIT)) {
            if (entityView != null && entityView.getVisibility() == View.VISIBLE) {
                entityView.setProgress(true);
            }

            if (individualView != null && individualView.getVisibility() == View.VISIBLE) {
                individualView.setProgress(true);
            }
        }
    }

    /**
     * Adds the bonus link row when the client and screen allow it and sets its subtitle from the
     * options matching the current screen.
     */
    private void addBonusView() {
        ClientInfo clientInfo = getSelectedClientInfo();

        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = viewState == ViewState.ORDER_EDIT ? orderPaymentOptions : paymentManager.getPaymentOptions();

        // Corporate clients without entity permission get no bonus row, and the field is cleared
        // so later updates skip it.
        if (clientInfo != null
                && clientInfo.isCorporate() && !clientInfo.isEntityAllowed()) {
            bonusView = null;

            return;
        }

        // In ORDER_EDIT a client balance of zero or less hides the row.
        if (clientInfo != null && viewState == ViewState.ORDER_EDIT && clientInfo.getBalance() <= 0) {
            bonusView = null;

            return;
        }

        if (clientInfo == null) {
            return;
        }

        // Shown when bonuses are enabled on the main or order-edit screen, when bonuses are
        // enabled on the finish screen for a canceled order in test payment mode, or whenever
        // payment is allowed.
        if (!((paymentManager.isBonusesEnabled()
                && (viewState == ViewState.MAIN_SCREEN || viewState == ViewState.ORDER_EDIT))
                || ((paymentManager.isBonusesEnabled()
                && viewState == ViewState.FINISH_ORDER_SCREEN
                && paymentManager.isOrderCanceled()
                && paymentManager.isTestPaymentMode()) || paymentManager.isPaymentAllowed()))) {
            return;
        }

        bonusView = new LinkToOtherOptionView(getContext());
        bonusView.setTitle(R.string.select_payment_options_bonus);
        bonusView.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
        bonusView.setVisibility(View.VISIBLE);

        bonusView.setIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_bonus, R.color.accent));
        bonusView.setIconPadding(R.dimen.smallest_margin);
        bonusView.setLinkIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_attrs_more, R.color.accent));

        if (paymentOptions != null &&
                (paymentOptions.isUseBonus() || paymentOptions.getBonusAmount() > 0.0)) {
            // The amount is truncated before testing, so 0.5 with bonuses unused passes the outer
            // test but gets the unused subtitle.
            if ((int) paymentOptions.getBonusAmount() > 0 || paymentOptions.isUseBonus()) {
                bonusView.setSubtitle(R.string.link_to_payment_option_bonus_used_subtitle);
                bonusView.setSubtitleTypeFaceBold(true);
            } else {
                bonusView.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
                bonusView.setSubtitleTypeFaceBold(false);
            }
        } else {
            bonusView.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
            bonusView.setSubtitleTypeFaceBold(false);
        }

        bonusView.setClickListener(this::onBonusClick);

        optionsLayout.addView(bonusView);

        // Layout params exist only after addView, since LinearLayout assigns default params to a
        // child added without any.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bonusView.getLayoutParams();

        if (layoutParams != null) {
            layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);

            // On the main screen with the referral program on, a top margin separates this row
            // from the referral row that may be above it.
            if (PromoCodeProvider.getInstance().isReferralProgramEnabled()
                    && viewState == ViewState.MAIN_SCREEN) {
                layoutParams.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
            }

            bonusView.setLayoutParams(layoutParams);

            requestLayout();
        }
    }

    private void addReferralView() {
        // Skipped in real order edit, that is ORDER_EDIT with order options set.
        if (isOrderEdit()) {
            return;
        }

        ClientInfo clientInfo = getSelectedClientInfo();

        // Requires the referral program, the main screen and a non-corporate selected client.
        if (!(PromoCodeProvider.getInstance().isReferralProgramEnabled() &&
                viewState == ViewState.MAIN_SCREEN && clientInfo != null && !clientInfo.isCorporate())) {
            return;
        }

        promoView = new LinkToOtherOptionView(getContext());
        updateReferralTitle();
        updateReferralSubtitle();
        promoView.setVisibility(View.VISIBLE);

        promoView.setIcon(BitmapUtils.getTintedDrawable(R.drawable.icon_referral_code, R.color.accent));
        promoView.setIconPadding(R.dimen.smallest_margin);
        promoView.setLinkIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_attrs_more, R.color.accent));

        promoView.setClickListener(this::onCodesClick);

        optionsLayout.addView(promoView);

        // When bonuses are disabled the bottom margin is placed on this row instead of the bonus
        // row.
        if (!PaymentManager.getInstance().isBonusesEnabled()) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) promoView.getLayoutParams();

            if (layoutParams != null) {
                layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);

                promoView.setLayoutParams(layoutParams);

                requestLayout();
            }
        }
    }

    /**
     * The entity row is always added; updateCashlessViews later decides whether it is visible.
     */
    private void addEntityView() {
        entityView = new CashLessView(getContext());

        ClientInfoProvider clientInfoProvider = ClientInfoProvider.getInstance();
        ClientInfo clientInfo = getSelectedClientInfo();

        entityView.setTitle(R.string.activity_balance_item_client_type_entity);

        if (clientInfoProvider.isFundsAllowed() && clientInfo != null) {
            entityView.setSubTitle(clientInfo.getName());
        }

        // The lambda captures clientInfo as read now, so the add-funds handler uses the client of
        // this rebuild.
        entityView.setAddFundsClickListener(view -> onEntityAddFunds(clientInfo, view));

        entityView.setClickListener(this::onCashlessClick);

        optionsLayout.addView(entityView);

        String comment = getCashLessComment();

        // A comment is shown only when getCashLessComment produced text and the client has funds;
        // otherwise it is cleared.
        if (!comment.isEmpty() && clientInfo != null && clientInfo.hasFunds()) {
            entityView.setComment(comment);
        } else {
            entityView.setComment(null);
        }

        // Family edit appears only on the main screen and only when isFamilyEditAllowed.
        boolean isFamilyEdit = isFamilyEditAllowed() && viewState == ViewState.MAIN_SCREEN;

        entityView.setFamilyEditVisible(isFamilyEdit, getFamilyEditClickListener());
    }

    private void trackFamilyAccountAdd() {
        AddressSource.getInstance().logEvent("on_add_family_account", new Bundle());
    }

    private void trackFamilyAccountEdit() {
        AddressSource.getInstance().logEvent("on_edit_family_account", new Bundle());
    }

    /**
     * Like addEntityView, the row is always added and its visibility is set later; the title
     * differs for individual or corporate clients versus others.
     */
    private void addIndividualView() {
        individualView = new CashLessView(getContext());

        ClientInfoProvider clientInfoProvider = ClientInfoProvider.getInstance();
        ClientInfo clientInfo = getSelectedClientInfo();

        if (clientInfoProvider.isFundsAllowed() && clientInfo != null) {
            if (clientInfo.isIndividual() || clientInfo.isCorporate()) {
                individualView.setTitle(R.string.nav_item_favorites_family_msg);
            } else {
                individualView.setTitle(R.string.activity_balance_item_client_type_individual);
            }

            individualView.setSubTitle(clientInfo.getName());
        }

        individualView.setClickListener(this::onIndividualClick);

        individualView.setAddFundsClickListener(view -> onIndividualAddFunds(clientInfo, view));

        optionsLayout.addView(individualView);

        String comment = getCashLessComment();

        if (!comment.isEmpty() && clientInfo != null && clientInfo.hasFunds()) {
            individualView.setComment(comment);
        } else {
            individualView.setComment(null);
        }

        // On the finish screen amounts are filled right away, while on other screens
        // updateProgressState fills them once data is loaded.
        if (viewState == ViewState.FINISH_ORDER_SCREEN) {
            updateIndividualAmount();
            updateEntityAmount();
        }

        boolean isFamilyEdit = isFamilyEditAllowed() && viewState == ViewState.MAIN_SCREEN;

        individualView.setFamilyEditVisible(isFamilyEdit, getFamilyEditClickListener());
    }

    /**
     * Both cashless rows and the family row share this handler.
     */
    private Runnable getFamilyEditClickListener() {
        return this::onFamilyEditClick;
    }

    private void onFamilyEditClick() {
        // The listener call is delayed 100 ms through a Handler bound to the calling thread's
        // looper.
        new Handler().postDelayed(this::onFamilyAccountCreated, 100L);
    }

    /**
     * Only with a listener is the family screen opened and the edit tracked.
     */
    private void onFamilyAccountCreated() {
        if (listener != null) {
            listener.openFamilyAccount();

            trackFamilyAccountEdit();
        }
    }

    /**
     * A corporate or non-shared current client is rejected first; then && binds tighter than ||,
     * so it is allowed when the current client is shared and individual with exactly one client in
     * the list, or when the payer client is shared and individual.
     */
    private boolean isFamilyEditAllowed() {
        ClientInfo mainClientInfo = ClientInfoProvider.getInstance().getCurrentClient();

        if (mainClientInfo != null && mainClientInfo.isCorporate()) {
            return false;
        } else if (mainClientInfo != null && !mainClientInfo.isSharedClient()) {
            return false;
        }

        List<ClientInfo> clientInfoList = ClientInfoProvider.getInstance().getClients();

        ClientInfo payerClientInfo = ClientInfoProvider.getInstance().getPayerClient();

        return (mainClientInfo != null && mainClientInfo.isSharedClient() && clientInfoList != null && clientInfoList.size() == 1
                && mainClientInfo.isIndividual() || (payerClientInfo != null && payerClientInfo.isSharedClient() && payerClientInfo.isIndividual()));
    }

    private void addCashView() {
        // When isPaymentLocked(false) returns true no cash row is added and the field is cleared,
        // so updateCashView skips it.
        if (isPaymentLocked(false)) {
            cashView = null;
            return;
        }

        // Rows are added in the unselected state; updateCashView styles them in the same rebuild.
        if (isCashAvailable()) {
            cashView = new PaymentCardView(getContext());
            cashView.setTitle(R.string.statistics_cash_text);
            cashView.setClickListener(this::onCashClick);
            optionsLayout.addView(cashView);
            cashView.setRemoveCardImageVisibility(false);
        }
    }

    private void addGooglePayView() {
        // The Google Pay row checks isPaymentLocked(true), unlike the cash, add-Sber and card
        // rows, which pass false.
        if (isPaymentLocked(true)) {
            googlePayView = null;
            return;
        }

        // Not offered in real order edit, matching selectPaymentType, which has no Google Pay case
        // for the order.
        if (isOrderEdit()) {
            return;
        }

        if (isGooglePayAvailable()) {
            googlePayView = new PaymentCardView(getContext());
            googlePayView.setTitle("Google Pay");
            googlePayView.setRemoveCardImageVisibility(false);
            googlePayView.setClickListener(this::onGooglePayClick);
            optionsLayout.addView(googlePayView);
            boolean isGooglePaySelected = PaymentManager.getInstance().getPaymentOptions().isGpaySelected();
            // Sets the title state now; updateGooglePayView later sets icon, check and alpha.
            googlePayView.setActiveTitle(isGooglePaySelected);
        }
    }

    private void addQrView() {
        // With QR disabled the field is cleared so updateQrView skips it.
        if (!PaymentManager.getInstance().isQrEnabled()) {
            qrView = null;
            return;
        }

        qrView = new PaymentCardView(getContext());
        qrView.setTitle(R.string.select_payment_options_qr);
        qrView.setClickListener(this::onQrClick);
        optionsLayout.addView(qrView);

        qrView.setRemoveCardImageVisibility(false);
    }

    private void addSberPayView() {
        if (isPaymentLocked(false)) {
            addSberPayView = null;
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();

        // Needs a Sberbank merchant, no default card, adding cards allowed and availability
        // reported by SberPayAvailability for this context.
        if (paymentManager.isSberbankMerchant()
                && !paymentManager.hasDefaultCard() && isAddCardAllowed() && SberPayAvailability.isAvailable(getContext())) {
            addSberPayView = new PaymentCardView(getContext());
            setSberPayEnabled(true);
            addSberPayView.setClickListener(view -> onAddSberClick(paymentManager, view));
            addSberPayView.setRemoveCardImageVisibility(false);
            addSberPayView.bind();
            optionsLayout.addView(addSberPayView);
        }
    }

    /**
     * The row is added only when isAddCardAllowed; when it is not, the field keeps any earlier
     * row.
     */
    private void addAddCardView() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (isAddCardAllowed()) {
            addCardView = new PaymentCardView(getContext());
            setAddCardEnabled(true);
            // The PaymentManager captured here is the one read for the card limit on tap.
            addCardView.setClickListener(view -> onAddCardClick(paymentManager, view));
            addCardView.setRemoveCardImageVisibility(false);
            addCardView.bind();

            optionsLayout.addView(addCardView);
        }
    }

    /**
     * Selects cash in the shared options and restyles; on the finish screen the choice is also
     * committed and reported as CASH.
     */
    private void useCash() {
        PaymentManager.getInstance().getPaymentOptions().selectCash();

        refreshPaymentOptions();

        if (viewState == ViewState.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getPaymentOptions().commitCashSelection();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CASH);
            }
        }
    }

    /**
     * QR is committed through commitCashSelection, the same commit call used for cash.
     */
    private void useQr() {
        PaymentManager.getInstance().getPaymentOptions().selectQr();

        refreshPaymentOptions();

        if (viewState == ViewState.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getPaymentOptions().commitCashSelection();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.QR);
            }
        }
    }

    /**
     * Shared by CARD and SBER outside order edit; on the finish screen the card choice is
     * committed and always reported as CARD.
     */
    private void setUseCard(String cardId) {
        PaymentManager.getInstance().getPaymentOptions().selectCard(cardId);

        refreshPaymentOptions();

        if (viewState == ViewState.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getPaymentOptions().commitCardSelection();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CARD);
            }
        }
    }

    /**
     * Reloads the card list, replaces every card row and the placeholder, then styles the new
     * rows; a nested call during the build returns without effect.
     */
    private void rebuildCardViews() {
        if (isRebuildingCards) {
            return;
        }

        isRebuildingCards = true;

        cards = getCards();

        removeCardViews();

        // Each row is inserted just above the add-card row, so rows keep the order of the list.
        for (PaymentCard card : cards) {
            addCardItem(card);
        }

        bindCardViews();

        isRebuildingCards = false;
    }

    /**
     * Also takes out the placeholder, so card rows and placeholder are never shown together after
     * a rebuild.
     */
    private void removeCardViews() {
        optionsLayout.removeView(updatingCardsView);

        for (View view : cardViews) {
            optionsLayout.removeView(view);
        }

        // The list is emptied so bindCardViews cannot pair cards with rows no longer on screen.
        cardViews.clear();
    }

    /**
     * Card rows are removed first; the placeholder is drawn disabled with a progress indicator and
     * no remove icon.
     */
    private void showUpdatingCards() {
        removeCardViews();

        updatingCardsView = new PaymentCardView(getContext());

        updatingCardsView.setCardIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.icon_disabled_color), false, false);
        updatingCardsView.setTitle(R.string.select_payment_options_updating_cards);

        updatingCardsView.setActiveTitle(false);

        updatingCardsView.setCardProgress(true);
        updatingCardsView.setRemoveCardImageVisibility(false);

        // Inserted above the add-card row, or appended when that row is not in the layout and
        // indexOfChild gives -1.
        optionsLayout.addView(updatingCardsView, optionsLayout.indexOfChild(addCardView));
    }

    /**
     * The dialog cannot be dismissed by back or outside touch, so the user must answer; the
     * context must be a FragmentActivity for its fragment manager.
     */
    private void showCardAgreement(String authorizationPath) {
        CardAgreementDialog cardAgreementDialog = new CardAgreementDialog();

        cardAgreementDialog.setAuthorizationPath(authorizationPath);
        cardAgreementDialog.setCancelable(false);
        cardAgreementDialog.setListener(getCardAgreementDialogListener());
        String tag = "CARD_AGREEMENT_DIALOG_TAG";
        cardAgreementDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), tag);
    }

    /**
     * Builds one row for a saved card, hooks its tap and, when allowed, its remove action, then
     * inserts it above the add-card row.
     */
    private void addCardItem(final PaymentCard card) {
        PaymentCardView cardView = new PaymentCardView(getContext());

        cardView.setClickListener(view -> onCardClick(card, view));

        // Remove is offered only when payment is not locked and not in ORDER_EDIT.
        boolean enableRemove = !isPaymentLocked(false) && viewState != ViewState.ORDER_EDIT;

        if (enableRemove) {
            cardView.setRemoveCardClickListener(view -> onRemoveCardClick(card, view));
        }

        cardView.setTitle(card.getMask());

        String commission = PaymentManager.getInstance().getCardCommission();

        // The commission comment is skipped when the value is empty or exactly "0".
        if (!TextUtils.isEmpty(commission) && !commission.equals("0")) {
            cardView.setComment(getContext().getString(R.string.select_payment_options_card_commission, commission));
        }

        cardView.setRemoveCardImageVisibility(enableRemove);

        cardViews.add(cardView);

        optionsLayout.addView(cardView, optionsLayout.indexOfChild(addCardView));
    }

    private void onQrClick(final View view) {
        selectPaymentType(PaymentType.QR, null);
    }

    private void onCodesClick() {
        if (listener != null) {
            listener.openCodes();

            AddressSource.getInstance().logEvent("on_codes_opened", new Bundle());
        }
    }

    /**
     * Closing the dialog, including by back press, also cancels the delayed card load, so its
     * rebuild does not run.
     */
    private void onProgressDismissed(final DialogInterface dialogInterface) {
        dismissProgressDialog();
        dismissTimeoutSubscription();
    }

    /**
     * SBER and CARD both select by card id; only the type reported to the listener in order edit
     * differs.
     */
    private void onCardClick(final PaymentCard card, final View view) {
        selectPaymentType(card.isSberPay() ? PaymentType.SBER : PaymentType.CARD, card.getCardId());
    }

    private void onRemoveCardClick(final PaymentCard card, final View view) {
        // Stored before the dialog so the positive button can reach the card through
        // onDeleteCardConfirmed.
        cardToDelete = card;

        int messageId = card.isSberPay() ? R.string.dialog_sber_delete_msg : R.string.dialog_card_delete_msg;

        // The context must be an AppCompatActivity for the dialog builder; the negative button
        // does nothing and leaves cardToDelete set.
        new AlertDialogs.AlertDialogBuilder((AppCompatActivity) getContext())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(messageId)
                .setPositiveButton(R.string.app_yes, this::onDeleteCardConfirmed)
                .setNegativeButton(R.string.app_no, null)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
    }

    private void setupScrollListener() {
        scroller
                .getViewTreeObserver()
                .addOnScrollChangedListener(scrollChangedListener);
    }

    private void onScrollChanged() {
        // Direction 1 asks about scrolling down and -1 about scrolling up.
        boolean canScrollDown = scroller.canScrollVertically(1);
        boolean canScrollUp = scroller.canScrollVertically(-1);

        // Example: content that fits the screen gives both false, so the listener gets true and
        // false.
        if (listener != null && isActive) {
            // with nothing to scroll the first flag is reported as true
            listener.updateScrollButtons(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
        }
    }

    /**
     * Marks the add as a plain card; a limit of 0 means no limit, and for example limit 5 with 5
     * cards shows the limit toast instead of adding.
     */
    private void onAddCardClick(PaymentManager paymentManager, View view) {
        PaymentManager.getInstance().setSberEnabled(false);

        int maxLimit = paymentManager.getCardsLimit();

        if (maxLimit != 0 && paymentManager.getCardsCount() >= maxLimit) {
            showToast(R.string.activity_add_card_limit);
        } else {
            // Both add buttons stay disabled until a result, an error or a dialog rejection
            // enables them again.
            setAddCardEnabled(false);
            setSberPayEnabled(false);
            addCard();
        }
    }

    /**
     * Same as onAddCardClick except the Sber flag is set to true before the limit check.
     */
    private void onAddSberClick(PaymentManager paymentManager, View view) {
        PaymentManager.getInstance().setSberEnabled(true);

        int maxLimit = paymentManager.getCardsLimit();

        if (maxLimit != 0 && paymentManager.getCardsCount() >= maxLimit) {
            showToast(R.string.activity_add_card_limit);
        } else {
            setSberPayEnabled(false);
            setAddCardEnabled(false);
            addCard();
        }
    }

    /**
     * Opens the family screen through the shared handler and logs an add event, while the same
     * handler from cashless rows logs an edit.
     */
    private void onFamilyClick(final View view) {
        getFamilyEditClickListener().run();

        trackFamilyAccountAdd();
    }

    /**
     * Needs a listener and a client; the entity row's funds flag chooses entity funds over the
     * general add-funds screen.
     */
    private void onEntityAddFunds(ClientInfo clientInfo, View view) {
        if (listener != null && clientInfo != null) {
            if (entityView.isFundsEnabled()) {
                listener.openEntityFunds();
            } else {
                listener.openAddFunds();
            }
        }
    }

    /**
     * Opens add-funds only when the client can fill its balance.
     */
    private void onIndividualAddFunds(ClientInfo clientInfo, View view) {
        if (listener != null && clientInfo != null && clientInfo.canFillBalance()) {
            listener.openAddFunds();
        }
    }

    private void onCashClick(final View view) {
        selectPaymentType(PaymentType.CASH, null);
    }

    private void onBonusClick() {
        if (listener != null) {
            listener.openBonuses();

            AddressSource.getInstance().logEvent("on_bonus_opened", new Bundle());
        }
    }

    private void onIndividualClick(final View view) {
        selectPaymentType(PaymentType.CASHLESS, null);
    }

    private void onCashlessClick(View view) {
        selectPaymentType(PaymentType.CASHLESS, null);
    }

    private void onGooglePayClick(View view) {
        selectPaymentType(PaymentType.GP, null);
    }

    /**
     * In real order edit the order options decide and there is no GP case; elsewhere the shared
     * options decide and SBER has no case; any unmatched type gives false.
     */
    private boolean isPaymentTypeSelected(PaymentType paymentType, String id) {
        if (paymentType == null) {
            return false;
        }

        if (isOrderEdit()) {
            switch (paymentType) {
                case CASH:
                    // isOrderEdit guarantees orderPaymentOptions is non-null in this branch.
                    return orderPaymentOptions.isPayByCash();
                case CASHLESS:
                    // Cashless counts as selected when either the cashless flag or a cashless
                    // account is chosen.
                    return orderPaymentOptions.isCashless() || orderPaymentOptions.isCashlessAccountSelected();
                case CARD:
                case SBER:
                    return orderPaymentOptions.isCardSelected(id);
                case QR:
                    return orderPaymentOptions.isQrSelected();
            }
        } else {
            PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

            if (paymentOptions != null) {
                switch (paymentType) {
                    case CASH:
                        return paymentOptions.isPayByCash();
                    case CASHLESS:
                        return paymentOptions.isCashless() || paymentOptions.isCashlessAccountSelected();
                    case CARD:
                        return paymentOptions.isCardSelected(id);
                    case QR:
                        return paymentOptions.isQrSelected();
                    case GP:
                        return paymentOptions.isGpaySelected();
                }
            }
        }

        return false;
    }

    /**
     * Routes a tap to the order-edit setter or the shared-options setter; GP in order edit and a
     * null type do nothing.
     */
    private void selectPaymentType(final PaymentType paymentType, String id) {
        if (paymentType == null) {
            return;
        }

        if (isOrderEdit()) {
            switch (paymentType) {
                case CASH:
                    setUseCashForOrderEdit();
                    break;
                case CASHLESS:
                    setUseCashlessForOrderEdit();
                    break;
                case CARD:
                    setUseCardForOrderEdit(id);
                    break;
                case SBER:
                    setUseSberForOrderEdit(id);
                    break;
                case QR:
                    setUseQrForOrderEdit();
                    break;
            }
        } else {
            switch (paymentType) {
                case CASH:
                    useCash();
                    break;
                case CASHLESS:
                    useCashless();
                    break;
                case CARD:
                case SBER:
                    setUseCard(id);
                    break;
                case QR:
                    useQr();
                    break;
                case GP:
                    useGooglePay();
                    break;
            }
        }
    }

    /**
     * Shows at most one cashless row: the entity row for corporate clients when cashless is
     * required, the individual row when the individual account is enabled and cashless payment
     * exists, otherwise neither.
     */
    private void updateCashlessViews() {
        if (isEntitySelectedView()) {
            individualView.setVisibility(View.GONE);
            individualView.setClickable(false);

            boolean isCashlessRequired = PaymentManager.getInstance().isCashlessRequired();
            boolean useCashless = isPaymentTypeSelected(PaymentType.CASHLESS, null);
            entityView.setVisibility(isCashlessRequired ? View.VISIBLE : View.GONE);
            entityView.setIcon(useCashless ? BitmapUtils.getDrawable(R.drawable.ic_acc_business_large) : BitmapUtils.getTintedDrawable(R.drawable.ic_acc_business_large, R.color.icon_disabled_color));
            entityView.setActiveTitle(useCashless);
            entityView.setCheckIcon(useCashless ? BitmapUtils.getCheckDrawable(R.drawable.icon_radio_button_active)
                    : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            // Unselected rows fade to 0.35 alpha and selected ones show at full opacity; the other
            // rows use the same scheme.
            entityView.setAlpha(useCashless ? 1.0f : 0.35f);
        } else if (isIndividualSelected()) {
            entityView.setVisibility(View.GONE);
            entityView.setClickable(false);

            boolean hasCashless = hasCashlessPayment(getSelectedClientInfo());
            boolean useCashless = isPaymentTypeSelected(PaymentType.CASHLESS, null);
            individualView.setVisibility(hasCashless ? View.VISIBLE : View.GONE);
            individualView.setIcon(useCashless ? BitmapUtils.getDrawable(R.drawable.ic_individual)
                    : BitmapUtils.getTintedDrawable(R.drawable.ic_individual, R.color.icon_disabled_color));

            individualView.setActiveTitle(useCashless);
            individualView.setCheckIcon(useCashless ? BitmapUtils.getCheckDrawable(R.drawable.icon_radio_button_active)
                    : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            individualView.setAlpha(useCashless ? 1.0f : 0.35f);
        } else {
            individualView.setVisibility(View.GONE);
            entityView.setVisibility(View.GONE);
        }
    }

    /**
     * Restyles only when cash is still available and the row exists.
     */
    private void updateCashView() {
        if (isCashAvailable() && cashView != null) {
            boolean useCash = isPaymentTypeSelected(PaymentType.CASH, null);
            cashView.setCardIcon(useCash ? BitmapUtils.getDrawable(R.drawable.ic_cash)
                    : BitmapUtils.getTintedDrawable(R.drawable.ic_cash, R.color.icon_disabled_color), true, false);
            cashView.setActiveTitle(useCash);
            cashView.setCheckIcon(useCash ? BitmapUtils.getCheckDrawable(R.drawable.icon_radio_button_active)
                    : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            cashView.setAlpha(useCash ? 1.0f : 0.35f);
        }
    }

    /**
     * Restyles only when Google Pay is configured and the row exists; unselected, the mark is
     * redrawn with disabled colors.
     */
    private void updateGooglePayView() {
        if (PaymentManager.getInstance().isGpayConfigured() && googlePayView != null) {
            boolean useGPayment = isPaymentTypeSelected(PaymentType.GP, null);

            googlePayView.setActiveTitle(useGPayment);

            googlePayView.setCheckIcon(useGPayment ? BitmapUtils.getCheckDrawable(R.drawable.icon_radio_button_active)
                    : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));

            Drawable googlePayDrawable = useGPayment ? ContextCompat.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray)
                    : BitmapUtils.getDrawableWithColors(R.drawable.ic_google_pay_mark_800_gray,
                    R.color.icon_disabled_color, Color.parseColor("#FFFFFF"));

            googlePayView.setCardIcon(googlePayDrawable, true, false);

            googlePayView.setAlpha(useGPayment ? 1.0f : 0.35f);
        }
    }

    /**
     * Restyles only when QR is enabled and the row exists.
     */
    private void updateQrView() {
        if (PaymentManager.getInstance().isQrEnabled() && qrView != null) {
            boolean useQr = isPaymentTypeSelected(PaymentType.QR, null);
            qrView.setCardIcon(useQr ? BitmapUtils.getDrawable(R.drawable.ic_qr)
                    : BitmapUtils.getTintedDrawable(R.drawable.ic_qr, R.color.icon_disabled_color), false, false);
            qrView.setActiveTitle(useQr);
            qrView.setCheckIcon(useQr ? BitmapUtils.getCheckDrawable(R.drawable.icon_radio_button_active)
                    : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            qrView.setAlpha(useQr ? 1.0f : 0.35f);
        }
    }

    /**
     * Both parts are needed: ORDER_EDIT without order options falls back to the shared
     * PaymentManager options.
     */
    private boolean isOrderEdit() {
        return orderPaymentOptions != null && viewState == ViewState.ORDER_EDIT;
    }

    /**
     * Order-edit card choice: selection is written to the order options without a commit, then
     * restyled and reported as CARD.
     */
    private void setUseCardForOrderEdit(String cardId) {
        if (isOrderEdit()) {
            orderPaymentOptions.selectCard(cardId);

            refreshPaymentOptions();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CARD);
            }
        }
    }

    /**
     * Same as the card case but reported as SBER.
     */
    private void setUseSberForOrderEdit(String cardId) {
        if (isOrderEdit()) {
            orderPaymentOptions.selectCard(cardId);

            refreshPaymentOptions();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.SBER);
            }
        }
    }

    /**
     * QR in order edit is selected without a commit and reported as QR.
     */
    private void setUseQrForOrderEdit() {
        if (isOrderEdit()) {
            orderPaymentOptions.selectQr();

            refreshPaymentOptions();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.QR);
            }
        }
    }

    /**
     * Nulls the field after disposing, so later calls and the progress dismissal skip it.
     */
    private void dismissTimeoutSubscription() {
        if (cardsLoadingDisposable != null && !cardsLoadingDisposable.isDisposed()) {
            cardsLoadingDisposable.dispose();
            cardsLoadingDisposable = null;
        }
    }

    /**
     * An unauthorized user gets a toast and both add buttons enabled again, since the click
     * disabled them.
     */
    private void addCard() {
        if (!AppConfig.getInstance().isAuthorized()) {
            showToast(R.string.auth_required);
            setAddCardEnabled(true);
            setSberPayEnabled(true);
            return;
        }

        startCardBinding();
    }

    /**
     * Requests a new card binding; the result goes to handleCardBinding on the main thread and
     * errors to onPaymentError.
     */
    private void startCardBinding() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        CardForGate cardForGate = new CardForGate("", "", "", "");

        Disposable disposable = paymentManager.createCardBinding(cardForGate).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> handleCardBinding(paymentManager, result), this::onPaymentError);

        disposables.add(disposable);
    }

    /**
     * For a CardForGate result: when SBOL is needed its app opens; when no agreement is required,
     * authorization opens; otherwise the agreement dialog opens with its path. A PaymentCard opens
     * the dialog with a null path only when an agreement is required; any other result does
     * nothing.
     */
    private void handleCardBinding(PaymentManager paymentManager, CardBinding result) throws Exception {
        String authorizationPath;

        if (result instanceof CardForGate) {
            CardForGate cardForGate = (CardForGate) result;

            if (!paymentManager.isCardAgreementRequired() || cardForGate.needToOpenSBOL()) {
                if (cardForGate.needToOpenSBOL()) {
                    openSberbankOnline(cardForGate.getAuthorizationPath());
                    return;
                }

                if (listener != null) {
                    listener.openAuthorization(cardForGate.getAuthorizationPath());
                }

                return;
            }

            authorizationPath = cardForGate.getAuthorizationPath();
        } else {
            if (!(result instanceof PaymentCard) || !paymentManager.isCardAgreementRequired()) {
                return;
            }

            authorizationPath = null;
        }

        showCardAgreement(authorizationPath);
    }

    /**
     * Even on error the flow continues: the agreement dialog with no path when required, else
     * authorization with a null path; the error is logged either way.
     */
    private void onPaymentError(Throwable throwable) throws Exception {
        if (PaymentManager.getInstance().isCardAgreementRequired()) {
            showCardAgreement(null);
        } else if (listener != null) {
            listener.openAuthorization(null);
        }

        AppLogger.getInstance().logError(throwable);
    }

    private void setupOverScrollMode() {
        // SDK_INT above 30, that is API 31 and later, always allows over-scroll; earlier levels
        // disable it.
        if (Build.VERSION.SDK_INT > 30) {
            scroller.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else {
            scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    /**
     * Pairs each card with the row at the same index; if either list is empty nothing is styled.
     */
    private void bindCardViews() {
        if (cards.size() == 0
                || cardViews.size() == 0) {
            return;
        }

        for (int i = 0; i < cards.size(); i++) {
            bindCardView(cards.get(i), cardViews.get(i));
        }
    }

    /**
     * Brand checks run in order Visa, Mastercard, SberPay, then a generic card icon, which is the
     * only one passed false as its second flag; selection is tested as CARD by card id.
     */
    private void bindCardView(PaymentCard paymentCard, PaymentCardView paymentCardView) {
        boolean useCard = isPaymentTypeSelected(PaymentType.CARD, paymentCard.getCardId());
        Drawable cardIcon;

        if (paymentCard.isVisa()) {
            cardIcon = useCard ? getResources().getDrawable(R.drawable.ic_visa)
                    : BitmapUtils.getTintedDrawable(R.drawable.ic_visa, R.color.icon_disabled_color);

            paymentCardView.setCardIcon(cardIcon, true, false);
        } else if (paymentCard.isMastercard()) {
            cardIcon = useCard ? getResources().getDrawable(R.drawable.ic_mastercard)
                    : BitmapUtils.getTintedDrawable(R.drawable.ic_mastercard, R.color.icon_disabled_color);

            paymentCardView.setCardIcon(cardIcon, true, false);
        } else if (paymentCard.isSberPay()) {
            cardIcon = useCard ? getResources().getDrawable(R.drawable.ic_sberpay_logo_04)
                    : BitmapUtils.getTintedDrawable(R.drawable.ic_sberpay_logo_04, R.color.icon_disabled_color);

            paymentCardView.setCardIcon(cardIcon, true, false);
        } else {
            cardIcon = useCard ? BitmapUtils.getDrawable(R.drawable.ic_bank_card)
                    : BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.icon_disabled_color);

            paymentCardView.setCardIcon(cardIcon, false, false);
        }

        paymentCardView.setActiveTitle(useCard);

        paymentCardView.setCheckIcon(useCard ? BitmapUtils.getCheckDrawable(R.drawable.icon_radio_button_active)
                : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));

        paymentCardView.setAlpha(useCard ? 1.0f : 0.35f);
    }

    /** The client's data (its balance and bonuses) loaded again, then its promotions. */
    private io.reactivex.Completable loadBalance() {
        // With no current client this completes at once, so loadBalanceOnAttach still rebuilds the
        // list.
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getCurrentClient();

        if (clientInfo != null) {
            return ClientInfoProvider.getInstance().load()
                    .andThen(PromoCodeProvider.getInstance().loadBonusesFor(clientInfo.getId()).ignoreElement());
        }

        return io.reactivex.Completable.complete();
    }

    /**
     * Selects cashless in the shared options and restyles; on the finish screen the choice is
     * committed and reported.
     */
    private void useCashless() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        paymentOptions.selectCashless();

        refreshPaymentOptions();

        if (viewState == ViewState.FINISH_ORDER_SCREEN) {
            paymentOptions.commitCashlessSelection();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CASHLESS);
            }
        }
    }

    /**
     * An unauthorized user gets a toast and nothing is selected.
     */
    private void useGooglePay() {
        if (!AppConfig.getInstance().isAuthorized()) {
            showToast(R.string.auth_required);
            return;
        }

        PaymentManager.getInstance().getPaymentOptions().selectGooglePay();

        AddressSource.getInstance().logEvent("on_gpay_select", new Bundle());
        AddressSource.getInstance().trackGooglePaySelected();

        refreshPaymentOptions();

        if (viewState == ViewState.FINISH_ORDER_SCREEN) {
            // On the finish screen Google Pay is committed through commitCardSelection and
            // reported as GP.
            PaymentManager.getInstance().getPaymentOptions().commitCardSelection();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.GP);
            }
        }
    }

    /**
     * Unlike the card and QR order-edit setters, cashless is committed at once before restyling.
     */
    private void setUseCashlessForOrderEdit() {
        if (isOrderEdit()) {
            orderPaymentOptions.selectCashless();
            orderPaymentOptions.commitCashlessSelection();

            refreshPaymentOptions();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CASHLESS);
            }
        }
    }

    /**
     * Cash in order edit is also committed at once, then restyled and reported as CASH.
     */
    private void setUseCashForOrderEdit() {
        if (isOrderEdit()) {
            orderPaymentOptions.selectCash();
            orderPaymentOptions.commitCashSelection();

            refreshPaymentOptions();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CASH);
            }
        }
    }

    /**
     * Joins up to two parts: an available-limit line when PaymentManager has a limit and the
     * client has cashless funds, and a minimum-limit line after a newline; a null client gives "".
     */
    private String getCashLessComment() {
        ClientInfo clientInfo = getSelectedClientInfo();

        if (clientInfo != null) {
            StringBuilder commentBuilder = new StringBuilder();

            PaymentManager paymentManager = PaymentManager.getInstance();
            String available = paymentManager.getCashlessLimit();

            if (!TextUtils.isEmpty(available) && clientInfo.hasCashlessAvailable()) {
                String message;

                // With formatted currency the amount comes from formatAmount, otherwise the raw
                // limit string is used.
                if (OrderManager.getInstance().isFormattedCurrency()) {
                    String balance = paymentManager.formatAmount(paymentManager.getCashlessAmount());

                    message = getContext().getString(R.string.activity_balance_cashless_available, balance);
                } else {
                    message = getContext().getString(R.string.activity_balance_cashless_available, available);
                }

                commentBuilder.append(message);
            }

            if (clientInfo.hasMinPaymentLimit()) {
                String minLimitFormat = paymentManager.getMinLimitFormat();

                // The minimum limit is formatted with the pattern from PaymentManager; when the
                // first part is absent the result starts with the newline.
                String minLimit = String.format(minLimitFormat, clientInfo.getMinPaymentLimit());

                if (!TextUtils.isEmpty(minLimit)) {
                    commentBuilder.append("\n");

                    String message;

                    if (OrderManager.getInstance().isFormattedCurrency()) {
                        String min = PaymentManager.getInstance().formatAmount(PaymentManager.getInstance().getMinLimitAmount());

                        message = getContext().getString(R.string.activity_balance_cashless_min_limit, min);
                    } else {
                        message = getContext().getString(R.string.activity_balance_cashless_min_limit, minLimit);
                    }

                    commentBuilder.append(message);
                }
            }

            String comment = commentBuilder.toString();

            return comment;
        }

        return "";
    }

    /**
     * Only on the main and order-edit screens; the value is hidden first, then updateBonusValue
     * sets it.
     */
    private void refreshBonusState() {
        if (bonusView != null && (viewState == ViewState.MAIN_SCREEN || viewState == ViewState.ORDER_EDIT)) {
            bonusView.setValueVisible(false);

            updateBonusValue();
        }
    }

    /**
     * Clears the value when bonuses are in use in either options object; otherwise shows the
     * minimum payment amount with PaymentManager units, or the no-bonus subtitle when that amount
     * is zero or less.
     */
    private void updateBonusValue() {
        ClientInfo clientInfo = getSelectedClientInfo();

        if (clientInfo != null) {
            if (bonusView != null && clientInfo.hasFunds()) {
                ClientInfoProvider clientInfoProvider = ClientInfoProvider.getInstance();

                if (clientInfoProvider.isFundsAllowed()) {
                    PaymentOptions bonusPaymentOptions = PaymentManager.getInstance().getPaymentOptions();
                    PaymentOptions paymentOptions = getPaymentOptions();

                    if ((bonusPaymentOptions != null
                            && bonusPaymentOptions.isUseBonus())
                            || (paymentOptions != null
                            && (paymentOptions.isUseBonus() || paymentOptions.getBonusAmount() > 0))) {
                        bonusView.setValue(null);
                    } else {
                        double minAmount = PaymentManager.getInstance().getMinPaymentAmount();

                        // Example: 150.0 is formatted with the units pattern; 0 switches the
                        // subtitle to the no-bonus text.
                        if (minAmount > 0) {
                            bonusView.setValue(String.format(PaymentManager.getInstance().getPaymentUnits(), minAmount));
                        } else {
                            bonusView.setValue(null);
                            bonusView.setSubtitle(R.string.no_bonus_str);
                        }
                    }
                } else {
                    bonusView.setValue(null);
                }
            } else if (bonusView != null) {
                bonusView.setValue(null);
            }
        }
    }

    /**
     * Only corporate clients get an entity amount; with funds it is shown formatted, without funds
     * it is cleared.
     */
    private void updateEntityAmount() {
        if (entityView != null) {
            ClientInfo clientInfo = getSelectedClientInfo();

            if (clientInfo != null && clientInfo.isCorporate()) {
                if (clientInfo.hasFunds()) {
                    // Formatted currency shows the plain amount; otherwise the amount with
                    // currency goes into the title template.
                    if (OrderManager.getInstance().isFormattedCurrency()) {
                        String money = PaymentManager.getInstance().formatAmount(clientInfo.getBalance());

                        entityView.setAmount(money);
                    } else {
                        String money = PaymentManager.getInstance().formatPriceWithCurrency(clientInfo.getBalance());

                        String moneyTitle = getResources().getString(R.string.funds_filling_screen_amount_title);

                        entityView.setAmount(String.format(moneyTitle, money));
                    }
                } else {
                    entityView.setAmount(null);
                }
            }
        }
    }

    /**
     * Same as updateEntityAmount but for clients with the individual account enabled.
     */
    private void updateIndividualAmount() {
        if (individualView != null) {
            ClientInfo clientInfo = getSelectedClientInfo();

            if (clientInfo != null && clientInfo.isIndividualEnabled()) {
                if (clientInfo.hasFunds()) {
                    if (OrderManager.getInstance().isFormattedCurrency()) {
                        String money = PaymentManager.getInstance().formatAmount(clientInfo.getBalance());

                        individualView.setAmount(money);
                    } else {
                        String money = PaymentManager.getInstance().formatPriceWithCurrency(clientInfo.getBalance());

                        String moneyTitle = getResources().getString(R.string.funds_filling_screen_amount_title);

                        individualView.setAmount(String.format(moneyTitle, money));
                    }
                } else {
                    individualView.setAmount(null);
                }
            }
        }
    }

    /**
     * Priority: standard promo title, then bonus promo title, then an unapplied promo code's
     * title, else the default text; custom titles are uppercased.
     */
    private void updateReferralTitle() {
        if (promoView != null) {
            PromoCodeProvider promoManager = PromoCodeProvider.getInstance();

            if (promoManager.isStandardPromo()) {
                promoView.setTitle(promoManager.getPromoTitle().toUpperCase());
            } else if (promoManager.isBonusPromo()){
                promoView.setTitle(promoManager.getBonusTitle().toUpperCase());
            } else if (promoManager.hasPromoCode() && !promoManager.isPromoApplied()) {
                promoView.setTitle(promoManager.getPromoTitle().toUpperCase());
            } else {
                promoView.setTitle(R.string.link_to_payment_option_promo_title);
            }
        }
    }

    /**
     * Bold "used" subtitle for a bonus promo or an unapplied non-empty promo code; otherwise the
     * plain menu subtitle.
     */
    private void updateReferralSubtitle() {
        if (promoView != null) {
            PromoCodeProvider promoManager = PromoCodeProvider.getInstance();
            String promoCode = promoManager.getPromoCode();

            if ((promoManager.hasPromoCode() && !promoManager.isPromoApplied() && !TextUtils.isEmpty(promoCode)) || promoManager.isBonusPromo()) {
                promoView.setSubtitle(R.string.link_to_payment_option_promo_used_subtitle_no_value);
                promoView.setSubtitleTypeFaceBold(true);
            } else {
                promoView.setSubtitle(R.string.menu_payment_item_subtitle);
                promoView.setSubtitleTypeFaceBold(false);
            }
        }
    }


    /**
     * Stops spinners and fills amounts on visible cashless rows; isUserDataLoaded turns true
     * whenever individualView exists, visible or not.
     */
    private void updateProgressState() {
        if (entityView != null && entityView.getVisibility() == View.VISIBLE) {
            entityView.setProgress(false);

            updateEntityAmount();
        }

        if (individualView != null) {
            isUserDataLoaded = true;

            if (individualView.getVisibility() == View.VISIBLE) {
                individualView.setProgress(false);

                updateIndividualAmount();
            }
        }
    }

    /**
     * Types passed to selectPaymentType and to the listener; SBER is a card whose selection is
     * tracked by card id.
     */
    public enum PaymentType {
        CASH,
        CASHLESS,
        CARD,
        QR,
        GP,
        SBER
    }

    /**
     * Callbacks to the host screen; every call is made on the main thread from this view's
     * handlers.
     */
    public interface Listener {
        void updateScrollButtons(boolean showPreviousButton, boolean showNextButton);
        void openBonuses();
        void refreshBalance();
        void onPaymentOptionsChanged();
        void openCodes();
        void openAuthorization(String authorizationPath);
        void onPaymentTypeSelected(PaymentType type);
        void openAddFunds();
        void openEntityFunds();
        void openFamilyAccount();
    }
}
