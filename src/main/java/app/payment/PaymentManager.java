/*
 * Holds the payment state of the order being made and wraps the remote payment calls in RxJava
 * types. One lazily built instance owns a mutable PaymentOptions (amounts, chosen method and card,
 * bonuses, tips, crew limits, the latest Google Pay transaction) together with a few flags and
 * subjects. Most other methods forward to the static stores PaymentSettings, PaymentConfig,
 * PaymentServer and CardStorage, or to the remote helpers PaymentRepository, GpayTransactions and
 * CashlessTransactions. Most network calls run only on subscription, and the polling variants ask
 * again every three seconds until disposed. Per-order helpers read the current order from
 * OrderManager and often the session id from SessionManager, and most of them do nothing without
 * an order.
 */
package app.payment;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ordermodels.Order;

import locale.LocaleManager;

import clients.ClientInfoProvider;

import session.UserSession;

import session.SessionManager;

import logging.AppLogger;

import api.BankListLoader;
import api.PaymentRepository;

import prefs.CardStorage;
import prefs.PaymentConfig;
import prefs.PaymentServer;
import prefs.PaymentSettings;

import gpay.GatewayConfig;
import gpay.GatewayRequest;

import verification.PaymentVerifier;

import transactions.AmountFormatter;
import transactions.CashlessTransactions;
import transactions.GpayTransactions;
import transactions.PaymentParams;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import config.AppConfig;

import flags.PaymentFlags;

import calc.CalcRepository;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.client_info_provider.models.DefaultClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardBinding;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayPaymentRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayReadyRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentMethod;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentRecord;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentResult;
import ru.zenrenix.taxophone.provider.payment_provider.models.PriceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.VerificationRequest;

import ordering.OrderManager;

public class PaymentManager {

    /**
     * Assigned once under the class lock in getInstance. Being volatile, a thread that skips the
     * lock on the first null check still sees a fully built manager.
     */
    private static volatile PaymentManager instance;
    /**
     * Static, so it applies to the whole process and outlives resetState, which rebuilds only
     * instance fields.
     */
    private static boolean paymentEnabled = false;

    /**
     * Replaced wholesale by resetOptions and resetState, so callers should fetch it through
     * getPaymentOptions each time instead of keeping a reference across those calls.
     */
    private PaymentOptions paymentOptions;

    /**
     * The three values below are only stored and returned through their accessors; resetState sets
     * each back to null.
     */
    private String orderId;
    private String paymentCode;
    private String cardToken;

    /**
     * True from the start of loadCardsInBackground until onRequestResult runs or the load fails;
     * read through isLoadingCards.
     */
    private boolean loadingCards = false;

    /** A card went to be added on the bank's own page: its screen loads the cards again on return. */
    private boolean reloadRequired = false;

    /**
     * A new subject for each loadCardsInBackground call, null before the first one and after
     * resetState. As a PublishSubject it gives a result only to subscribers present when the
     * result is pushed.
     */
    private PublishSubject<Boolean> cardsLoadSubject;

    /**
     * Raised by bindCard and prepareCardAdding and lowered when the removal finishes or fails. The
     * subject is a ReplaySubject after bindCard and a PublishSubject after prepareCardAdding, so
     * whether a late subscriber sees earlier events depends on which call created it.
     */
    private boolean cardBindInProgress;
    private Subject<Boolean> cardBindSubject;

    /**
     * Both taken from the gateway config built in the constructor; resetState sets them to null,
     * and only the constructor assigns them.
     */
    private PaymentsClient paymentsClient;

    private GatewayConfig gatewayClient;

    /**
     * Read in filterCards: with an empty fetched list and this flag set, no fallback selection is
     * made and the list goes to syncSelectedCard, which returns at once for an empty list.
     */
    private boolean cashlessRequired;

    /**
     * Handed out by getCardsSubject; resetState swaps in a new subject, so earlier subscribers
     * stop receiving its events.
     */
    private PublishSubject<Boolean> cardsSubject = PublishSubject.create();

    private AmountFormatter counter = new AmountFormatter();

    /**
     * Set directly or by refreshGooglePayAvailability, which copies isGpayAvailable into it.
     */
    private boolean gpayRequired;

    /**
     * Together with the merchant check, decides the flag that createCardTransaction passes to
     * PaymentRepository.bindCard.
     */
    private boolean sberEnabled;

    private boolean cardAuthorizationPending;
    /** The gate's page where the bank confirms the payment in progress (PaymentAuthActivity). */
    private String confirmationPath;

    /**
     * Set only by savePaymentRecord and cleared by clearPendingPayment; resetState leaves it
     * alone. isPaymentPending, isPaymentRetryRequired and getPendingPaymentId all read it.
     */
    private PaymentRecord paymentRecord;
    /**
     * Only written through their setters and, like the flags below, kept across resetState.
     */
    private boolean auctionPayment;
    private double auctionAmount;
    private boolean cardAdded;

    /**
     * The gateway config has to be initialised with the merchant request before its payments
     * client is read, so the order of these steps matters. The merchant id and key come from
     * PaymentSettings at the moment getInstance first runs, and the gateway is configured only
     * this once.
     */
    private PaymentManager() {
        paymentOptions = new PaymentOptions();
        gatewayClient = new GatewayConfig();
        gatewayClient.init(createPaymentsConfig());
        paymentsClient = gatewayClient.getPaymentsClient();
    }

    /**
     * Double-checked locking: the unlocked check keeps later calls free of the lock, and the
     * second check inside the lock stops two threads that both saw null from building two
     * managers.
     */
    public static PaymentManager getInstance() {
        if (instance == null) {
            synchronized (PaymentManager.class) {
                if (instance == null) {
                    instance = new PaymentManager();
                }
            }
        }
        return instance;
    }

    public PaymentOptions getPaymentOptions() {
        return paymentOptions;
    }

    /**
     * These getters read the static config and settings stores on every call and cache nothing, so
     * a value changed in the stores shows up at once.
     */
    public String getSecurityKey() {
        return PaymentConfig.getSecurityKey();
    }

    public double getAmountMultiplier() {
        return PaymentConfig.getAmountMultiplier();
    }

    public String getPaymentSession() {
        return PaymentSettings.getPaymentSession();
    }

    public String getPaymentPhoneNumber() {
        return PaymentSettings.getPaymentPhoneNumber();
    }

    public String getPaymentMerchant() {
        return PaymentSettings.getPaymentMerchant();
    }

    public String getMerchantName() {
        return PaymentSettings.getMerchantName();
    }

    public int getPaymentType() {
        return PaymentSettings.getPaymentType();
    }

    public String getPaymentUnits() {
        return PaymentSettings.getPaymentUnits();
    }

    public double getMinPaymentAmount() {
        return PaymentConfig.getMinPaymentAmount();
    }

    public double getPaymentCoefficient() {
        return PaymentConfig.getPaymentCoefficient();
    }

    /**
     * Writes the static field, so every caller in the process sees the new value.
     */
    public void setPaymentEnabled(boolean enabled) {
        paymentEnabled = enabled;
    }

    public boolean isPaymentEnabled() {
        return paymentEnabled;
    }

    /**
     * These three look up PaymentServer by the current order's id and answer false whenever
     * OrderManager has no order.
     */
    public boolean isOrderPaid() {
        Order order = OrderManager.getInstance().getOrder();
        return order != null && PaymentServer.isOrderPaid(order.getId());
    }

    public boolean isOrderCompleted() {
        Order order = OrderManager.getInstance().getOrder();
        return order != null && PaymentServer.isOrderCompleted(order.getId());
    }

    public boolean isOrderCanceled() {
        Order order = OrderManager.getInstance().getOrder();
        return order != null && PaymentServer.isOrderCanceled(order.getId());
    }

    /**
     * Unlike its neighbours, this passes the order id to PaymentServer as a string.
     */
    public boolean hasOrderPayment() {
        Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            return PaymentServer.hasOrderPayment(String.valueOf(order.getId()));
        }
        return false;
    }

    /**
     * A null order gives false and is never passed on; setOrderProcessing below ignores a null
     * order the same way.
     */
    public boolean isOrderProcessing(Order order) {
        if (order != null) {
            return PaymentServer.isOrderProcessing(order.getId());
        }
        return false;
    }

    public void setOrderProcessing(Order order) {
        if (order != null) {
            PaymentServer.setOrderProcessing(order.getId());
        }
    }

    /**
     * Outside the gateway type accepted by isBisysGateway, emits PaymentMethod.empty() without a
     * network call and without touching the options. Otherwise the card info is fetched on
     * subscription and stored as the options' payment method before it is emitted.
     */
    public Single<PaymentMethod> fetchCardForPayment(String card) {
        if (!isBisysGateway()) {
            return Single.just(PaymentMethod.empty());
        }
        return Single.fromCallable(() -> fetchCardInfo(card))
            .map(this::applyPaymentRecord);
    }

    /**
     * Runs inside the chain for its side effect: the fetched method becomes the options' payment
     * method and is then passed on unchanged.
     */
    private PaymentMethod applyPaymentRecord(PaymentMethod record) throws Exception {
        setPaymentRecord(record);
        return record;
    }

    /**
     * Chooses one of three paths. An order with Google Pay pending (OrderManager.isGpayPending)
     * takes getGpayTransactionFlow. Otherwise cashless-only mode outside recovery takes
     * getGpayTransactionFlowAlt. Anything else emits EMPTY_TRAN with no call. Example: nothing
     * pending, cashless mode on, online pay selected, recovery off → the alternate flow.
     */
    public Single<GpayTransaction> getGpayTransactionObservable() {
        PaymentManager paymentManager = getInstance();
        OrderManager orderManager = OrderManager.getInstance();

        if (orderManager.isGpayPending()) {
            return paymentManager.getGpayTransactionFlow();
        }

        if (!paymentManager.isCashlessRecoveringMode() && paymentManager.isCashlessOnlyMode() && paymentManager.isCashlessMode()) {
            return paymentManager.getGpayTransactionFlowAlt();
        }

        return Single.just(GpayTransaction.EMPTY_TRAN);
    }

    /** Hands the Google Pay token over with the payment options, which the backend then checks. */
    public Single<PaymentResult> confirmTransaction(String paymentToken) {
        // The token is stored on the shared options before the check and stays there even if the
        // check fails. If the options hold no Google Pay transaction, checkPaymentOptions answers
        // true at once, so this emits a PaymentResult built from true without any request.
        paymentOptions.setGooglePayToken(paymentToken);
        return checkPaymentOptions().map(PaymentResult::new);
    }

    /** True once the payment the created order needs has been checked. */
    public Single<Boolean> loadOrderResult() {
        // A failing check ends in onError. A check that answers false still yields TRUE, because
        // ignoreElement drops the Boolean and only completion matters.
        return getPaymentCompletable().toSingleDefault(Boolean.TRUE);
    }

    /**
     * && binds tighter than ||, so the check runs in two cases. In the first, Google Pay is
     * selected, an order exists, cashless is not disabled and a transaction is stored. In the
     * second, the mode is cashless-only outside recovery. In any other case the Completable
     * finishes at once.
     */
    public io.reactivex.Completable getPaymentCompletable() {
        PaymentManager paymentManager = getInstance();
        OrderManager orderManager = OrderManager.getInstance();

        GpayTransaction tran = paymentManager.getPaymentOptions().getGpayTransaction();

        if (paymentManager.getPaymentOptions().isGpaySelected()
                && orderManager.getOrder() != null
                && !paymentManager.isCashlessDisabled()
                && tran != null
                ||
                !paymentManager.isCashlessRecoveringMode() && paymentManager.isCashlessOnlyMode() && paymentManager.isCashlessMode()) {

            return paymentManager.checkPaymentOptions().ignoreElement();
        }

        return io.reactivex.Completable.complete();
    }

    public Single<Boolean> verifyCard(VerificationRequest request) {
        // PaymentVerifier runs only on subscription, on the subscriber's thread unless subscribeOn
        // is added; its exceptions arrive as onError.
        return Single.fromCallable(() -> verifyPayment(request));
    }

    private static Boolean verifyPayment(VerificationRequest request) throws Exception {
        return PaymentVerifier.verify(request);
    }

    public Single<GpayTransaction> getGpayTransactionFlow() {
        // The request is built now, on the calling thread: the plain payment request when
        // OrderManager has no order yet, the order-bound one when it has. Only the fetch is
        // deferred to subscription.
        GpayPaymentRequest request = OrderManager.getInstance().getOrder() == null ? getGpayRequest() : getGpayRequestFallback();

        return Single.fromCallable(() -> fetchGpayTransaction(request))
                .map(this::handleGpayTransaction);
    }

    private GpayPaymentRequest getGpayRequest() {
        return CashlessTransactions.createPaymentRequest();
    }

    private GpayPaymentRequest getGpayRequestFallback() {
        return CashlessTransactions.createOrderPaymentRequest();
    }

    private static GpayTransaction fetchGpayTransaction(GpayPaymentRequest request) throws Exception {
        // The true flag marks this as the main flow; the alternate flow passes false with its own
        // request builders.
        return CashlessTransactions.getTransaction(request, true);
    }

    private GpayTransaction handleGpayTransaction(GpayTransaction gpayTran) throws Exception {
        // The transaction is kept only while Google Pay is the selected method. It is then set on
        // the options, which lets checkPaymentOptions find it, and persisted as JSON through
        // PaymentServer. With any other selection it is emitted but not stored.
        if (paymentOptions.isGpaySelected() && gpayTran != null) {
            paymentOptions.setGpayTransaction(gpayTran);
            // Only instance, non-transient, non-final fields are serialized
            saveGpayJson(new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create().toJson(gpayTran));
        }

        return gpayTran;
    }

    public Single<GpayTransaction> getGpayTransactionFlowAlt() {
        // Built like getGpayTransactionFlow, but from the alternate request builders. Its handler
        // keeps the result only when online pay is selected, not Google Pay.
        GpayPaymentRequest request = OrderManager.getInstance().getOrder() == null ? getGpayPaymentRequest() : getGpayPaymentRequestTest();

        return Single.fromCallable(() -> fetchGpayTransactionAlt(request))
                .map(this::handleGpayTransactionAlt);
    }

    private GpayPaymentRequest getGpayPaymentRequest() {
        return CashlessTransactions.createAltPaymentRequest();
    }

    private GpayPaymentRequest getGpayPaymentRequestTest() {
        return CashlessTransactions.createAltOrderPaymentRequest();
    }

    private static GpayTransaction fetchGpayTransactionAlt(GpayPaymentRequest request) throws Exception {
        return CashlessTransactions.getTransaction(request, false);
    }

    private GpayTransaction handleGpayTransactionAlt(GpayTransaction gpayTran) throws Exception {
        if (paymentOptions.isOnlinePaySelected() && gpayTran != null) {
            paymentOptions.setGpayTransaction(gpayTran);
            saveGpayJson(new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create().toJson(gpayTran));
        }

        return gpayTran;
    }

    private void saveGpayJson(String json) {
        PaymentServer.saveGpayJson(json);
    }

    /**
     * defer builds a fresh interval for each subscriber, so each subscriber starts its own
     * polling. The stream never completes on its own and keeps asking until disposed. The first
     * poll throwing, or resolving to null, ends it with an error.
     */
    public Flowable<PaymentResult> loadPaymentRecordSingle(Order order, boolean check) {
        return Flowable.defer(() -> loadPaymentRecordAsync(order, check));
    }

    // Polls every 3 seconds
    private org.reactivestreams.Publisher loadPaymentRecordAsync(Order order, boolean check) throws Exception {
        // Flowable.interval emits on RxJava's computation scheduler by default, so every lookup
        // runs there. It signals MissingBackpressureException if a tick is due and the downstream
        // has not requested an item.
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(x -> loadPaymentRecordRetry(order, check, x));
    }

    /**
     * The tick count is ignored; every tick asks again for the same order with the same flag.
     */
    private PaymentRecord loadPaymentRecordRetry(Order order, boolean check, Long time) throws Exception {
        return resolvePaymentRecord(order, check);
    }

    public Single<PaymentRecord> loadPaymentRecordObservable(Order order, boolean check) {
        // One lookup, after which the record is replaced by the Single that
        // GpayTransactions.validate returns. A null order resolves to null, which fromCallable
        // rejects with a NullPointerException before validate is reached.
        return Single.fromCallable(() -> loadPaymentRecord(order, check)).flatMap(GpayTransactions::validate);
    }

    private PaymentRecord loadPaymentRecord(Order order, boolean check) throws Exception {
        return resolvePaymentRecord(order, check);
    }

    /**
     * The account-based lookup is used only when the order names a client with a positive id that
     * ClientInfoProvider knows and that has an account. Every other case, an unknown client id
     * included, falls back to the plain order lookup. Example: client id 0 →
     * GpayTransactions.getRecord(order, check).
     */
    private PaymentRecord resolvePaymentRecord(Order order, boolean check) throws IOException, IllegalArgumentException {
        if (order == null) return null;

        int clientId = order.getClientId();
        if (clientId > 0) {
            ClientInfo clientInfo = ClientInfoProvider.getInstance().getClient(clientId);
            if (clientInfo != null) {
                return clientInfo.hasAccount()
                        ? GpayTransactions.getAccountRecord(clientInfo.getAccountId(), order, check)
                        : GpayTransactions.getRecord(order, check);
            }
        }

        return GpayTransactions.getRecord(order, check);
    }

    public Flowable<PaymentResult> fetchPaymentByAmountAsync(String code, double amount) {
        // The static lookup runs when defer's supplier runs, so each subscriber triggers its own
        // request and gets exactly one item.
        return Flowable.defer(() -> fetchPaymentByAmount(code, amount));
    }

    private static org.reactivestreams.Publisher fetchPaymentByAmount(String code, double amount) throws Exception {
        return Flowable.just(GpayTransactions.getRecordByAmount(code, amount));
    }

    public Flowable<PaymentResult> fetchPaymentByAmountCode(String code, String payCode, double amount) {
        // Same as fetchPaymentByAmountAsync, with the pay code passed as an extra argument to the
        // lookup.
        return Flowable.defer(() -> fetchPaymentByAmountAndMethod(code, payCode, amount));
    }

    private static org.reactivestreams.Publisher fetchPaymentByAmountAndMethod(String code, String payCode, double amount) throws Exception {
        return Flowable.just(GpayTransactions.getRecordByAmount(code, payCode, amount));
    }

    public Single<PaymentRecord> loadPaymentRecordRx(Order order, boolean check) {
        // One-shot lookup with no validation step; a null order fails with a NullPointerException,
        // because fromCallable cannot emit null.
        return Single.fromCallable(() -> getBasicTransaction(order, check));
    }

    private PaymentRecord getBasicTransaction(Order order, boolean check) throws Exception {
        return resolvePaymentRecord(order, check);
    }

    /**
     * Polls like loadPaymentRecordSingle, but each record also updates PaymentServer through
     * handleTransactionResult. The stream does not stop when the record turns final, so the
     * subscriber must dispose it, or the final status is written again every three seconds.
     */
    public Flowable<PaymentResult> loadPaymentRecordFlow(Order order, boolean check) {
        return Flowable.defer(() -> retryTransaction(order, check));
    }

    private org.reactivestreams.Publisher retryTransaction(Order order, boolean check) throws Exception {
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(x -> getTransactionRetry(order, check, x))
                .map(gpayPayment -> handleTransactionResult(order, gpayPayment));
    }

    private PaymentRecord getTransactionRetry(Order order, boolean check, Long time) throws Exception {
        return resolvePaymentRecord(order, check);
    }

    /**
     * A pending record changes nothing. A final unsuccessful record has its status saved for the
     * order, and a successful one clears the order's stored payment and card.
     */
    private static PaymentRecord handleTransactionResult(Order order, PaymentRecord wrapper) throws Exception {
        if (!wrapper.isPending()) {
            if (!wrapper.isSuccess()) {
                PaymentServer.saveStatus(order.getId(), wrapper.getStatus());
            } else {
                PaymentServer.clearOrderPayment(order.getId());
                PaymentServer.clearOrderCard(order.getId());
            }
        }

        return wrapper;
    }

    /**
     * Asks GpayTransactions.getCashless with the same id immediately and then every three seconds
     * until disposed. Repeated, unchanged transactions are emitted each time.
     */
    public Flowable<CashlessTransaction> pollCashlessTransaction(String paymentId) {
        return Flowable.defer(() -> pollCashlessTransactionAsync(paymentId));
    }

    private static org.reactivestreams.Publisher pollCashlessTransactionAsync(String paymentId) throws Exception {
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(x -> fetchCashlessTransactionRetry(paymentId, x));
    }

    private static CashlessTransaction fetchCashlessTransactionRetry(String paymentId, Long time) throws Exception {
        return GpayTransactions.getCashless(paymentId);
    }

    /**
     * BankListLoader.load runs on subscription; its result or exception becomes the Single's
     * outcome.
     */
    public Single<String> loadSbpStatus() {
        return Single.fromCallable(BankListLoader::load);
    }

    /**
     * The client and its needsCalcSync flag are read when this method is called, not on
     * subscription. In applyPaymentSettings and applyPaymentCorrection the choice is therefore
     * made before the parameters are sent. The Single from CalcRepository is reduced to
     * completion, and its value is dropped.
     */
    private io.reactivex.Completable getSyncCompletable(boolean calc) {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getCurrentClient();
        if (clientInfo != null && calc && clientInfo.needsCalcSync()) {
            return CalcRepository.getInstance().syncClient(clientInfo.getId()).ignoreElement();
        }
        return io.reactivex.Completable.complete();
    }

    public Double getPaymentAmount() {
        return paymentOptions.getAmount();
    }

    /**
     * getPaymentAmount returns a boxed Double, and unboxing it here throws NullPointerException
     * when the options hold no amount.
     */
    public double getTotalAmount() {
        return getPaymentAmount() + paymentOptions.getExtraAmount();
    }

    /**
     * Only a positive discount goes to the options. Anything else is returned unchanged: -5 gives
     * -5, 0 gives 0.
     */
    public double applyDiscount(double discount) {
        return paymentOptions != null && discount > 0.0 ? paymentOptions.getDiscountedAmount(discount) : discount;
    }

    /**
     * Same rule as applyDiscount, with the commission passed along to the options when the
     * discount is positive.
     */
    public double applyCommissionDiscount(double discount, double commission) {
        return paymentOptions != null && discount > 0.0 ? paymentOptions.getDiscountedAmount(discount, commission) : discount;
    }

    public String formatAmount(double amount) {
        return AmountFormatter.format(amount);
    }

    /**
     * Ids of 0 or below give an empty string without asking PaymentServer.
     */
    public String getOrderNumber(long orderId) {
        return orderId > 0 ? PaymentServer.getOrderNumber(orderId) : "";
    }

    public int getCardsCount() {
        return CardStorage.getCardsCount();
    }

    public void setCardLimit(long limit) {
        PaymentServer.setCardLimit(limit);
    }

    /**
     * The driver-keyed helpers below ignore ids of 0 or less: nothing is stored, and
     * isDriverCardChecked answers false.
     */
    public void setDriverLimit(long driverId) {
        if (driverId > 0) {
            PaymentServer.setDriverLimit(driverId);
        }
    }

    public void setDriverCardCheck(long driverId, boolean checkRequired) {
        if (driverId > 0) {
            PaymentServer.setDriverCardCheck(driverId, checkRequired);
        }
    }

    public boolean isDriverCardChecked(long driverId) {
        if (driverId > 0) {
            return PaymentServer.isDriverCardChecked(driverId);
        }
        return false;
    }

    /**
     * Both a positive driver id and a non-empty card id are needed; otherwise nothing is stored
     * and no error is raised.
     */
    public void saveDriverCard(long driverId, String cardId) {
        if (driverId > 0 && cardId != null && !cardId.isEmpty()) {
            PaymentServer.saveDriverCard(driverId, cardId);
        }
    }

    public void saveClientCard(long clientId, String cardId) {
        // The client id is stringified for PaymentServer, as in getClientCard and clearClientCard.
        if (cardId != null && !cardId.isEmpty() && clientId > 0) {
            PaymentServer.saveClientCard(String.valueOf(clientId), cardId);
        }
    }

    public void clearCardOrder(int clientId) {
        if (clientId > 0) {
            PaymentServer.clearCardOrder(clientId);
        }
    }

    /**
     * Gives null, not an empty string, for a non-positive id; containsCard and the callers'
     * isEmpty checks handle both.
     */
    public String getClientCard(int clientId) {
        return clientId > 0 ? PaymentServer.getClientCard(String.valueOf(clientId)) : null;
    }

    public void setClientCard(String cardId, int clientId) {
        // Only the card id is checked here; the client id goes to PaymentServer as given, whatever
        // its value.
        if (cardId != null && !cardId.isEmpty()) {
            PaymentServer.setClientCard(cardId, clientId);
        }
    }

    public void clearClientCard(int clientId) {
        if (clientId > 0) {
            PaymentServer.clearClientCard(String.valueOf(clientId));
        }
    }

    public String getCardType(int clientId) {
        return PaymentServer.getSelectedPaymentType(clientId);
    }

    public void deleteCardToken(String cardId) {
        PaymentServer.deleteCardToken(cardId);
    }

    public void setPaymentFlag(boolean flag) {
        // The order id and the current session id go together to PaymentServer; without an order
        // nothing is stored, and the readers below then answer false.
        Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            String session = SessionManager.getInstance().getSessionId();
            PaymentServer.setPaymentFlag(String.valueOf(order.getId()), session, flag);
        }
    }

    public boolean isCardBound() {
        Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            String session = SessionManager.getInstance().getSessionId();
            return PaymentServer.isCardBound(String.valueOf(order.getId()), session);
        }
        return false;
    }

    public void clearCardBinding() {
        Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            PaymentServer.clearCardBinding(order.getId());
        }
    }

    public boolean isCardVerified() {
        Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            String session = SessionManager.getInstance().getSessionId();
            return PaymentServer.isCardVerified(String.valueOf(order.getId()), session);
        }
        return false;
    }

    public String getPaymentNote(long orderId) {
        return PaymentServer.getPaymentNote(orderId);
    }

    /**
     * True only when the card saved for this order and session is among the stored client cards
     * and that card has its isSberCard flag set. Ids compare ignoring case. Without an order, a
     * session, a saved id or stored cards, the answer is false.
     */
    public boolean isCardSelected() {
        Order order = OrderManager.getInstance().getOrder();
        String session = SessionManager.getInstance().getSessionId();
        boolean selected = false;

        if (order != null && session != null) {
            String cardId = getCardIdForOrder(String.valueOf(order.getId()), session);
            if (cardId != null && !cardId.isEmpty()) {
                List<PaymentCard> clientCards = getClientCards();
                if (clientCards != null && !clientCards.isEmpty()) {

                    for (PaymentCard card : clientCards) {
                        if (card.getId().equalsIgnoreCase(cardId)) {
                            selected = card.isSberCard();
                            break;
                        }
                    }
                }
            }
        }

        return selected;
    }

    /**
     * False unless the merchant check passes; then true as soon as any stored client card has its
     * isSberCard flag set. Null entries are skipped.
     */
    public boolean hasDefaultCard() {
        if (!isSberbankMerchant()) {
            return false;
        }

        for (PaymentCard card : getClientCards()) {
            if (card != null && card.isSberCard()) {
                return true;
            }
        }

        return false;
    }

    public void setCardPaymentId(String paymentId) {
        // The raw id is stored first and is then parsed as a long for the limit, the order id and
        // the card link. A non-numeric id is logged, and no setter after the failed parse runs.
        // Example: "abc" stores only the string; "42" sets all four.
        PaymentServer.setCardPaymentId(paymentId);
        try {
            setCardLimit(Long.parseLong(paymentId));
            setOrderIdValue(Long.parseLong(paymentId));
            setCardLinkId(Long.parseLong(paymentId));
        } catch (Throwable throwable) {
            AppLogger.getInstance().logException(throwable);
        }
    }

    public void setCardCheckEnabled(boolean enabled) {
        // The order only gates the call; PaymentServer is not told which order it is.
        if (OrderManager.getInstance().getOrder() != null) {
            PaymentServer.setCardCheckEnabled(enabled);
        }
    }

    public void setCardCheck(boolean cardCheck) {
        Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            String session = SessionManager.getInstance().getSessionId();
            PaymentServer.setCardCheck(cardCheck, String.valueOf(order.getId()), session);
        }
    }

    public void setCardCheckResult(boolean cardCheck) {
        Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            PaymentServer.setCardCheckResult(order.getId(), cardCheck);
        }
    }

    /**
     * Acts only when the amount check is enabled and both options and a client exist. The check
     * counts as passed when the amount equals the limit amount or the client's balance exactly.
     * Doubles compare with ==, so an amount of 100.0 against a balance of 99.999 fails.
     */
    public void updateCardCheckResult() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getCurrentClient();
        PaymentOptions options = paymentOptions;
        if (options != null && clientInfo != null) {
            double amount = options.getAmount();
            boolean checkEnabled = paymentOptions.isAmountCheckEnabled();
            double limit = paymentOptions.getLimitAmount();
            double balance = clientInfo.getBalance();
            if (checkEnabled) {
                setCardCheckResult(amount == limit || amount == balance);
            }
        }
    }

    public void setOrderIdValue(long orderId) {
        PaymentServer.setOrderIdValue(orderId);
    }

    public void setCardLinkId(long cardLinkId) {
        PaymentServer.setCardLinkId(cardLinkId);
    }

    public void saveCardToken(long orderId, String token) {
        PaymentServer.saveCardToken(String.valueOf(orderId), token);
    }

    public void saveCardId(String cardId) {
        PaymentServer.saveCardId(cardId);
    }

    public void saveOrderState() {
        Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            String session = SessionManager.getInstance().getSessionId();
            PaymentServer.saveCardToken(String.valueOf(order.getId()), session);
        }
    }

    public void clearOrderState() {
        Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            PaymentServer.clearOrderState(order.getId());
        }
    }

    public void setClientId(long clientId) {
        PaymentServer.clearOrderPayment(clientId);
    }

    public void setClientPhone(String phone) {
        PaymentServer.setClientPhone(phone);
    }

    public void clearOrderCard(Order order) {
        if (order != null) {
            PaymentServer.clearOrderCard(order.getId());
        }
    }

    /**
     * Null until bindCard or prepareCardAdding first runs, and again after resetState.
     */
    public Subject<Boolean> getCardBindSubject() {
        return cardBindSubject;
    }

    public boolean isGpayRequired() {
        return gpayRequired;
    }

    public void setGpayRequired(boolean required) {
        gpayRequired = required;
    }

    /**
     * With no options or no stored Google Pay transaction, answers true without a call. Otherwise
     * the ready request is built now, the readiness check runs on subscription, and a true answer
     * saves the current order's id.
     */
    public Single<Boolean> checkPaymentOptions() {
        PaymentOptions options = getInstance().getPaymentOptions();

        if (options == null || options.getGpayTransaction() == null) {
            return Single.just(Boolean.TRUE);
        }

        GpayReadyRequest request = getGpayCardRequest();
        return Single.fromCallable(() -> checkGpayStatus(request))
                .map(this::onCardBound);
    }

    private GpayReadyRequest getGpayCardRequest() {
        return CashlessTransactions.createReadyRequest();
    }

    private static Boolean checkGpayStatus(GpayReadyRequest request) throws Exception {
        return CashlessTransactions.isReady(request);
    }

    /**
     * The order is read again when the answer arrives; if it is gone by then, nothing is saved and
     * the answer still passes on.
     */
    private Boolean onCardBound(Boolean bound) throws Exception {
        if (bound) {
            Order order = OrderManager.getInstance().getOrder();
            if (order != null) {
                saveCardId(String.valueOf(order.getId()));
            }
        }
        return bound;
    }

    /**
     * Built once in the constructor; later changes to the merchant settings do not reach this
     * gateway config.
     */
    private GatewayRequest createPaymentsConfig() {
        return new GatewayRequest(getMerchantId(), getPaymentKey(), null);
    }

    public void clearSessionCache() {
        PaymentCache.clear();
    }

    public String getCardIdForOrder(String orderId, String session) {
        return PaymentServer.getCardIdForOrder(orderId, session);
    }

    /**
     * The smaller of the options' maximum and current amount, for example max 500 and amount 320
     * give 320; 0.0 without options.
     */
    public double getMaxPaymentAmount() {
        return paymentOptions != null
                ? Math.min(paymentOptions.getMaxAmount(), paymentOptions.getAmount())
                : 0.0;
    }

    /**
     * -1.0 means no limit applies: there are no options, or the current client has limits off (or
     * the defaults do, when no client is loaded). Otherwise the limit is the one for the session's
     * crew type, looked up as id 0 when no crew type is chosen.
     */
    public double getPaymentLimit() {
        return paymentOptions != null && getClientInfoOrDefault().isLimitEnabled()
                ? paymentOptions.getCrewLimit(getCurrentCrewTypeId())
                : -1.0;
    }

    public double getPaymentLimitByCrew(CrewType crewType) {
        // Same rule as getPaymentLimit for a given crew type; a null crew type is looked up as id
        // 0.
        if (paymentOptions == null || !getClientInfoOrDefault().isLimitEnabled()) {
            return -1.0;
        }

        int crewId = crewType != null
                ? crewType.getId()
                : 0;

        return paymentOptions.getCrewLimit(crewId);
    }

    private int getCurrentCrewTypeId() {
        CrewType crewType = UserSession.getInstance().getCrewType();

        return crewType != null
                ? crewType.getId()
                : 0;
    }

    /**
     * Never null, so callers can ask isLimitEnabled without a check; DefaultClientInfo answers
     * while no client is loaded.
     */
    private ClientInfo getClientInfoOrDefault() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getCurrentClient();

        return clientInfo != null
                ? clientInfo
                : new DefaultClientInfo();
    }

    /**
     * Tips live in the options' limit amount, the same field that setTipsAmount,
     * setPaymentAmountCapped and capPaymentAmount write.
     */
    public double getTipsAmount() {
        return paymentOptions != null
                ? paymentOptions.getLimitAmount()
                : 0.0;
    }

    public PublishSubject<Boolean> getCardsLoadSubject() {
        return cardsLoadSubject;
    }

    public boolean isCashlessDisabled() {
        return PaymentSettings.isCashlessDisabled();
    }

    public boolean isCardBindInProgress() {
        return cardBindInProgress;
    }

    /**
     * The lookup runs on subscription, and its record is emitted three seconds later on the
     * computation scheduler that delay uses by default. delay(long, TimeUnit) does not hold back
     * an error: it arrives at once.
     */
    public Observable<PaymentRecord> loadPaymentWithTimeout(String code) {
        return Observable.defer(() -> fetchCardPayment(code))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    private static ObservableSource fetchCardPayment(String code) throws Exception {
        return Observable.just(GpayTransactions.getPaymentRecord(code));
    }

    public PublishSubject<Boolean> getCardsSubject() {
        return cardsSubject;
    }

    public Single<PaymentRecord> loadTransactionWithCode(String txId, String apiKey) {
        // The record for the transaction id is fetched with the given key on subscription and then
        // replaced by the Single from GpayTransactions.validate.
        return Single.fromCallable(() -> fetchTransaction(txId, apiKey))
                .flatMap(GpayTransactions::validate);
    }

    private static PaymentRecord fetchTransaction(String txId, String apiKey) throws Exception {
        return GpayTransactions.getTransaction(txId, apiKey);
    }

    /**
     * Creates the tips transaction on subscription; it is not stored in the options.
     */
    public Single<TipsTransaction> createTipsTransaction(String orderId, double amount) {
        return Single.fromCallable(() -> fetchTipsTransaction(orderId, amount));
    }

    private static TipsTransaction fetchTipsTransaction(String orderId, double amount) throws Exception {
        return GpayTransactions.createTips(orderId, amount);
    }

    /**
     * Asks for the tips transaction immediately and every three seconds until disposed, each
     * subscriber with its own interval.
     */
    public Flowable<TipsTransaction> fetchTipsTransactionSingle(String paymentId) {
        return Flowable.defer(() -> fetchTipsTransactionAsync(paymentId));
    }

    private static org.reactivestreams.Publisher fetchTipsTransactionAsync(String paymentId) throws Exception {
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(x -> fetchTipsTransactionRetry(paymentId, x));
    }

    private static TipsTransaction fetchTipsTransactionRetry(String paymentId, Long time) throws Exception {
        return GpayTransactions.getTips(paymentId);
    }

    private static PaymentRecord createPaymentByAmount(String id, double amount) throws Exception {
        return GpayTransactions.applyTips(id, amount);
    }

    private static CashlessTransaction createCashlessTransactionNoCard(CashlessRequest req) throws Exception {
        return CashlessTransactions.pay(req, null);
    }

    /**
     * Applies the tips through GpayTransactions.applyTips, copies the amount the server returns
     * into the options, and emits the same order object it was given.
     */
    public Single<Order> applyTipsAmount(Order order, String id, double amount) {
        return Single.fromCallable(() -> createPaymentByAmount(id, amount))
                .map(payment -> applyPaymentAmount(order, payment));
    }

    /**
     * The amount arrives as a string. An unparseable value is logged, the options keep their
     * earlier server amount, and the order still passes on. Example: "12.50" stores 12.5, while
     * "12,50" throws NumberFormatException, which is only logged.
     */
    private static Order applyPaymentAmount(Order order, PaymentRecord payment) throws Exception {
        if (payment.getAmount() != null) {
            PaymentOptions options = getInstance().paymentOptions;
            if (options != null) {
                try {
                    options.setServerAmount(Double.parseDouble(payment.getAmount()));
                } catch (NullPointerException | NumberFormatException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }

        return order;
    }

    public Single<CardBinding> createCardBinding(CardForGate card) {
        // The deep link string is read from resources when this method is called; the repository
        // call waits for subscription.
        String sberUrl = TaxophoneApplication.getApplication().getString(R.string.sber_deeplink);

        return Single.fromCallable(() -> createCardTransaction(card, sberUrl))
                .map(binding -> requireNonNullResult(binding));
    }

    private CardBinding createCardTransaction(CardForGate card, String sberUrl) throws Exception {
        // The flag is true only when the merchant check passes and setSberEnabled(true) was
        // called; the deep link is passed either way.
        return PaymentRepository.bindCard(card, isSberbankMerchant() && sberEnabled, sberUrl);
    }

    private static CardBinding requireNonNullResult(CardBinding value) throws Exception {
        if (value == null) {
            throw new IOException();
        }

        return value;
    }

    /**
     * Adds the card through the repository with the phone number, then passes the returned card to
     * CardStorage.add before emitting it, so no separate reload is needed to store it.
     */
    public Single<PaymentCard> createCardAccount(CardForGate card, String phone) {
        return Single.fromCallable(() -> createCardFromGate(card, phone))
                .map(result -> validateCard(result));
    }

    private static PaymentCard createCardFromGate(CardForGate card, String phone) throws Exception {
        return PaymentRepository.addCard(card, phone);
    }

    private static PaymentCard validateCard(PaymentCard result) throws Exception {
        if (result == null) {
            throw new IOException();
        }

        CardStorage.add(result);

        return result;
    }

    private static PaymentMethod fetchCardInfo(String payTransId) throws Exception {
        return GpayTransactions.getPaymentMethod(payTransId);
    }

    public String getDeviceIdentifier(Context context) {
        return AmountFormatter.getDeviceId(context);
    }

    /**
     * One request per client that has an account, account cards enabled and a non-empty account
     * id; all other clients are skipped. Single.merge emits each client's list as its Single
     * succeeds and completes after the last one, and one failure ends the whole Flowable. No
     * clients, or none eligible, give a single empty list. Example: three clients with two
     * eligible → two lists.
     */
    public Flowable<List<PaymentCard>> loadCardsForAllClients(boolean showDialog) {
        List<ClientInfo> clients = ClientInfoProvider.getInstance().getClients();

        if (clients == null || clients.isEmpty()) {
            return Flowable.just(new ArrayList<>());
        }

        List<Single<List<PaymentCard>>> tasks = new ArrayList<>();

        for (ClientInfo client : clients) {
            if (client != null && client.hasAccount() && client.isAccountCardsEnabled() && client.getAccountId() != null && !client.getAccountId().isEmpty()) {
                tasks.add(loadCardList(showDialog, client.getAccountId()));
            }
        }

        if (!tasks.isEmpty()) {
            return Single.merge(tasks);
        }

        return Flowable.just(new ArrayList<>());
    }

    /**
     * The account id travels under the name deviceId; it keys both the repository request and the
     * account cards saved in CardStorage.
     */
    private Single<List<PaymentCard>> loadCardList(boolean showDialog, String deviceId) {
        return Single.fromCallable(() -> fetchCardsForClient(showDialog, deviceId))
                .map(cards -> processCardsForClient(deviceId, cards));
    }

    private static List fetchCardsForClient(boolean showDialog, String deviceId) throws Exception {
        return PaymentRepository.loadAccountCards(showDialog, deviceId, false);
    }

    private List processCardsForClient(String deviceId, List<PaymentCard> cards) throws Exception {
        // With card checking off, the fetched list is emptied before saving, so the account is
        // stored with no cards. syncClientCards then drops every saved client card that no longer
        // appears in its list.
        if (!isCardCheckRequired()) {
            cards.clear();
            CardStorage.saveAccountCards(deviceId, cards);
            syncClientCards();
        } else {
            CardStorage.saveAccountCards(deviceId, cards);
            // The owner of the account is looked up so that its saved payment choice can be
            // checked against the fresh cards.
            ClientInfo target = ClientInfoProvider.getInstance().getClientByAccount(deviceId);
            int orderClient = ClientInfoProvider.getInstance().getCurrentClientId();
            if (target != null && !cards.isEmpty()) {
                String cardId = PaymentManager.getInstance().getClientCard(target.getId());
                String action = getCardType(target.getId());
                // A saved type of "card" counts only if the saved card id is still among the
                // fetched cards, ignoring case; otherwise the type is treated as unset.
                if (action.equalsIgnoreCase("card")) {
                    boolean found = false;
                    for (PaymentCard card : cards) {
                        if (card != null && card.getId().equalsIgnoreCase(cardId)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) action = null;
                }
                // With no usable saved type, the first fetched card becomes the client's card and
                // "card" its source. Example: type "card" and saved id "A" with fetched cards [B,
                // C] → B. A saved type such as "cash" is left alone.
                if (action == null || action.isEmpty()) {
                    PaymentCard defaultCard = cards.get(0);
                    if (defaultCard != null) {
                        setClientCard(defaultCard.getId(), target.getId());
                        setPaymentSource("card", target.getId());
                        // The shared options follow this only for the client of the current order,
                        // and only when ClientInfoProvider still knows that client.
                        if (orderClient > 0 && target.getId() == orderClient && ClientInfoProvider.getInstance().getClient(orderClient) != null) {
                            paymentOptions.selectOrderCard(defaultCard.getId());
                        }
                    }
                }
            } else if (target != null && cards.isEmpty()) {
                clearClientCard(target.getId());
            }
        }
        return cards;
    }

    /**
     * The fetch runs on subscription, and filterCards then fixes the selected payment and saves
     * the list before it is emitted.
     */
    public Single<List<PaymentCard>> loadCardsForClients(boolean showDialog) {
        return Single.fromCallable(() -> fetchPaymentList(showDialog))
                .map(payments -> filterCards(payments));
    }

    private static List fetchPaymentList(boolean showDialog) throws Exception {
        return PaymentRepository.loadCards(showDialog, true);
    }

    private List filterCards(List payments) throws Exception {
        // With card checking off the list is emptied, so an empty list is saved and emitted. The
        // selection falls back to card payment when it is enabled for the client, otherwise to the
        // default payment.
        if (!isCardCheckRequired()) {
            payments.clear();
            if (!isCardPaymentEnabled()) {
                paymentOptions.selectDefaultPayment();
            } else {
                paymentOptions.selectCardPayment();
            }
        } else if (payments.isEmpty() && !cashlessRequired) {
            if (!isCardPaymentEnabled()) {
                paymentOptions.selectDefaultPayment();
            } else {
                paymentOptions.selectCardPayment();
            }
        } else {
            ClientInfo clientInfo = ClientInfoProvider.getInstance().getCurrentClient();
            if (clientInfo != null) {
                syncSelectedCard(payments);
            } else {
                paymentOptions.selectDefaultPayment();
            }
        }

        // Saved only after the selection logic; in the first branch this writes an empty list.
        CardStorage.saveCards(payments);

        // Then each client whose stored source is "card" but which has no saved card gets the
        // first fetched card selected in the shared options. Every such client selects that same
        // first card, so the options end up with it however many clients match.
        List<ClientInfo> clients = ClientInfoProvider.getInstance().getClients();
        if (clients != null && !clients.isEmpty()) {
            for (ClientInfo clientInfo : clients) {
                if (clientInfo != null) {
                    String cardId;
                    String action = PaymentServer.getPaymentSource(clientInfo.getId());
                    String client = PaymentServer.getClientCard("" + clientInfo.getId());
                    if (action.equals("card") && TextUtils.isEmpty(client)) {
                        if (!payments.isEmpty()) {
                            PaymentCard card = (PaymentCard) payments.get(0);
                            if (card != null) {
                                cardId = card.getId();
                                PaymentManager.getInstance().getPaymentOptions().selectCard(cardId);
                            }
                        }
                    }
                }
            }
        }
        return payments;
    }

    /**
     * Does nothing for no client, a corporate client, cash disabled, an empty list or a null first
     * entry. Otherwise the client's saved card stays if it is in the list, compared ignoring case,
     * and else the first card is selected. Example: saved "X" with list [A, B] → A is selected.
     */
    private void syncSelectedCard(List<PaymentCard> payments) {
        ClientInfo cinfo = ClientInfoProvider.getInstance().getCurrentClient();
        if (cinfo == null ||
                cinfo.isCorporate() ||
                isCashDisabled() ||
                payments.isEmpty() ||
                payments.get(0) == null) {
            return;
        }

        boolean selected = false;
        String saved = getClientCard(cinfo.getId());

        for (PaymentCard payment : payments) {
            if (payment.getId().equalsIgnoreCase(saved)) {
                selected = true;
                break;
            }
        }

        if (!selected) {
            paymentOptions.selectCard(payments.get(0).getId());
        }
    }

    /**
     * A missing or empty account id gives a new empty list without touching storage.
     */
    public List<PaymentCard> getCardsForClient(String clientCard) {
        if (clientCard == null || clientCard.isEmpty()) {
            return new ArrayList<>();
        }

        return CardStorage.getAccountCards(clientCard);
    }

    /**
     * Never null, so callers can loop over it directly; the empty list it may return is a fresh
     * one that is not stored.
     */
    public List<PaymentCard> getClientCards() {
        List<PaymentCard> cards = CardStorage.getCards();

        return cards != null
                ? cards
                : new ArrayList<>();
    }

    /**
     * A client with an account is judged only by that account's cards, any other client by the
     * general card list.
     */
    public boolean hasCardsForClient(ClientInfo client) {
        if (client == null) {
            return false;
        }

        if (client.hasAccount()) {
            List<PaymentCard> cards = getCardsForClient(client.getAccountId());
            return cards != null && !cards.isEmpty();
        }

        List<PaymentCard> cards = getClientCards();
        return cards != null && !cards.isEmpty();
    }

    /**
     * An empty id fails at once without a call. On a true answer the flag is copied onto each card
     * returned by getClientCards with that exact id; this comparison is case-sensitive, unlike the
     * other id checks here. A false answer leaves the cards alone and is emitted as false.
     */
    public Single<Boolean> bindCardById(String cardId, boolean unknown) {
        if (TextUtils.isEmpty(cardId)) {
            return Single.error(new IllegalArgumentException("empty card id error"));
        }

        return Single.fromCallable(() -> requestCardStatus(cardId, unknown))
                .map(status -> applyCardStatus(cardId, unknown, status));
    }

    private static Boolean requestCardStatus(String cardId, boolean unknown) throws Exception {
        return PaymentRepository.setCardFlag(cardId, unknown);
    }

    private Boolean applyCardStatus(String cardId, boolean unknown, Boolean status) throws Exception {
        if (status) {
            for (PaymentCard card : getClientCards()) {
                if (card.getId().equals(cardId)) {
                    card.setSberCard(unknown);
                }
            }
        }

        return status;
    }

    public Single<Boolean> checkGpayStatusObservable() {
        // The token request is built now, and the check runs on subscription.
        GpayReadyRequest request = getGpayTokenRequest();
        return Single.fromCallable(() -> checkGpayReady(request));
    }

    private GpayReadyRequest getGpayTokenRequest() {
        return CashlessTransactions.createTokenRequest();
    }

    /**
     * Makes the same three-way choice as getGpayTransactionObservable, but both active branches
     * run the same token check; anything else answers true without a call.
     */
    public Single<Boolean> checkGpayStatusFlow() {
        PaymentManager paymentManager = getInstance();

        if (OrderManager.getInstance().isGpayPending()) {
            return paymentManager.checkGpayStatusObservable();
        }

        if (!paymentManager.isCashlessRecoveringMode() && paymentManager.isCashlessOnlyMode() && paymentManager.isCashlessMode()) {
            return paymentManager.checkGpayStatusObservable();
        }

        return Single.just(Boolean.TRUE);
    }

    private static Boolean checkGpayReady(GpayReadyRequest request) throws Exception {
        return CashlessTransactions.check(request);
    }

    /**
     * Creates the cashless transaction for the given pay transaction id and amount on
     * subscription; nothing is stored here.
     */
    public Single<CashlessTransaction> createPaymentTransaction(String payTransId, double amount) {
        return Single.fromCallable(() -> createCashlessByAmount(payTransId, amount));
    }

    private static CashlessTransaction createCashlessByAmount(String payTransId, double amount) throws Exception {
        return GpayTransactions.createCashless(payTransId, amount);
    }

    /**
     * The parameters are sent with the check flag fixed at true. Only after a successful send are
     * the values copied into the options, and only then does the calc sync run. If the send fails,
     * the options keep their earlier values.
     */
    public io.reactivex.Completable applyPaymentSettings(double limit, double standardAmount, double tipsAmount, double commission, boolean affectsAll) {
        return io.reactivex.Completable.fromAction(() -> sendPaymentParamsNoCheck(limit, standardAmount, tipsAmount, commission, affectsAll))
                .doOnComplete(() -> setPaymentOptionsValues(standardAmount, tipsAmount, commission, limit))
                .andThen(getSyncCompletable(affectsAll));
    }

    /**
     * Every amount is computed when this is called, not on subscription. In correction or partial
     * mode the checks run in a fixed order: paused (only for a paused card correction), then
     * minus, then plus. Example: amount 500, limit 350 and a minus correction → plus 0, minus 150,
     * paused 0. When no kind matches, the stored parts go out unchanged.
     */
    public io.reactivex.Completable applyPaymentCorrection(boolean affectsAll, boolean checkRequired) {
        double limit;
        double plusAmount;
        double minusAmount;
        double pausedAmount;

        if (paymentOptions.isCorrection() || paymentOptions.isPartial()) {
            limit = paymentOptions.getLimitAmount();
            // The remainder goes to the single part selected for correction
            if (paymentOptions.isPausedCorrection() && paymentOptions.isCardPayment()) {
                plusAmount = 0;
                minusAmount = 0;
                pausedAmount = paymentOptions.getAmount() - limit;
            } else if (paymentOptions.isMinusCorrection()) {
                plusAmount = 0;
                minusAmount = paymentOptions.getAmount() - limit;
                pausedAmount = 0;
            } else if (paymentOptions.isPlusCorrection()) {
                plusAmount = paymentOptions.getAmount() - limit;
                minusAmount = 0;
                pausedAmount = 0;
            } else {
                plusAmount = paymentOptions.getPlusAmount();
                minusAmount = paymentOptions.getMinusAmount();
                pausedAmount = paymentOptions.getPausedAmount();
            }
        } else {
            limit = paymentOptions.getLimitAmount();
            plusAmount = paymentOptions.getPlusAmount();
            minusAmount = paymentOptions.getMinusAmount();
            pausedAmount = paymentOptions.getPausedAmount();
        }

        return io.reactivex.Completable.fromAction(() -> sendPaymentParams(limit, plusAmount, minusAmount, pausedAmount, affectsAll, checkRequired))
                .andThen(getSyncCompletable(affectsAll));
    }

    private void setPaymentOptionsValues(double limit, double standardAmount, double tipsAmount, double commission) throws Exception {
        paymentOptions.setPlusAmount(limit);
        paymentOptions.setMinusAmount(standardAmount);
        paymentOptions.setPausedAmount(tipsAmount);
        paymentOptions.setDiscountAmount(commission);
    }

    private static void sendPaymentParamsNoCheck(double limit, double standardAmount, double tipsAmount, double commission, boolean affectsAll) throws Exception {
        // The check flag is fixed at true here, while sendPaymentParams passes the caller's choice
        // on.
        PaymentParams.send(limit, standardAmount, tipsAmount, commission, affectsAll, true);
    }

    private static void sendPaymentParams(double limit, double standardAmount, double tipsAmount, double pausedAmount, boolean affectsAll, boolean checkRequired) throws Exception {
        PaymentParams.send(limit, standardAmount, tipsAmount, pausedAmount, affectsAll, checkRequired);
    }

    public Single<CashlessTransaction> createGpayCardTransaction(PaymentOptions.GpayCardInfo info, String payToken, double amount) {
        // The request is built now from the card info, token and amount; the payment runs on
        // subscription.
        CashlessRequest req = CashlessTransactions.createRequest(info, payToken, amount);
        return Single.fromCallable(() -> createCashlessTransaction(req));
    }

    private static CashlessTransaction createCashlessTransaction(CashlessRequest req) throws Exception {
        return CashlessTransactions.pay(req);
    }

    public Single<CashlessTransaction> createGpayCardTransactionSberPay(PaymentOptions.GpayCardInfo info, String payToken, double amount) {
        // Without an order the request carries a null guid and id 0. It is built with a null token
        // and the lower-cased system name, and the token goes to pay as its second argument
        // instead.
        String orderGuid = OrderManager.getInstance().getOrder() != null ? String.valueOf(OrderManager.getInstance().getOrder().getId()) : null;
        long orderId = OrderManager.getInstance().getOrder() != null ? OrderManager.getInstance().getOrder().getId() : 0L;

        CashlessRequest req = CashlessTransactions.createOrderRequest(info, null, amount, orderGuid, orderId);
        req.setPaymentSystem("SberPay".toLowerCase());
        return Single.fromCallable(() -> createCashlessTransactionWithId(req, payToken));
    }

    /**
     * The reverse of the method above: here the token is inside the request, and pay receives null
     * as its second argument.
     */
    public Single<CashlessTransaction> createGpayOrderTransaction(PaymentOptions.GpayCardInfo info, String payToken, double amount) {
        String orderGuid = OrderManager.getInstance().getOrder() != null ? String.valueOf(OrderManager.getInstance().getOrder().getId()) : null;
        long orderId = OrderManager.getInstance().getOrder() != null ? OrderManager.getInstance().getOrder().getId() : 0L;

        CashlessRequest req = CashlessTransactions.createOrderRequest(info, payToken, amount, orderGuid, orderId);
        return Single.fromCallable(() -> createCashlessTransactionNoCard(req));
    }

    private static CashlessTransaction createCashlessTransactionWithId(CashlessRequest req, String txId) throws Exception {
        return CashlessTransactions.pay(req, txId);
    }

    public int getCounter() {
        return counter.getCount();
    }

    /**
     * Starts at once rather than on subscription. The fetch runs on an io thread and its outcome
     * goes into a new cardsLoadSubject, so get the subject after calling this. A subscriber that
     * arrives after the result gets nothing, but one that arrives after the subject has terminated
     * still gets its completion or error. A second call replaces the subject, and the old one
     * still gets the earlier load's outcome.
     */
    public void loadCardsInBackground() {
        loadingCards = true;
        cardsLoadSubject = PublishSubject.create();

        // The stored card count is passed as the repository's first argument.
        int timeout = CardStorage.getCardsCount();

        Observable.fromCallable(() -> fetchRequestPair(timeout))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(this::onRequestResult)
                .doOnError(error -> loadingCards = false)
                .subscribe(cardsLoadSubject);
    }

    /**
     * The loading flag is lowered first, so it is reset even when a check below throws. A null
     * list becomes an IOException, which reaches the subject as onError. The list is saved only
     * when the repository's flag is true (null counts as false), the selection is synced either
     * way, and that flag is the value subscribers receive.
     */
    private Boolean onRequestResult(Pair<List<PaymentCard>, Boolean> result) throws Exception {
        List<PaymentCard> cards = result.first;
        boolean refresh = result.second != null
                ? result.second
                : false;

        loadingCards = false;

        if (cards == null) {
            throw new IOException();
        }

        if (refresh) {
            CardStorage.saveCards(cards);
        }

        syncSelectedCard(cards);

        return refresh;
    }

    private static Pair<List<PaymentCard>, Boolean> fetchRequestPair(int attempts) throws Exception {
        return PaymentRepository.loadCardsWithTimeout(attempts, 40000L);
    }

    /**
     * Cashless must be allowed in both branches. When Google Pay is preferred it must also be
     * configured; otherwise the ternary tests the same config twice, so the result equals
     * isCashlessOnlyAllowed.
     */
    public boolean isCashless() {
        return (PaymentSettings.isGpayPreferred()
                        ? isGpayConfigured()
                        : isCashlessOnlyAllowed())
                && PaymentConfig.isCashlessAllowed();
    }

    public boolean isCashlessOnlyAllowed() {
        return PaymentConfig.isCashlessAllowed();
    }

    public boolean isCardPaymentEnabled() {
        // An id of -1 falls back to the setting without a client id; any other id, 0 included,
        // goes to the per-client setting.
        int clientId = ClientInfoProvider.getInstance().getCurrentClientId();

        if (clientId != -1) {
            return PaymentConfig.isCardPaymentEnabled(clientId);
        }

        return PaymentConfig.isCardPaymentEnabled();
    }

    public boolean isLoadingCards() {
        return loadingCards;
    }

    public boolean isReloadRequired() {
        return reloadRequired;
    }

    public void setReloadRequired(boolean reloadRequired) {
        this.reloadRequired = reloadRequired;
    }

    /**
     * Writes the given amount into the limit field, capped at the order amount: 800 with an amount
     * of 650 stores 650.
     */
    public void setPaymentAmountCapped(double amount) {
        if (paymentOptions != null) {
            double maxAmount = paymentOptions.getAmount();
            paymentOptions.setLimitAmount(Math.min(amount, maxAmount));
        }
    }

    /**
     * Applies the same cap to the limit already stored, for example after the order amount has
     * dropped below it.
     */
    public void capPaymentAmount() {
        if (paymentOptions != null) {
            double amount = paymentOptions.getLimitAmount();
            double maxAmount = paymentOptions.getAmount();
            paymentOptions.setLimitAmount(Math.min(amount, maxAmount));
        }
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String requestId) {
        this.orderId = requestId;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    public String getCardToken() {
        return cardToken;
    }

    public PaymentsClient getPaymentsClient() {
        return paymentsClient;
    }

    public GatewayConfig getGatewayClient() {
        return gatewayClient;
    }

    public PaymentMethod getCardTransaction() {
        return paymentOptions != null
                ? paymentOptions.getPaymentMethod()
                : null;
    }

    public void setPaymentRecord(PaymentMethod paymentMethod) {
        if (paymentOptions != null) {
            paymentOptions.setPaymentMethod(paymentMethod);
        }
    }

    public boolean isSandbox() {
        return PaymentSettings.isSandbox();
    }

    public boolean isCardCheckRequired() {
        return PaymentSettings.isCardCheckRequired();
    }

    public boolean isCardPaymentMode() {
        return PaymentConfig.isCardPaymentMode();
    }

    public void setAutoPay(boolean auto) {
        if (paymentOptions != null) {
            paymentOptions.setAutoPay(auto);
        }
    }

    /**
     * Only the options object is replaced; flags, subjects and the payment record stay as they
     * are.
     */
    public void resetOptions() {
        paymentOptions = new PaymentOptions();
    }

    public void resetTips() {
        if (paymentOptions != null) {
            paymentOptions.resetTips();
        }
    }

    public void resetAmounts() {
        if (paymentOptions != null) {
            paymentOptions.resetAmounts();
        }
    }

    /**
     * Unlike most helpers here, clearOptions calls the options without a null check.
     */
    public void clearCardOptions() {
        clearOptions();
    }

    /**
     * Removes only the general card list; clearAllCards also drops the cards stored per account.
     */
    public void clearCache() {
        CardStorage.clear();
    }

    public void clearAllCards() {
        CardStorage.clear();
        CardStorage.clearAccounts();
    }

    public void saveCardDefault() {
        Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            String session = SessionManager.getInstance().getSessionId();
            PaymentServer.saveClientCard(String.valueOf(order.getId()), session);
        }
    }

    public void resetCardSession() {
        if (paymentOptions != null) {
            paymentOptions.resetCardSession();
        }
    }

    public void setSberEnabled(boolean enabled) {
        sberEnabled = enabled;
    }

    /**
     * Selects card payment only when the options report that a card reset is needed; otherwise the
     * selection stays.
     */
    private void refreshCardsIfNeeded() {
        PaymentOptions options = paymentOptions;
        if (options.needsCardReset()) {
            options.selectCardPayment();
        }
    }

    public void clearPaymentOptions() {
        if (paymentOptions != null) {
            paymentOptions.clearPayment();
        }
    }

    private void clearOptions() {
        paymentOptions.clear();
    }

    public void setPaymentDiscount(double discountAmount) {
        if (paymentOptions != null) {
            paymentOptions.setDiscountAmount(discountAmount);
        }
    }

    /**
     * A negative limit is stored as 0, so -20 gives 0. Nothing is stored while the client's limits
     * are off, and the current crew type, or id 0 without one, keys the value.
     */
    public void setPaymentLimitCapped(double maxLimit) {
        if (paymentOptions != null && getClientInfoOrDefault().isLimitEnabled()) {
            paymentOptions.setCrewLimit(Math.max(maxLimit, 0.0), getCurrentCrewTypeId());
        }
    }

    public void setCrewTipsEnabled(boolean enabled) {
        if (paymentOptions != null && getClientInfoOrDefault().isLimitEnabled()) {
            paymentOptions.setCrewTipsEnabled(enabled, getCurrentCrewTypeId());
        }
    }

    /**
     * False whenever no limit applies, in line with getPaymentLimit returning -1.0 in the same
     * cases.
     */
    public boolean isPaymentLimitReached() {
        return paymentOptions != null && getClientInfoOrDefault().isLimitEnabled()
                ? paymentOptions.isCrewLimitReached(getCurrentCrewTypeId())
                : false;
    }

    /**
     * Both the test-mode setting and the options' test payment must hold; either alone gives
     * false.
     */
    public boolean isPaymentAllowed() {
        if (paymentOptions == null) {
            return false;
        }

        return isTestPaymentMode() && paymentOptions.isTestPayment();
    }

    public boolean isTestPaymentMode() {
        return PaymentSettings.isTestPaymentMode();
    }

    public boolean isCashDisabled() {
        return !PaymentSettings.isCashEnabled();
    }

    public boolean isNfcSupported() {
        return PaymentFlags.isNfcSupported();
    }

    /**
     * These compare the stored flow name and gateway type exactly and case-sensitively.
     */
    public boolean isApplicationMode() {
        return PaymentSettings.getPaymentFlow().equals("application");
    }

    public boolean isWebformMode() {
        return PaymentSettings.getPaymentFlow().equals("webform");
    }

    public boolean isBisysGateway() {
        return PaymentSettings.getGatewayType().equals("bisys");
    }

    public boolean isTipsEnabled() {
        return PaymentSettings.isTipsEnabled();
    }

    public boolean isGpayReady() {
        return paymentOptions.isGpaySelected() && !isCashlessDisabled();
    }

    public boolean isGpayCapable() {
        return PaymentSettings.isGpayCapable();
    }

    /**
     * The recovering setting excludes the card-only mode, as it does cashless-only mode below.
     */
    public boolean isGpayCardOnly() {
        return paymentOptions.isCardOnly() && !PaymentSettings.isRecoveringMode();
    }

    /**
     * The recovering setting splits cashless mode in two: with it on only isCashlessRecoveringMode
     * can hold, with it off isCashlessOnlyMode holds once online pay is selected.
     */
    public boolean isCashlessOnlyMode() {
        return isCashlessMode()
                && paymentOptions.isOnlinePaySelected()
                && !PaymentSettings.isRecoveringMode();
    }

    public boolean isCashlessRecoveringMode() {
        return isCashlessMode() && PaymentSettings.isRecoveringMode();
    }

    public boolean isGpayCardMode() {
        return paymentOptions.isCardPayment() && PaymentSettings.isGpayCardMode();
    }

    /**
     * isCardSelected reads the stored order card and the client cards; since && stops at the first
     * false, it is consulted only after every flag test has passed.
     */
    public boolean isCardPaymentAvailable() {
        return paymentOptions.isCardPayment()
                && !PaymentSettings.isGpayCardMode()
                && !paymentOptions.isExternalPayment()
                && !paymentOptions.isCardOnly()
                && !isCardSelected();
    }

    public boolean isCashlessMode() {
        return PaymentSettings.isCashlessMode();
    }

    public boolean isCashlessEnabled() {
        return PaymentSettings.isCashlessEnabled();
    }

    public boolean isCashlessNotBlocked() {
        return !PaymentSettings.isCashlessBlocked();
    }

    public String getPaymentToken() {
        return PaymentSettings.getPaymentToken();
    }

    private String getPaymentKey() {
        return PaymentSettings.getPaymentKey();
    }

    private String getMerchantId() {
        return PaymentSettings.getMerchantId();
    }

    /**
     * An exact, case-sensitive match on the merchant id, and only while cashless mode is on.
     */
    public boolean isSberbankMerchant() {
        return isCashlessMode() && getMerchantId().equals("sberbank");
    }

    /**
     * Matches only when the error message is exactly that code string; a null error or a null
     * message gives false.
     */
    public boolean isRejectedCardError(Throwable error) {
        return error != null
                && error.getMessage() != null
                && error.getMessage().equalsIgnoreCase("158");
    }

    public boolean isCashlessConfigured() {
        return PaymentSettings.isCashlessConfigured() && isCashlessNotBlocked();
    }

    public boolean isGpayConfigured() {
        return PaymentConfig.isGpayConfigured();
    }

    public int getCurrencyCode() {
        return AmountFormatter.getCurrencyCode(PaymentSettings.getPaymentUnits());
    }

    /**
     * The payment token setting serves as the format pattern, with the amount as its only argument
     * and the app locale controlling separators. A pattern such as %.2f gives 12,50 for 12.5 in a
     * locale with decimal commas. A conversion that does not fit a double throws an
     * IllegalFormatException.
     */
    public String formatPriceWithCurrency(double amount) {
        return String.format(
                LocaleManager.getInstance().getLocale(),
                getPaymentToken(),
                amount
        );
    }

    public void setPaymentMethod(PriceInfo info) {
        if (info != null && paymentOptions != null) {
            paymentOptions.setPriceInfo(info);
        }
    }

    public boolean isPaymentAvailable() {
        return paymentOptions.isGpaySelected() && !PaymentSettings.isCashlessDisabled();
    }

    public boolean isGooglePayEnabled() {
        return isGpayAvailable();
    }

    /**
     * A client whose account forbids Google Pay is refused first. Otherwise Google Pay must be
     * preferred, cashless allowed and the options' amount check off.
     */
    public boolean isGpayAvailable() {
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();

        if (client != null && client.hasAccount() && !client.isAccountGpayAllowed()) {
            return false;
        }

        return PaymentSettings.isGpayPreferred()
                && isCashlessOnlyAllowed()
                && !paymentOptions.isAmountCheckEnabled();
    }

    /**
     * Requires a current corporate client and the options reporting client payment as available.
     */
    public boolean isGpayReadyForClient() {
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();

        return client != null
                && paymentOptions.isClientPaymentAvailable()
                && client.isCorporate();
    }

    /**
     * Refuses whenever Google Pay card mode is on or Google Pay is selected or allowed in the
     * options; only then does the cashless config decide.
     */
    public boolean canUseCashless() {
        return !isGpayCardMode()
                && !paymentOptions.isGpaySelected()
                && !paymentOptions.isGpayAllowed()
                && PaymentConfig.isCashlessAvailable();
    }

    /**
     * Needs several clients, a current client that is prepaid, and card payment enabled for that
     * client.
     */
    public boolean isSberpayAvailable() {
        boolean enabled = ClientInfoProvider.getInstance().isMultiClient();
        if (!enabled) return false;

        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        if (client == null) return false;

        return client.isPrepaid() && isCardPaymentEnabled();
    }

    public boolean isPaymentReady() {
        return paymentOptions != null
                ? paymentOptions.isReady()
                : false;
    }

    public void setPaymentCode(String code) {
        paymentCode = code;
    }

    /**
     * Leaves the payment record, the auction and card-added fields, the reload and authorisation
     * flags, the confirmation path and the static enabled flag as they are. The gateway and
     * payments clients become null, and only the constructor sets them.
     */
    public void resetState() {
        paymentOptions = new PaymentOptions();
        orderId = null;
        paymentCode = null;
        cardToken = null;
        loadingCards = false;
        cardsLoadSubject = null;
        cardBindInProgress = false;
        cardBindSubject = null;
        paymentsClient = null;
        gatewayClient = null;
        cashlessRequired = false;
        cardsSubject = PublishSubject.create();
        gpayRequired = false;
        sberEnabled = false;
    }

    /** An auction order: the client pays the amount the auction set. */
    public void setAuctionPayment(boolean auctionPayment) {
        this.auctionPayment = auctionPayment;
    }

    public void setAuctionAmount(double auctionAmount) {
        this.auctionAmount = auctionAmount;
    }

    /** A card was added since the main screen last looked. */
    public boolean isCardAdded() {
        return cardAdded;
    }

    public void setCardAdded(boolean cardAdded) {
        this.cardAdded = cardAdded;
    }

    public void resetPaymentState() {
        paymentOptions.resetState();
    }

    public boolean isGpayAllowed() {
        return getPaymentOptions().isGpayAllowed()
                && !PaymentSettings.isGpayCardMode();
    }

    public boolean isCashlessRequired() {
        return cashlessRequired;
    }

    public void setCashlessRequired(boolean requirement) {
        cashlessRequired = requirement;
    }

    /**
     * The stored default source is compared ignoring case. When it is "cash", cash is allowed and
     * a client is current, that client's card order is cleared.
     */
    private void checkCashPayment() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getCurrentClient();
        String payment = PaymentServer.getDefaultPaymentSource();

        if (clientInfo != null
                && payment.equalsIgnoreCase("cash")
                && !isCashDisabled()) {
            PaymentServer.clearCardOrder(clientInfo.getId());
        }
    }

    public boolean isNfcReady() {
        return PaymentFlags.isNfcReady();
    }

    public boolean isSecureStorageSupported() {
        return PaymentFlags.isSecureStorageSupported();
    }

    /**
     * Runs the cash check, the card reset, clearing of the options and the card-default selection
     * in that order. refreshCardsIfNeeded and clearOptions both call the options without a null
     * check.
     */
    public void refreshPaymentState() {
        checkCashPayment();
        refreshCardsIfNeeded();
        clearOptions();
        refreshGpayIfNeeded();
    }

    public boolean isSecureStorageReady() {
        return PaymentFlags.isSecureStorageReady();
    }

    public boolean isCalcCompleted() {
        Order order = OrderManager.getInstance().getOrder();
        // The calc check flag must be on, and the order state must equal "calc_completed" exactly.
        return PaymentFlags.isCalcCheckEnabled()
                && order != null
                && "calc_completed".equals(order.getState());
    }

    /**
     * Selects card payment only when card payment is enabled and the current client has card as
     * its default; otherwise the selection stays.
     */
    private void refreshGpayIfNeeded() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getCurrentClient();
        if (isCardPaymentEnabled()) {
            if (clientInfo != null) {
                if (clientInfo.isCardDefault()) {
                    paymentOptions.selectCardPayment();
                }
            }
        }
    }

    /**
     * && binds tighter than ?:, so the options are asked only when both the info and the options
     * are non-null; otherwise the answer is false.
     */
    public boolean isPaymentMethodAvailable(PriceInfo info) {
        return info != null
                && paymentOptions != null
                ? paymentOptions.supportsPriceInfo(info)
                : false;
    }

    public boolean isCardDisabled() {
        return paymentOptions != null
                ? paymentOptions.isCardDisabled()
                : false;
    }

    /**
     * Needs payments enabled in AppConfig, cashless enabled and the static payment flag on; then
     * any missing client or an individual client qualifies.
     */
    public boolean isSberEnabledForClient() {
        boolean enabled = AppConfig.getInstance().isPaymentsEnabled();
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        PaymentManager manager = getInstance();

        return enabled && manager.isCashlessEnabled() && manager.isPaymentEnabled()
                && (client == null || client.getClientType() == ClientInfo.ClientType.INDIVIDUAL);
    }

    /**
     * The flag and a new subject are set before the call starts; the subject replays its result to
     * the list that subscribes after the call has ended. The repository is asked to remove the card
     * by id, and a false answer becomes an IOException.
     */
    public void bindCard(PaymentCard card) {
        cardBindInProgress = true;
        cardBindSubject = ReplaySubject.create();

        Observable.fromCallable(() -> checkCardValid(card))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(res -> onCardVerified(card, res))
                .doOnError(error -> cardBindInProgress = false)
                .subscribe(cardBindSubject);
    }

    private static Boolean checkCardValid(PaymentCard card) throws Exception {
        return PaymentRepository.removeCard(card.getId());
    }

    /**
     * After a successful removal the card leaves CardStorage and its PaymentServer setting.
     * refreshClientCards then resets every client's card order and per-client options, but only
     * when there are several clients.
     */
    private Boolean onCardVerified(PaymentCard card, Boolean result) throws Exception {
        cardBindInProgress = false;

        if (!result) {
            throw new IOException();
        }

        CardStorage.remove(card);

        String cardId = card.getId();
        deleteCardSetting(cardId);

        refreshClientCards();

        return Boolean.TRUE;
    }

    private void deleteCardSetting(String cardId) {
        PaymentServer.deleteCardSetting(cardId);
    }

    /**
     * Ids of 0 or below are ignored.
     */
    public void setCardId(long cardId) {
        if (cardId > 0) {
            PaymentServer.setCardId(cardId);
        }
    }

    /**
     * Needs payments enabled in AppConfig and a client. A client with card payment allowed
     * qualifies only in sandbox, without an account and not prepaid; any other client needs cash
     * allowed, sandbox and not prepaid.
     */
    public boolean isPaymentAllowedForClient(ClientInfo client) {
        boolean enabled = AppConfig.getInstance().isPaymentsEnabled();

        if (!enabled) {
            return false;
        }

        PaymentManager manager = getInstance();

        if (client == null) {
            return false;
        }

        return client.isCardPaymentAllowed()
                ? manager.isSandbox() && !client.hasAccount() && !client.isPrepaid()
                : client.isCashAllowed() && manager.isSandbox() && !client.isPrepaid();
    }

    public boolean isCashlessForClient() {
        return isPaymentAllowedForClient(ClientInfoProvider.getInstance().getCurrentClient());
    }

    /**
     * A null client counts as configured. Corporate clients and a disabled cash option also count,
     * so the only false case is card checking required for a non-corporate client, with cash
     * allowed and no stored cards.
     */
    public boolean isPaymentConfigured(ClientInfo client) {
        if (client == null) {
            return true;
        }

        boolean cardCheckRequired = isCardCheckRequired();
        boolean corporate = client.isCorporate();
        boolean cashDisabled = isCashDisabled();
        if (!cardCheckRequired && !corporate && !cashDisabled) {
            return true;
        }

        return hasCardsForClient(client) || client.isCorporate() || isCashDisabled();
    }

    public boolean isCashlessActive() {
        return paymentOptions.isCardPayment() && !PaymentSettings.isGpayCardMode();
    }

    /**
     * Does nothing unless several clients exist. For each one it clears the stored card order and
     * the options' per-client state.
     */
    public void refreshClientCards() {
        boolean enabled = ClientInfoProvider.getInstance().isMultiClient();
        if (!enabled) {
            return;
        }

        List<ClientInfo> clients = ClientInfoProvider.getInstance().getClients();
        if (clients == null || clients.isEmpty()) {
            return;
        }

        for (ClientInfo client : clients) {
            int clientId = client.getId();

            PaymentServer.clearCardOrder(clientId);
            paymentOptions.resetClient(clientId);
        }
    }

    /**
     * A client's saved card is dropped, together with its card order, when the card no longer
     * appears in its list. Clients with an account id are checked against that account's cards,
     * others against the general list. Clients with no saved card, or without card payment
     * allowed, are skipped.
     */
    private void syncClientCards() {
        List<ClientInfo> clients = ClientInfoProvider.getInstance().getClients();
        List<PaymentCard> cards = getClientCards();

        if (clients == null || clients.isEmpty()) {
            return;
        }

        for (ClientInfo client : clients) {
            if (client == null) continue;

            int clientId = client.getId();
            String clientCard = getClientCard(clientId);

            if (clientCard == null || clientCard.isEmpty()) continue;

            if (!client.isCardPaymentAllowed()) continue;

            List<PaymentCard> delegatedCards = client.getAccountId() != null && !client.getAccountId().isEmpty()
                    ? getCardsForClient(client.getAccountId())
                    : cards;

            if (!containsCard(clientCard, delegatedCards)) {
                clearClientCard(clientId);
                clearCardOrder(clientId);
            }
        }
    }

    /**
     * Compares ignoring case and answers false for an empty list or an empty id, before any loop.
     */
    private boolean containsCard(String cardId, List<PaymentCard> cards) {
        if (cards == null || cards.isEmpty() || cardId == null || cardId.isEmpty()) {
            return false;
        }

        for (PaymentCard card : cards) {
            if (card != null && card.getId().equalsIgnoreCase(cardId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears both the saved card and the card order of the current client; without a client
     * nothing happens.
     */
    public void resetClientCards() {
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        if (client != null) {
            clearClientCard(client.getId());
            clearCardOrder(client.getId());
        }
    }

    public void setPaymentSource(String paymentType, int crewId) {
        PaymentServer.setPaymentSource(paymentType, crewId);
    }

    public List<PaymentCard> getCards() {
        return getClientCards();
    }

    public boolean isGooglePayAvailable() {
        return isGpayAvailable();
    }

    /** The company takes cashless payments and no cash. */
    public boolean isCashlessOnly() {
        return isCashlessMode() && isCashDisabled();
    }

    /** Paying other than in cash needs the fare, and so the destination. */
    public boolean isDestinationRequired() {
        return !paymentOptions.isPayByCash();
    }

    public double getBonusAmount() {
        return paymentOptions.getBonusAmount();
    }

    /**
     * Sets the bonus amount to 0 without changing the use-bonus flag; resetBonusSelection below
     * clears both.
     */
    public void resetBonusAmount() {
        paymentOptions.setBonusAmount(0.0);
    }

    public void resetBonusSelection() {
        paymentOptions.setUseBonus(false);
        resetBonusAmount();
    }

    public void resetPaymentSelection() {
        paymentOptions.selectDefaultPayment();
    }

    /** The maximum bonus is the current client's whole bonus balance. */
    public void setUseMaxBonus(boolean useMax) {
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        paymentOptions.setUseBonus(useMax);
        // Turning the flag off keeps whatever bonus amount was set before; resetBonusSelection
        // clears it.
        if (useMax && client != null) paymentOptions.setBonusAmount(client.getBonusBalance());
    }

    public PaymentRecord getPaymentRecord() {
        return paymentRecord;
    }

    /**
     * Gson gives null for a null or empty string, which clears the record, and throws
     * JsonSyntaxException for malformed JSON.
     */
    public void savePaymentRecord(String json) {
        paymentRecord = new GsonBuilder().create().fromJson(json, PaymentRecord.class);
    }

    /** The current client's balance, 0 without a client. */
    public double getBalance() {
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        return client != null ? client.getBalance() : 0.0;
    }

    /** What the client owes: the negative part of the balance. */
    public double getDebt() {
        // Example: a balance of -120 gives 120, and a balance of 40 gives 0.
        return Math.max(0.0, -getBalance());
    }

    public String formatCost(double cost) {
        return formatPriceWithCurrency(cost);
    }

    public String formatShortCost(double cost) {
        return formatAmount(cost);
    }

    /** The company's coefficient applied to the discountable part of the cost. */
    public double getCostWithCoefficient(double cost, double discountable) {
        // Example: cost 1000, discountable 400 and coefficient 0.9 give 600 + 360 = 960.
        return cost - discountable + discountable * getPaymentCoefficient();
    }

    public boolean isCostAdjustmentEnabled() {
        return PaymentSettings.isCostAdjustmentEnabled();
    }

    public boolean isDiscountShown() {
        // Only a coefficient below 1 lowers the price, so only then is a discount shown.
        return getPaymentCoefficient() < 1.0;
    }

    /** The format of a balance with its currency. */
    public String getFloatFormat() {
        return getPaymentToken();
    }

    /** A new card-bind stream for the binding that follows. */
    public void prepareCardAdding() {
        // Unlike bindCard, this uses a PublishSubject, so a subscriber that arrives after an event
        // misses it.
        cardBindInProgress = true;
        cardBindSubject = PublishSubject.create();
    }

    /** Removes the card; the result comes on the card-bind stream. */
    public void deleteCard(PaymentCard card) {
        bindCard(card);
    }

    public boolean isGooglePayAllowed() {
        return isGpayAllowed();
    }

    public boolean isCashAllowed() {
        return !isCashDisabled();
    }

    public boolean isQrEnabled() {
        return PaymentSettings.isQrEnabled();
    }

    public boolean isQrPreferred() {
        return PaymentSettings.isQrEnabled() && PaymentSettings.isQrPreferred();
    }

    /** The current client has bonuses to spend. */
    public boolean isBonusesEnabled() {
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        return client != null && client.hasBonuses();
    }

    public String getCardCommission() {
        return PaymentSettings.getCardCommission();
    }

    /** How many cards a client may bind, 0 for no limit. */
    public int getCardsLimit() {
        return PaymentSettings.getCardsLimit();
    }

    public boolean isCardAgreementRequired() {
        return PaymentSettings.isCardAgreementRequired();
    }

    /** What the current client may still pay cashless: its balance. */
    public double getCashlessAmount() {
        return getBalance();
    }

    public String getCashlessLimit() {
        return formatAmount(getCashlessAmount());
    }

    public String getMinLimitFormat() {
        return getPaymentToken();
    }

    public double getMinLimitAmount() {
        return getMinPaymentAmount();
    }

    /** Asks the gate where a card is bound: the card it keeps, or its authorisation page. */
    public Single<CardBinding> registerCardForGate(CardForGate card) {
        return createCardBinding(card);
    }

    /** The gate's authorisation page was opened; the cards are reloaded on return. */
    public boolean isCardAuthorizationPending() {
        return cardAuthorizationPending;
    }

    public void setCardAuthorizationPending(boolean pending) {
        cardAuthorizationPending = pending;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }

    public void setConfirmationPath(String confirmationPath) {
        this.confirmationPath = confirmationPath;
    }

    public GatewayConfig getGatewayConfig() {
        return getGatewayClient();
    }

    /** Loads the cards again; checkCardsUpdated tells whether they changed. */
    public void reloadCards() {
        loadCardsInBackground();
    }

    /**
     * Null before the first load; a new subject replaces it on each reload, so subscribe after
     * calling reloadCards.
     */
    public PublishSubject<Boolean> checkCardsUpdated() {
        return getCardsLoadSubject();
    }

    public void resetPayment() {
        resetPaymentState();
    }

    /** Part of the fare is paid with bonuses. */
    public boolean isBonusDistributed() {
        return getBonusAmount() > 0.0;
    }

    public void applyBonusDistribution() {
        // Only sets the flag; the bonus amount stays as it was.
        paymentOptions.setUseBonus(true);
    }

    public void resetBonusDistribution() {
        resetBonusSelection();
    }

    /**
     * False when no record has been saved, or after clearPendingPayment.
     */
    public boolean isPaymentPending() {
        return paymentRecord != null && paymentRecord.isPending();
    }

    public void clearPaymentInfo(long orderId) {
        PaymentServer.clearOrderPayment(orderId);
    }

    public void clearTipsInfo(long orderId) {
        resetTips();
    }

    /**
     * Clears the stored state for the given order and the options' card session.
     */
    public void clearTransactions(long orderId) {
        PaymentServer.clearOrderState(orderId);
        resetCardSession();
    }

    /** The payment of the order being made. */
    public PaymentOptions getOrderPayment() {
        return paymentOptions;
    }

    /** The chosen car class has a fixed fare. */
    public boolean hasFixedCost() {
        CrewType crewType = UserSession.getInstance().getCrewType();
        return crewType != null && crewType.isFixedCost();
    }

    public boolean hasCorrectTariff() {
        return hasFixedCost();
    }

    /** The client can pay the order some way. */
    public boolean hasAvailablePayment(ClientInfo client) {
        return isPaymentConfigured(client);
    }

    public boolean hasPaymentMethods() {
        return hasAvailablePayment(ClientInfoProvider.getInstance().getCurrentClient());
    }

    /** The current client, or the defaults while none is loaded. */
    public ClientInfo getAccount() {
        return getClientInfoOrDefault();
    }

    public void setTipsEnabled(boolean enabled) {
        setCrewTipsEnabled(enabled);
    }

    public void setTipsAmount(double amount) {
        if (paymentOptions != null) {
            paymentOptions.setLimitAmount(amount);
        }
    }

    public boolean isAutoPaymentEnabled() {
        return paymentOptions.isAutoPay();
    }

    public boolean isPaymentBlocked() {
        return !isCashlessNotBlocked();
    }

    public boolean isPaymentTypeUndefined() {
        return paymentOptions.getPaymentType() == null;
    }

    public boolean isPaymentSelectionRequired() {
        return !paymentOptions.isPaymentSelected();
    }

    /** A card payment waits for the card's check. */
    public boolean isPaymentConfirmationRequired() {
        return isCardCheckRequired() && paymentOptions.isCardPayment() && !isCardVerified();
    }

    public boolean isPaymentProcessing() {
        return isOrderProcessing(OrderManager.getInstance().getOrder());
    }

    /** The last payment ended unpaid. */
    public boolean isPaymentRetryRequired() {
        // Needs a saved record that is final and unsuccessful; without a record there is nothing
        // to retry.
        return paymentRecord != null && !paymentRecord.isPending() && !paymentRecord.isSuccess();
    }

    public boolean isAwaitingCardPayment() {
        return paymentOptions.isCardPayment() && isPaymentPending();
    }

    public boolean isAwaitingGpayPayment() {
        return paymentOptions.isGpaySelected() && isPaymentPending();
    }

    /**
     * Example: amount 300 with bonus 300 → true; without an order amount → false.
     */
    public boolean isFullyCoveredByBonus() {
        return getPaymentAmount() != null && getBonusAmount() >= getPaymentAmount();
    }

    public boolean isCoveredByAccount() {
        // Without a client the balance counts as 0, so any positive amount is not covered.
        return getPaymentAmount() != null && getBalance() >= getPaymentAmount();
    }

    /** The client pays from a company account that covers the fare. */
    public boolean isPaidByAccount() {
        return getAccount().hasAccount() && isCoveredByAccount();
    }

    public boolean isPrepaidOrder() {
        return getAccount().isPrepaid();
    }

    public void markOrderProcessed(String orderId) {
        // A non-numeric id throws NumberFormatException to the caller.
        PaymentServer.setOrderProcessing(Long.parseLong(orderId));
    }

    public String getGatewayName(Context context) {
        return getMerchantName();
    }

    /** The bisys gateway tells the card a transaction was paid with (fetchCardForPayment). */
    public boolean isCardInfoRequired() {
        return isBisysGateway();
    }

    public void refreshGooglePayAvailability() {
        // Takes a snapshot; isGpayRequired does not follow later changes until this runs again.
        gpayRequired = isGpayAvailable();
    }

    public void refreshPaymentMethods() {
        refreshPaymentState();
    }

    public String getSavedCardId(long orderId) {
        return getCardIdForOrder(String.valueOf(orderId), SessionManager.getInstance().getSessionId());
    }

    public String getPendingPaymentId(long orderId) {
        // Gives the id of the saved record only while it is pending, otherwise null.
        return isPaymentPending() ? paymentRecord.getId() : null;
    }

    public void clearPendingPayment(long orderId) {
        // Drops the in-memory record and the stored state for the given order.
        paymentRecord = null;
        PaymentServer.clearOrderState(orderId);
    }

    /**
     * Pays the finished ride as the client chose it: the method, the bonuses put towards the fare
     * and the tips go to the order (setOrderPaymentDetails), then the backend closes it
     * (clientFinishOrder). The bonus choice is cleared once the order is created, so the bonuses
     * go only when set on the finish screen; else those the order was placed with stand.
     */
    public io.reactivex.Completable finishOrder(Order order) {
        // Everything inside runs on subscription, so the method, bonus and tips are read from the
        // options at that moment, not when finishOrder is called. The two requests run one after
        // the other on the subscriber's thread, and an exception from the first skips the second.
        return io.reactivex.Completable.fromAction(() -> {
            // The current session id goes with both requests as their auth value.
            String auth = SessionManager.getInstance().getSessionId();
            com.google.gson.JsonObject details = new com.google.gson.JsonObject();
            details.addProperty("order_id", order.getId());
            details.addProperty("payment_method", paymentOptions.getPaymentType());
            // The bonus is sent only when positive; the tips are always sent, read from the
            // options' limit field through getTipsAmount.
            if (paymentOptions.getBonusAmount() > 0) details.addProperty("bonus", paymentOptions.getBonusAmount());
            details.addProperty("tips", getTipsAmount());
            ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi.execute(ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi.service()
                    .setOrderPaymentDetails(ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi.url("setOrderPaymentDetails"), auth, details));
            com.google.gson.JsonObject finish = new com.google.gson.JsonObject();
            // The finish request carries only the order id; the payment choice has already gone
            // with the first request.
            finish.addProperty("order_id", order.getId());
            ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi.execute(ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi.service()
                    .clientFinishOrder(ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi.url("clientFinishOrder"), auth, finish));
        });
    }
}
