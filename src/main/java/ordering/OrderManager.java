/*
 * Holds the client's order state for the whole app in one lazily created singleton. It keeps three
 * things: the draft being put together before placing (an ActiveOrder in orderInfo), the placed
 * orders and which one is current (OrderStore), and a review copy of the current order used for
 * feedback (orderDraft). Most checks read company flags through OrderSettings or the current
 * order. Network work is mostly wrapped in RxJava Single, Completable and Flowable built with
 * fromCallable, defer or interval, which run only when subscribed. Server state flows through
 * getOrderStateObservable, where applyStateResponse turns each response into a new current Order
 * and carries client-side data over from the previous one. Order creation runs through
 * getOrderObservable, and draft addresses can be stashed in statics by saveAddresses and
 * saveTimeZone for the next constructor or resetOrderDraftCache to pick up.
 */
package ordering;

import session.SessionManager;
import session.UserSession;
import ordermodels.OrderTimeInfo;

import addresses.Address;
import addresses.AddressMarker;
import addresses.RideStatus;

import analytics.Analytics;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import clients.ClientInfoProvider;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import component.AppComponent;

import config.AppConfig;

import app.crew.Crew;
import app.order.OrderDataCache;

import crewtypes.CrewTypesProvider;

import crewtypesdata.CrewTypesData;

import io.reactivex.disposables.CompositeDisposable;

import settings.Settings2;

import geo.GeoPoint2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import logging.AppLogger;

import map.MapPreferences;

import order.OrderCrewIds;

import ordermodels.ActiveOrder;
import ordermodels.FeedbackChoice;
import ordermodels.Order;
import ordermodels.OrderReview;
import ordermodels.OrderStore;
import ordermodels.OrderTemplate;
import company.Company;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;

import order_models.SelectedOption;
import ordersettings.OrderSettings;
import ordersettings.OrderStorage;

import app.payment.PaymentManager;

import io.reactivex.processors.PublishProcessor;

import promo.PromoCodeProvider;

import referral.ReferralInfo;

import cities.City;

import requirements.RequirementsProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CustomCrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.ChatRepository;
import ru.zenrenix.taxophone.provider.order_provider.internal.CrewRestoreChecker;
import ru.zenrenix.taxophone.provider.order_provider.internal.CrewTypeRules;
import ru.zenrenix.taxophone.provider.order_provider.internal.FeedbackRequests;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderChecks;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderHelper;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderListRepository;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRepository;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderStateRequests;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderState;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderStateUtils;
import ru.zenrenix.taxophone.provider.order_provider.internal.PreliminaryCostCalculator;
import ru.zenrenix.taxophone.provider.order_provider.internal.RequirementsState;
import ru.zenrenix.taxophone.provider.order_provider.internal.UriReader;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentRecord;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import tips.TipsItem;
import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import io.reactivex.schedulers.Schedulers;

import servertime.ServerTime;

import settings.AppSettings;

import org.reactivestreams.Publisher;

import io.reactivex.subjects.BehaviorSubject;

import app.timezone.TimeZoneInfo;

import utils.DateUtils;
import utils.DistanceUtils;
import utils.IdFormatUtils;
import utils.LatLngUtils;
import utils.LatLon;

import version.Version;

public class OrderManager {
    /**
     * The draft the client edits before placing it. resetOrderDraftCache, setOrderInfo and
     * restoreActiveOrder replace the whole object, so a reference kept elsewhere stops tracking
     * the manager after those calls.
     */
    private ActiveOrder orderInfo;
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed manager, not a half-initialised one.
     */
    private static volatile OrderManager instance;
    /**
     * Stashed by the static saveAddresses and saveTimeZone, then applied and cleared by the
     * constructor.
     */
    private static List<RideStatus> savedAddresses;
    /**
     * Stashed by saveTimeZone. The constructor applies it only when stashed addresses are applied
     * in the same run, while resetOrderDraftCache clears it whether or not it was used.
     */
    private static TimeZoneInfo savedTimeZone;
    /**
     * Receives TRUE from setStopAddress each time index 0, the departure, is set. It is exposed
     * both raw and as a Flowable that keeps only the latest value under backpressure.
     */
    private BehaviorSubject<Boolean> flagSubject;
    /**
     * Emits a review draft only when setOrderDraft replaces a null draft with a non-null one;
     * later replacements and clearing stay silent.
     */
    private BehaviorSubject<OrderReview> draftSubject;
    /**
     * Review copy of the current order, rebuilt by updateOrderDraft after every state response.
     * Methods taking forReview true read and edit this copy instead of the Order.
     */
    private OrderReview orderDraft;
    private int feedbackRating;
    private boolean crewSelectionRestored;
    /**
     * State last seen by logOrderState. A different incoming state triggers the state-change
     * analytics. isActiveState, isNotFinished, isStatePaymentPending and isWaitingConfirm read
     * this value rather than the Order's own state.
     */
    private String orderState;
    /**
     * Finish reason that isPhoneInvalid checks when the current order's own reason is null or
     * empty.
     */
    private String fallbackValue;
    private String phoneToDial;
    /**
     * Created on first use by getRequirementsState. handleRequirementsResponse rebuilds it when
     * the result code is 135 and sets it to null for any other code.
     */
    private RequirementsState requirementsState;
    /**
     * Flag set by callers around order creation; resetOrderCreation and resetOrderDraftCache clear
     * it.
     */
    private boolean startPending;
    /**
     * While true, isCostCalculationReady reports false even when an estimate exists.
     * setOrderPending writes it too.
     */
    private boolean requestPending;
    /**
     * Index of the route point being picked on the map, -1 for none. onGeocodingFinished turns -1
     * into 0, the departure.
     */
    private int stopIndex;
    private RideStatus pendingMapAddress;
    private RideStatus mapPositionAddress;
    private boolean needMoveToAddress;
    /**
     * Copies of the draft's addresses set aside by prepareOrderDraft and put back by
     * saveStopAddresses. The list is null until the first prepareOrderDraft that finds addresses.
     */
    protected List<RideStatus> pendingStops;
    /**
     * Written by setArrivalAddressDepart and read by getOrderArrivalAddress; resetOrderDraftCache
     * nulls it.
     */
    private RideStatus arrivalAddress;
    /**
     * Written by setArrivalAddress and read by getOrderDeparture; resetOrderDraftCache nulls it.
     */
    private RideStatus departureAddress;
    /**
     * Built by validateAddresses from localized labels, one per failing point, with newlines
     * between some of them. It is an empty string, never null, when everything passes or before
     * the first check.
     */
    private String addressErrorText;
    /**
     * Built by checkAddressesFilled. It starts with a newline, and each missing label adds its own
     * line ending in a newline.
     */
    private String addressHint;
    private boolean selectionLocked;
    /**
     * Plain screen flag. resetOrderDraftCache clears it, together with selectionLocked.
     */
    private boolean paymentLocked;
    /**
     * Read by isOptionEnabled and written by setOptionFlag; resetOrderDraftCache clears it.
     */
    private boolean orderOptionFlag;
    /**
     * Once true, isCostChangeCheckEnabled reports false even when the company turns the check on.
     * It stays true until setCostChangeAccepted(false).
     */
    private boolean costChangeAccepted;
    private RideStatus geocodedAddress;
    private Double fundsFillingRequest;
    private OrderState savedOrderState;

    /**
     * The placed orders and which one is current. getOrder, getCurrentOrder and most state checks
     * read through it.
     */
    private OrderStore orderStore;
    /**
     * Raw time text from setCachedTime. getOrderTimeText converts it once and keeps the converted
     * form.
     */
    private String cachedTime;
    /**
     * Handed to ActiveOrder.applyPreliminaryInfo together with preliminaryInfoSubject. Screens
     * observe it through getRouteObservable. As a BehaviorSubject it replays the latest route to
     * late subscribers.
     */
    private BehaviorSubject<GeoPoint2[]> routePoints;
    /**
     * Besides setPreliminaryInfo, prepareOrderDraft emits on it directly, with the estimate's
     * route removed.
     */
    private BehaviorSubject<OrderPreliminaryInfo> preliminaryInfoSubject;
    /**
     * One instance for the manager's whole life, returned by getOrderTimeInfo;
     * resetOrderDraftCache does not replace it.
     */
    private final OrderTimeInfo orderTimeInfo = new OrderTimeInfo();
    /** The selected crew type is ordered in advance only. */
    private boolean preOrderRequired;
    /** The crew type, or the tariff with it, changed since the last preliminary cost. */
    private boolean crewTypeChanged;
    private boolean tariffChanged;
    /**
     * Holds the subscriptions started here, namely crew photo loads and the refresh in
     * onOrderFinished. disposeAll clears it, which disposes them and leaves the container usable
     * for new ones.
     */
    private CompositeDisposable disposables;
    private boolean secondaryFlag;
    /**
     * Plain flags for the screens; resetOrderDraftCache clears them together with lastUpdateTime,
     * needsRefresh and pendingRefresh.
     */
    private boolean routeReady;
    private long lastUpdateTime;
    private boolean needsRefresh;
    /**
     * Written by setBusy and read by isPendingRefresh.
     */
    private boolean pendingRefresh;
    /**
     * Written by setCrewLoaded and read by isOrdersChecked.
     */
    private boolean busy;
    /**
     * Count of consecutive state responses without usable info, reset to 0 by one with it.
     * isRetryAvailable fires at 1 and isRetryNeeded at 3.
     */
    private int failureCount;
    /**
     * Whether the latest state response carried primary info text or, failing that, available
     * secondary info.
     */
    private boolean lastSuccess;

    /**
     * Helpers built per manager instance. resetOrderDraftCache builds new ones of each of these
     * except rideTypeRules, which it keeps.
     */
    private OrderRepository repository;
    private ChatRepository chatRepo;
    private CrewTypeRules rideTypeRules;
    private OrderListRepository orderListRepo;
    private CrewRestoreChecker crewRestoreChecker;

    /**
     * Applies the addresses stashed by saveAddresses, and the time zone from saveTimeZone only together
     * with them. Both statics are nulled once applied, so only one instance picks them up.
     */
    private OrderManager() {
        // Starts as an empty string rather than null, so callers can show or concatenate it before
        // any check has run.
        addressErrorText = "";
        addressHint = "";
        // -1 means no route point is selected for picking on the map.
        stopIndex = -1;
        // BehaviorSubjects replay their latest value to new subscribers, so screens that subscribe
        // after an estimate arrived still get it.
        routePoints = BehaviorSubject.create();
        preliminaryInfoSubject = BehaviorSubject.create();
        draftSubject = BehaviorSubject.create();
        flagSubject = BehaviorSubject.create();
        disposables = new CompositeDisposable();
        orderInfo = new ActiveOrder();
        // The shared store of placed orders; resetOrderDraftCache takes the same shared instance
        // again.
        orderStore = OrderStore.getInstance();
        repository = new OrderRepository();
        chatRepo = new ChatRepository();
        rideTypeRules = new CrewTypeRules();
        orderListRepo = new OrderListRepository();
        crewRestoreChecker = new CrewRestoreChecker();
        // An empty stashed list is ignored and left in place. It is not nulled here, so a later
        // resetOrderDraftCache still sees it.
        if (savedAddresses != null && !savedAddresses.isEmpty()) {
            orderInfo.setAddresses(savedAddresses);
            savedAddresses = null;
            if (savedTimeZone != null) {
                orderInfo.setTimeZone(savedTimeZone);
                savedTimeZone = null;
            }
        }
    }

    /**
     * Keeps only the entries whose "id" matches a requirement the provider knows (asked with
     * FALSE), in their original order. Null entries, JSON nulls and entries without an id are
     * dropped. The input itself, not a new array, comes back when it is null or empty or the
     * provider has no list. Example: ids [3, 7, 9] checked against known requirements 7 and 9 give
     * [7, 9].
     */
    private JsonArray filterRequirements(JsonArray jsonArray) {
        List<Requirement> requirementsList = RequirementsProvider.getInstance().getRequirements(Boolean.FALSE);
        if (jsonArray == null || jsonArray.size() <= 0 || requirementsList == null) {
            return jsonArray;
        }
        JsonArray jsonArray2 = new JsonArray();
        int size = jsonArray.size();
        for (int i = 0; i < size; i++) {
            JsonElement jsonElement = jsonArray.get(i);
            if (jsonElement != null && !jsonElement.isJsonNull()) {
                JsonElement jsonElement2 = jsonElement.getAsJsonObject().get("id");
                if (jsonElement2 != null) {
                    // Each entry must be a JSON object with a numeric id, because getAsJsonObject
                    // and getAsInt are called without type checks.
                    int asInt = jsonElement2.getAsInt();
                    Iterator<Requirement> it = requirementsList.iterator();
                    while (it.hasNext()) {
                        Requirement requirement = it.next();
                        if (requirement != null && requirement.getRequirementId() == asInt) {
                            jsonArray2.add(jsonElement);
                            // Stops at the first match, so an entry is added at most once even if
                            // the provider lists the same id twice.
                            break;
                        }
                    }
                }
            }
        }
        return jsonArray2;
    }

    /**
     * Lazily creates the one shared manager using double-checked locking. The second null check
     * inside the lock stops two threads that both passed the first check from each building a
     * manager.
     */
    public static OrderManager getInstance() {
        if (instance == null) {
            synchronized (OrderManager.class) {
                if (instance == null) {
                    instance = new OrderManager();
                }
            }
        }
        return instance;
    }

    /**
     * Recalculates the same request, built once by preliminaryPollRx, first after delay seconds
     * and then every 60 seconds. The tick value is ignored, so each tick sends identical data and
     * later edits to the draft are not picked up.
     */
    private static Publisher schedulePreliminaryCost(long delay, OrderPreliminaryCostRequest orderPreliminaryCostRequest) throws Exception {
        return Flowable.interval(delay, 60L, TimeUnit.SECONDS).map(tick -> calculatePreliminaryWithId(orderPreliminaryCostRequest, tick));
    }

    /**
     * Blocking read of the link's text; parseUriRx runs it inside fromCallable.
     */
    private static String readUri(Uri uri) throws Exception {
        return UriReader.read(uri);
    }

    private void parseAddressText(String text) throws Exception {
        if (!TextUtils.isEmpty(text)) {
            AppConfig config = AppConfig.getInstance();
            String prefix = config.getPhonePrefix();
            String phone = prefix + config.normalizePhone(text);
            if (orderInfo != null) {
                if (text.contains("#*/*#")) {
                    String[] split = text.split(Pattern.quote("#*/*#"));
                    // Text made only of separators splits into an empty array, because trailing
                    // empty strings are dropped, so this check keeps split[0] from failing.
                    if (split.length >= 1) {
                        orderInfo.setPassengerPhone(config.formatPhone(split[0]));
                    }
                    // With two parts only the phone is set. A name needs all three parts; the
                    // middle one is skipped.
                    if (split.length == 3) {
                        orderInfo.setPassengerName(split[2]);
                    }
                } else {
                    orderInfo.setPassengerPhone(config.formatPhone(phone));
                }
            }
        }
    }

    /**
     * Stashes the list getAddresses returns for the next constructor or resetOrderDraftCache to
     * apply. Nothing is stashed, and an earlier stash is kept, when there is no draft.
     */
    public static void saveAddresses() {
        if (getInstance().getActiveOrderInfo() != null) {
            savedAddresses = getInstance().getActiveOrderInfo().getAddresses();
        }
    }

    /**
     * Blocking fetch of order text of the given type; fetchOrderInfoRx wraps it.
     */
    private static String fetchOrderTransaction(long orderId, int type) throws Exception {
        return FeedbackRequests.fetchText(orderId, type);
    }

    /**
     * Runs after an order is created. It resets the bonus amount when bonus use is on, then
     * records whether the maximum bonus is in use. That is true only with bonus use on and an
     * amount of 0 or equal to the whole balance. Example: balance 150 with amount 150 logs
     * use-max, amount 50 logs manual. Without client info nothing is recorded or logged.
     */
    private void applyBonusOption() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options != null && options.isUseBonus()) {
            // Runs before the amount is read below, so the check sees the amount as left by the
            // reset.
            PaymentManager.getInstance().resetBonusAmount();
        }
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo != null) {
            double bonusAmount = PaymentManager.getInstance().getBonusAmount();
            double bonusBalance = clientInfo.getBonusBalance();
            boolean useMax = false;
            if (options != null && options.isUseBonus() && (bonusAmount == 0.0d || bonusAmount == bonusBalance)) {
                useMax = true;
            }
            PaymentManager.getInstance().setUseMaxBonus(useMax);
            Analytics.getInstance().logEvent(useMax ? "on_bonus_use_max" : "on_bonus_use_manual", new Bundle());
        }
    }

    /**
     * Map step of pollOrderStateRx. It gives true when the current order's finish reason is not a
     * final one, and also when there is no current order, since isPhoneInvalid is false then.
     */
    private Boolean isOrderNotReady(Long tick) throws Exception {
        return !isPhoneInvalid();
    }

    /**
     * Serializes the payment record with a default Gson and hands the JSON to PaymentManager.
     * Without a record, or with empty JSON, nothing is saved.
     */
    private void savePaymentRecordJson() {
        PaymentRecord record = PaymentManager.getInstance().getPaymentRecord();
        if (record != null) {
            String json = new GsonBuilder().create().toJson(record);
            if (json != null && !json.isEmpty()) {
                PaymentManager.getInstance().savePaymentRecord(json);
            }
        }
    }

    /**
     * Blocking feedback send; sendFeedbackAsync wraps it in a Flowable.
     */
    private static Boolean sendFeedbackRequest(List<Requirement> list, int rating, String comment, long orderId, String login) throws Exception {
        return FeedbackRequests.send(list, rating, comment, orderId, login);
    }

    /**
     * Sends to the current order, or to order id -1 when there is none.
     */
    private Boolean sendChatMessage(String token, String login, ChatMessage chatMessage) throws Exception {
        return chatRepo.sendMessage(token, login, chatMessage, getOrder() != null ? getOrder().getId() : -1L);
    }

    /**
     * Same send as sendChatMessage, but for an order id the caller chooses.
     */
    private Boolean sendChatMessageWithId(String token, String login, ChatMessage chatMessage, long orderId) throws Exception {
        return chatRepo.sendMessage(token, login, chatMessage, orderId);
    }

    /**
     * Blocking feedback check; checkFeedbackRx wraps it.
     */
    private static Boolean checkFeedbackAllowed(int type, String value) throws Exception {
        return FeedbackRequests.check(type, value);
    }

    /**
     * Wraps each non-null draft address in an Address, with flag true. It returns null, not an
     * empty list, when the draft is missing or has no addresses. handleCreatedOrder and loadOrder
     * pass the result to OrderStore.select.
     */
    private List<Address> getActiveAddresses() {
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null) {
            List<RideStatus> addresses = activeOrder.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                List<Address> result = new ArrayList<>();
                for (RideStatus rideStatus : addresses) {
                    if (rideStatus != null) {
                        result.add(new Address(rideStatus, true));
                    }
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Unread count after messageId for the current order, sent with order id -1 when there is
     * none.
     */
    private Long fetchChatTransaction(String token, String login, long messageId) throws Exception {
        return chatRepo.fetchUnreadCount(token, login, getOrder() != null ? getOrder().getId() : -1L, messageId);
    }

    /**
     * Same count as fetchChatTransaction, for an order id the caller chooses.
     */
    private Long fetchChatTransactionWithIds(String token, String login, long orderId, long messageId) throws Exception {
        return chatRepo.fetchUnreadCount(token, login, orderId, messageId);
    }

    /**
     * Pairs with saveAddresses: the constructor applies the stashed zone only when stashed
     * addresses are applied too.
     */
    public static void saveTimeZone() {
        if (getInstance().getActiveOrderInfo() != null) {
            savedTimeZone = getInstance().getActiveOrderInfo().getTimeZone();
        }
    }

    /**
     * Action of cancelOrderOperation; it asks the repository to reset the crew of that order.
     */
    private void resetCrewLink(long orderId) throws Exception {
        repository.resetCrew(orderId);
    }

    /**
     * Action of cancelOrderPollingRx; it makes the same repository call as resetCrewLink.
     */
    private void resetCrewLinkAlt(long orderId) throws Exception {
        repository.resetCrew(orderId);
    }

    /**
     * Map step of pollChatCountRx. Token, login and the last stored message id are read again on
     * each tick, so messages marked since the last tick move the counting window forward.
     */
    private Long fetchDriverTransaction(long orderId, Long tick) throws Exception {
        return chatRepo.fetchUnreadCount(AppConfig.getInstance().getToken(), SessionManager.getInstance().getLogin(), orderId, getOrderTransactionId());
    }

    /**
     * Map step of pollChatMessagesRx. Token and login are read on every tick, so a new sign-in
     * takes effect at the next poll.
     */
    private List fetchChatMessages(long orderId, Long tick) throws Exception {
        return chatRepo.fetchMessages(AppConfig.getInstance().getToken(), SessionManager.getInstance().getLogin(), orderId);
    }

    /**
     * Builds the fare-estimate request from the draft and from the payment, promo, crew type and
     * client singletons. With forDefaultAddress true the route is one point from
     * getDefaultDepartureAddress, and without a city no addresses are set at all. Otherwise the
     * draft's own address list is sent. Crew group id -1 stands for no selected crew type, and
     * client id is null without client info.
     */
    private OrderPreliminaryCostRequest buildPreliminaryCostRequest(boolean forDefaultAddress) {
        OrderPreliminaryCostRequest orderPreliminaryCostRequest = new OrderPreliminaryCostRequest();
        List<RideStatus> list;
        if (forDefaultAddress) {
            if (SessionManager.getInstance().getCity() != null) {
                list = new ArrayList<>();
                RideStatus defaultDepartureAddress = getDefaultDepartureAddress();
                if (defaultDepartureAddress != null) {
                    list.add(defaultDepartureAddress);
                }
                orderPreliminaryCostRequest.setAddresses(list);
            }
        } else {
            list = this.orderInfo.getAddresses();
            orderPreliminaryCostRequest.setAddresses(list);
        }
        orderPreliminaryCostRequest.setSourceTimeIsNow(this.orderInfo.isSourceTimeNow());
        orderPreliminaryCostRequest.setOrderTime(this.orderInfo.getOrderTime());
        orderPreliminaryCostRequest.setComment(this.orderInfo.getComment());
        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        orderPreliminaryCostRequest.setCrewGroupId(Integer.valueOf(crewType == null ? -1 : crewType.getId().intValue()));
        // getPaymentOptions is used here without a null check, so PaymentManager must already hold
        // payment options when an estimate is built.
        orderPreliminaryCostRequest.setClientUseBonus(PaymentManager.getInstance().getPaymentOptions().isUseBonus());
        // Paying with the isPayByGooglePay option counts as paying by bank card for the estimate.
        orderPreliminaryCostRequest.setClientUseBankCard(PaymentManager.getInstance().getPaymentOptions().isPayByCard() || PaymentManager.getInstance().getPaymentOptions().isPayByGooglePay());
        orderPreliminaryCostRequest.setPromoCode(PromoCodeProvider.getInstance().getPromoCode());
        orderPreliminaryCostRequest.setNeedRoute(isNeedRoute());
        orderPreliminaryCostRequest.setCrewGroupsIds(CrewTypesProvider.getInstance().getCrewGroupIds());
        orderPreliminaryCostRequest.setCashless(PaymentManager.getInstance().getPaymentOptions().isCashless());
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        orderPreliminaryCostRequest.setClientId(clientInfo != null ? Integer.valueOf(clientInfo.getId()) : null);
        return orderPreliminaryCostRequest;
    }

    /**
     * First step of fetchDraftResult: blocking parse of the server result for the request object.
     */
    private OrderReview.Result parseOrderResponse(JsonObject jsonObject) throws Exception {
        return repository.parseFeedbackResult(jsonObject);
    }

    /**
     * Second step of fetchDraftResult. It hands the review draft's addresses (an empty list
     * without a draft) and the result to SavedAddressesProvider, whose Single carries the result
     * on down the chain.
     */
    private SingleSource<OrderReview.Result> saveSavedAddresses(OrderReview.Result result) throws Exception {
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();
        OrderReview review = orderDraft;
        return provider.saveFromReview(toAddressList(review != null ? review.getAddresses() : null), result);
    }

    /**
     * Last step of fetchDraftResult. A "requirements" array in the request object is filtered to
     * known requirements and stored for the current order. A result code of 135 is repackaged as a
     * creating response, so applyCreatingResponse rebuilds requirementsState; any other code
     * clears that state. The result is returned unchanged.
     */
    private OrderReview.Result handleRequirementsResponse(JsonObject jsonObject, OrderReview.Result result) throws Exception {
        JsonArray asJsonArray;
        if (jsonObject != null) {
            JsonElement jsonElement = jsonObject.get("requirements");
            if (jsonElement != null && jsonElement.isJsonArray() && (asJsonArray = jsonElement.getAsJsonArray()) != null) {
                saveRequirements(filterRequirements(asJsonArray).toString());
            }
        }
        // Only the code, message and canCreateOrder are carried into the creating response; its
        // other fields stay at their defaults.
        if (result.code == 135) {
            OrderForCreatingResponse orderForCreatingResponse = new OrderForCreatingResponse();
            orderForCreatingResponse.code = result.code;
            OrderForCreatingResponse.Data data = new OrderForCreatingResponse.Data();
            data.message = result.message;
            data.canCreateOrder = result.canCreateOrder;
            orderForCreatingResponse.data = data;
            applyCreatingResponse(orderForCreatingResponse);
        } else {
            clearRequirementsState();
        }
        return result;
    }

    /**
     * 0 stands for no client info.
     */
    private int getClientId() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo != null) {
            return clientInfo.getId();
        }
        return 0;
    }

    private OrderReview.Result parseDraftResponse(JsonObject jsonObject) throws Exception {
        return repository.parseFeedbackResult(jsonObject);
    }

    /**
     * Client id of the current order when there is one, else the signed-in client's id, else 0.
     */
    private int getOrderCrewId() {
        Order currentOrder;
        OrderStore store = this.orderStore;
        if (store != null && (currentOrder = store.getCurrentOrder()) != null) {
            return currentOrder.getClientId();
        }
        return getClientId();
    }

    /**
     * True when the company does not require the first stop, when the address is valid, or when
     * the crew type makes the destination optional. Example: first stop required, destination
     * null, destination not optional gives false.
     */
    private boolean isAddressOk(RideStatus rideStatus, boolean destinationOptional) {
        return !isFirstStopRequired() || (rideStatus != null && rideStatus.isValid()) || destinationOptional;
    }

    /**
     * 0 without a current order, so the String-keyed callers store and read under "0".
     */
    private long getOrderIdValue() {
        Order order = getOrder();
        if (order != null) {
            return order.getId();
        }
        return 0L;
    }

    /**
     * If the company requires the first stop, an address passes when auto calculation is on and it
     * is missing or untitled, when the company is blocked and it is invalid but titled, or when it
     * is valid. If the first stop is not required, it passes when a phone is required, when it is
     * null, or when it is valid. A destination-optional crew type turns any result into true.
     * Example: first stop required, auto calculation off, null address gives false.
     */
    private boolean isStopAddressValid(boolean autoCalc, boolean blocked, boolean phoneRequired, RideStatus rideStatus) {
        boolean valid = isFirstStopRequired()
                ? autoCalc && rideStatus == null || autoCalc && TextUtils.isEmpty(rideStatus.getTitle())
                || blocked && rideStatus != null && !rideStatus.isValid() && !TextUtils.isEmpty(rideStatus.getTitle())
                || rideStatus != null && rideStatus.isValid()
                : phoneRequired || rideStatus == null || rideStatus.isValid();
        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        return crewType != null && crewType.isDestinationOptional() ? true : valid;
    }

    /**
     * Sets a corrected time from ServerTime only when the response asks for it; otherwise the
     * response passes through untouched.
     */
    private OrderForStateResponse enrichStateResponse(OrderForStateResponse orderForStateResponse) {
        if (orderForStateResponse.needsTimeCorrection()) {
            orderForStateResponse.setCorrectedTime(ServerTime.getInstance().correctTime(orderForStateResponse));
        }
        return orderForStateResponse;
    }

    /**
     * Departure rule. With auto calculation on, a missing or untitled address passes. With the
     * company blocked, an invalid but titled address passes. Otherwise the address must be valid.
     * Unlike isStopAddressValid it ignores the first-stop setting and the crew type. Example: auto
     * calculation off and a null address fall through to the null check and give false.
     */
    private boolean isAddressSatisfied(boolean autoCalc, boolean blocked, RideStatus rideStatus) {
        boolean missing;
        boolean emptyTitle;
        if (autoCalc && rideStatus == null) {
            missing = true;
        } else {
            missing = false;
        }
        if (missing) {
            return missing;
        }
        // A null address with autoCalc true already returned above, and with autoCalc false the &&
        // stops before getTitle, so no null is dereferenced here.
        if (autoCalc && TextUtils.isEmpty(rideStatus.getTitle())) {
            emptyTitle = true;
        } else {
            emptyTitle = false;
        }
        if (emptyTitle || (blocked && rideStatus != null && !rideStatus.isValid() && !TextUtils.isEmpty(rideStatus.getTitle()))) {
            return true;
        }
        if (rideStatus == null || !rideStatus.isValid()) {
            return false;
        }
        return true;
    }

    /**
     * Blocking state check; checkOrderRx wraps it.
     */
    private Boolean checkOrderState(String token, OrderCrewIds orderCrewIds) throws Exception {
        return repository.checkState(token, orderCrewIds);
    }

    /**
     * Blocking cancel check; checkOrderValid wraps it.
     */
    private Boolean checkOrderCanceled(String token, OrderCrewIds orderCrewIds) throws Exception {
        return repository.checkCanceled(token, orderCrewIds);
    }

    /**
     * True when no code has been activated yet but a referral code is present. handleCreatedOrder
     * then activates the referral code.
     */
    private boolean isPromoPending() {
        PromoCodeProvider promo = PromoCodeProvider.getInstance();
        return TextUtils.isEmpty(promo.getActivatedCode()) && !TextUtils.isEmpty(promo.getReferralCode());
    }

    /**
     * Action of cancelOrderNow: deletes the current order through the repository.
     */
    private void cancelOrderInfo() throws Exception {
        repository.deleteOrder(this.orderStore.getCurrentOrder());
    }

    /**
     * Null-safe comparison with "finished".
     */
    private boolean isFinishedState(String state) {
        return state != null && state.equals("finished");
    }

    private void cancelOrderById(long orderId) throws Exception {
        repository.deleteOrderById(orderId);
    }

    /**
     * A success resets the failure streak to 0, and each failure adds 1. Example: fail, fail,
     * success gives counts 1, 2, 0.
     */
    private void updateSuccessState(boolean success) {
        this.failureCount = success ? 0 : this.failureCount + 1;
        this.lastSuccess = success;
    }

    /**
     * Blocking validation; checkRouteValidRx wraps it.
     */
    private static Boolean checkRouteValid(String value) throws Exception {
        return OrderHelper.validate(value);
    }

    /**
     * First step of getOrderObservable: sends the draft as it stands when the Single is
     * subscribed.
     */
    private OrderForCreatingResponse createOrderRequest(String token) throws Exception {
        return repository.createOrder(token, this.orderInfo);
    }

    /**
     * Receives the previous current order first and the freshly built one second.
     * applyStateResponse calls it before the store replaces the order.
     */
    private void copyOrderState(Order order, Order order2) {
        OrderStateUtils.copyState(order, order2);
    }

    /**
     * Second step of getOrderObservable. It reads the draft's addresses after the create request
     * returned and passes the response on through SavedAddressesProvider.
     */
    private SingleSource<OrderForCreatingResponse> saveAddressesFromResponse(OrderForCreatingResponse orderForCreatingResponse) throws Exception {
        return SavedAddressesProvider.getInstance().saveFromOrder(this.orderInfo.getAddresses(), orderForCreatingResponse);
    }

    /**
     * Third step of getOrderObservable. Only a successful response with an order id does the
     * bookkeeping: the new order becomes current and its id is recorded, payment and bonus
     * selections are reset, analytics are tracked, a pending referral code is activated, app
     * settings are loaded if needed, and the creation is logged. multiOrder says whether orders
     * were already listed when the chain was built. Other responses pass through untouched.
     */
    private OrderForCreatingResponse handleCreatedOrder(boolean multiOrder, OrderForCreatingResponse orderForCreatingResponse) throws Exception {
        if (orderForCreatingResponse.isSuccess() && orderForCreatingResponse.getOrderId() != null) {
            // Makes the new order current, using the signed-in client's id and the draft's
            // addresses.
            this.orderStore.select(orderForCreatingResponse.getOrderId(), getClientId(), getActiveAddresses());
            saveOrderIdIfValid(orderForCreatingResponse.getOrderId());
            PromoCodeProvider.getInstance().onOrderCreated();
            // applyBonusOption, savePaymentRecordJson and logOrderCreation run after these resets
            // and see the payment options as the resets left them.
            PaymentManager.getInstance().resetPaymentSelection();
            PaymentManager.getInstance().resetBonusSelection();
            Analytics.getInstance().trackOrderCreation();
            Analytics.getInstance().trackOrderPurchase();
            Analytics.getInstance().trackOrderConversion();
            Analytics.getInstance().trackOrderAttempt();
            if (isPromoPending()) {
                PromoCodeProvider.getInstance().activateReferralCode();
            }
            // Settings are loaded here only if nothing loaded them earlier.
            if (!AppSettings.getInstance().isLoaded()) {
                AppSettings.getInstance().load();
            }
            applyBonusOption();
            savePaymentRecordJson();
            logOrderCreation(multiOrder);
        }
        return orderForCreatingResponse;
    }

    /**
     * Last step of getOrderObservable. Client info is refreshed after a successful order, but only
     * while the referral program is on, a code is applied and its bonus has not been received.
     */
    private static OrderForCreatingResponse checkCreatedMultiOrder(OrderForCreatingResponse orderForCreatingResponse) throws Exception {
        if (orderForCreatingResponse.isSuccess() && PromoCodeProvider.getInstance().isReferralProgramEnabled() && PromoCodeProvider.getInstance().isCodeApplied() && !PromoCodeProvider.getInstance().isBonusReceived()) {
            ClientInfoProvider.getInstance().refresh();
        }
        return orderForCreatingResponse;
    }

    /**
     * Action of cancelOrderAsync(): deletes the current order through the repository's
     * active-order deletion.
     */
    private void cancelActiveOrder() throws Exception {
        repository.deleteActiveOrder(this.orderStore.getCurrentOrder());
    }

    /**
     * doOnSuccess step of checkOrderReady. When the check says to restore, the current order takes
     * the draft's crew; without a current order nothing changes.
     */
    private void applyCurrentTime(Boolean restore) throws Exception {
        if (this.orderStore.getCurrentOrder() != null && restore) {
            this.orderStore.getCurrentOrder().setCrew(this.orderInfo.getCrew());
        }
    }

    /**
     * Blocking message fetch; fetchChatMessagesRx wraps it.
     */
    private List fetchChatMessageList(String token, String login, long orderId) throws Exception {
        return chatRepo.fetchMessages(token, login, orderId);
    }

    /**
     * Blocking note fetch; fetchOrderNoteRx wraps it.
     */
    private String fetchOrderNote(String token, long orderId) throws Exception {
        return repository.fetchNote(token, orderId);
    }

    /**
     * Puts the draft side back to its starting state. Addresses, flags, the review draft and
     * requirements are cleared, a new ActiveOrder and new repositories are built (rideTypeRules is
     * kept), and stashed addresses and time zone are applied as in the constructor. Unlike the
     * constructor it nulls both statics even when nothing was applied. resetOrder calls it after
     * clearing the placed orders.
     */
    private void resetOrderDraftCache() {
        arrivalAddress = null;
        departureAddress = null;
        crewRestoreChecker = null;
        orderState = null;
        addressErrorText = "";
        addressHint = "";
        stopIndex = -1;
        secondaryFlag = false;
        routeReady = false;
        orderOptionFlag = false;
        paymentLocked = false;
        cachedTime = null;
        phoneToDial = null;
        startPending = false;
        requestPending = false;
        lastUpdateTime = 0L;
        needsRefresh = false;
        pendingRefresh = false;
        busy = false;
        orderDraft = null;
        requirementsState = null;
        lastSuccess = false;
        failureCount = 0;
        selectionLocked = false;
        // A fresh draft object. Screens holding the old ActiveOrder no longer see the manager's
        // changes.
        orderInfo = new ActiveOrder();
        orderStore = OrderStore.getInstance();
        repository = new OrderRepository();
        chatRepo = new ChatRepository();
        orderListRepo = new OrderListRepository();
        crewRestoreChecker = new CrewRestoreChecker();
        // Same rule as the constructor: an empty stash is not applied, and the time zone is
        // applied only together with addresses.
        if (savedAddresses != null && !savedAddresses.isEmpty()) {
            orderInfo.setAddresses(savedAddresses);
            if (savedTimeZone != null) {
                orderInfo.setTimeZone(savedTimeZone);
            }
        }
        // Nulled here whether or not they were applied, so a stash survives at most one reset.
        savedAddresses = null;
        savedTimeZone = null;
    }

    /**
     * Removes order2's time zone when both departures are valid and their coordinates, rounded to
     * 6 places by IdFormatUtils.round, differ. This way a zone taken over from the previous order
     * is not kept for a different departure. Nothing happens when the previous order is null or
     * either departure is missing or invalid.
     */
    private void compareLocations(Order order, Order order2) {
        if (order != null) {
            Address departure = order.getDeparture();
            Address departure2 = order2.getDeparture();
            if (departure != null && departure.isValid() && departure2 != null && departure2.isValid() && (IdFormatUtils.round(departure.getLatitude(), 6) != IdFormatUtils.round(departure2.getLatitude(), 6) || IdFormatUtils.round(departure.getLongitude(), 6) != IdFormatUtils.round(departure2.getLongitude(), 6))) {
                order2.setTimeZone(null);
            }
        }
    }

    /**
     * Blocking list fetch for comma-separated ids; fetchStateCompletable wraps it.
     */
    private List<OrderForStateResponse> fetchOrderList(String ids) throws Exception {
        return this.orderListRepo.fetchOrders(ids);
    }

    /**
     * Logs analytics for a newly created order. It covers the promo code, bonus use, each payment
     * method (card counts only when its id is among the repository's valid cards), a friend order,
     * a comment, a flight number, selected requirements, the referral code and first launch, a
     * multi-order, and per-client referral, family-account and card-type events. Several events
     * can fire for one order.
     */
    private void logOrderCreation(boolean multiOrder) {
        String referralCode;
        PromoCodeProvider promo = PromoCodeProvider.getInstance();
        if (!promo.getPromoCode().isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("promo_code", promo.getPromoCode());
            Analytics.getInstance().logEvent("on_promo_code_apply", bundle);
        }
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.getPaymentOptions().isUseBonus()) {
            Analytics.getInstance().logEvent("on_bonus_apply", new Bundle());
        }
        String cardId = paymentManager.getPaymentOptions().getCardId();
        // Starts true and is turned off unless that option is chosen and PaymentManager reports
        // the wallet available.
        boolean payByGooglePay = true;
        boolean payByCard = paymentManager.getPaymentOptions().isPayByCard() && !TextUtils.isEmpty(cardId) && repository.isCardValid(cardId, repository.getCards());
        if (!paymentManager.getPaymentOptions().isPayByGooglePay() || !paymentManager.isGooglePayAvailable()) {
            payByGooglePay = false;
        }
        boolean payByCash = paymentManager.getPaymentOptions().isPayByCash();
        boolean cashless = paymentManager.getPaymentOptions().isCashless();
        if (payByCard) {
            Analytics.getInstance().logEvent("on_pay_by_card", new Bundle());
        }
        if (payByGooglePay) {
            Analytics.getInstance().logEvent("on_pay_by_gpay", new Bundle());
            Analytics.getInstance().trackGooglePayOrder();
        }
        if (payByCash) {
            Analytics.getInstance().logEvent("on_pay_by_cash", new Bundle());
        }
        if (cashless) {
            Analytics.getInstance().logEvent("on_pay_by_cashless", new Bundle());
        }
        if (this.orderInfo != null) {
            String phone = AppConfig.getInstance().getPhone();
            // Counts as an order for a friend only when friend orders are allowed and the
            // passenger phone differs from the account phone.
            if (isOrderAllowedForFriend() && this.orderInfo.getPassengerPhone() != null && !this.orderInfo.getPassengerPhone().equals(phone)) {
                Analytics.getInstance().logEvent("on_friend_order", new Bundle());
            }
            if (isCommentEnabled() && this.orderInfo.getComment() != null && !this.orderInfo.getComment().isEmpty()) {
                Analytics.getInstance().logEvent("on_comment_order", new Bundle());
            }
            if (isFlightNumberEnabled() && this.orderInfo.getFlightNumber() != null && !this.orderInfo.getFlightNumber().isEmpty()) {
                Analytics.getInstance().logEvent("on_flight_number_fill", new Bundle());
            }
        }
        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        List<Requirement> selected = RequirementsProvider.getInstance().getSelectedFor(crewType);
        if (selected != null && !selected.isEmpty()) {
            Analytics.getInstance().logEvent("on_requirements_select", new Bundle());
        }
        ReferralInfo referralInfo = AppConfig.getInstance().getReferralInfo();
        String savedReferralCode = AppConfig.getInstance().getReferralCode();
        Bundle bundle2 = new Bundle();
        // Referral code in order of precedence: a valid ReferralInfo, then the stored referral
        // code, then the literal text "null".
        if (referralInfo != null && referralInfo.isValid()) {
            referralCode = referralInfo.getCode();
            bundle2.putString("referral_code", referralCode);
        } else if (!TextUtils.isEmpty(savedReferralCode)) {
            bundle2.putString("referral_code", savedReferralCode);
        } else {
            bundle2.putString("referral_code", "null");
        }
        bundle2.putString("first_launch", AppConfig.getInstance().isFirstLaunch() ? "true" : "false");
        Analytics.getInstance().logEvent("on_create_order", bundle2);
        if (multiOrder) {
            Analytics.getInstance().logEvent("on_create_multi_order", new Bundle());
        }
        if (!PromoCodeProvider.getInstance().getPromoCode().isEmpty()) {
            Analytics.getInstance().trackPromoCodeOrder();
        }
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo != null) {
            // Needs a non-null ReferralInfo even when only the stored code is set.
            if (referralInfo != null && (referralInfo.isValid() || !TextUtils.isEmpty(savedReferralCode))) {
                String promoReferralCode = PromoCodeProvider.getInstance().getReferralCode();
                if ((!clientInfo.isReferralUsed() && promoReferralCode != null && !promoReferralCode.isEmpty()) || !TextUtils.isEmpty(savedReferralCode)) {
                    Bundle bundle3 = new Bundle();
                    if (AppConfig.getInstance().isFirstLaunch()) {
                        bundle3.putString("first_launch", "true");
                    } else {
                        bundle3.putString("first_launch", "false");
                    }
                    Analytics.getInstance().logEvent("on_create_referral_order", bundle3);
                }
            }
            if (clientInfo.isFamilyAccount()) {
                Analytics.getInstance().logEvent("on_pay_by_family_account", new Bundle());
            }
            List<PaymentCard> cards = PaymentManager.getInstance().getCards();
            if (cards != null && !cards.isEmpty()) {
                for (PaymentCard paymentCard : cards) {
                    // Only the card chosen for the order (cardId) can trigger this event. Each
                    // stored card is checked, and null entries are skipped.
                    if (paymentCard != null && paymentCard.getId().equals(cardId) && paymentCard.isSberPay()) {
                        Analytics.getInstance().logEvent("on_pay_by_sberpay", new Bundle());
                    }
                }
            }
        }
        // Logged in addition to the plain cashless event above whenever cashless is on.
        if (paymentManager.getPaymentOptions().isCashless()) {
            Analytics.getInstance().logEvent("on_pay_by_cashless_individual", new Bundle());
        }
    }

    /**
     * Applies enrichStateResponse to each response on the io scheduler and collects them, in their
     * original order, into one list.
     */
    private SingleSource<List<OrderForStateResponse>> loadOrderStates(List<OrderForStateResponse> list) throws Exception {
        return Flowable.fromIterable(list).subscribeOn(Schedulers.io()).map(response -> enrichStateResponse(response)).toList();
    }

    /** Keeps the received orders, and the order cache's entry of the current one (its company's office phone). */
    private List storeOrders(List list) throws Exception {
        this.orderStore.setOrders(list);
        // The task loadOrderAsync returns is run right here with run(), so the cache load happens
        // inside this step of the chain.
        OrderDataCache.getInstance().loadOrderAsync(OrderDataCache.getInstance().getCacheKey()).run();
        return list;
    }

    /**
     * Returns what the store holds after storing, not the list passed in.
     */
    private List storeAndGetOrders(List list) throws Exception {
        storeOrders(list);
        return this.orderStore.getOrders();
    }

    /**
     * A RideStatus holding only coordinates. It uses the city centre when both its coordinates are
     * non-zero, else the last map position when both of those are non-zero, else null. A zero
     * latitude or longitude counts as unset.
     */
    private RideStatus getDefaultDepartureAddress() {
        City region = SessionManager.getInstance().getCity();
        City.Center center;
        RideStatus rideStatus;
        double longitude;
        if (region != null && (center = region.getCenter()) != null && center.getLatitude() != 0.0d && center.getLongitude() != 0.0d) {
            rideStatus = new RideStatus();
            rideStatus.setLatitude(center.getLatitude());
            longitude = center.getLongitude();
        } else {
            GeoPoint2 position = MapPreferences.getInstance().getLastPosition();
            if (position == null || position.getLatitude() == 0.0d || position.getLongitude() == 0.0d) {
                return null;
            }
            rideStatus = new RideStatus();
            rideStatus.setLatitude(position.getLatitude());
            longitude = position.getLongitude();
        }
        // Both branches leave the longitude here; only the latitude is set inside them.
        rideStatus.setLongitude(longitude);
        return rideStatus;
    }

    /**
     * Blocking route fetch; getStopsRx wraps it.
     */
    private ArrayList fetchRouteList(long orderId) throws Exception {
        return repository.fetchRoute(orderId);
    }

    /**
     * Blocking state fetch; fetchStateRx wraps it.
     */
    private OrderForStateResponse fetchStateFromResponse(OrderForStateResponse orderForStateResponse) throws Exception {
        return repository.fetchState(orderForStateResponse);
    }

    /**
     * Blocking state text fetch; fetchOrderStateText wraps it.
     */
    private String fetchOrderStateString(Order order) throws Exception {
        return repository.fetchStateText(order.getId());
    }

    /**
     * Builds a new Order from a state response and makes it current. From the previous current
     * order it keeps extras, driver and car photos when the same driver or car stays, feedback
     * choices, time zone, driver and client locations, and route points. It also updates payment
     * options from the response, rebuilds the review draft, updates the success streak and stores
     * a phone value once. It returns what the store then reports as current. A null response
     * changes nothing and returns the existing current order.
     */
    private Order applyStateResponse(OrderForStateResponse orderForStateResponse) {
        if (orderForStateResponse != null) {
            // Payment method, card and payment state are taken from the server on every response.
            PaymentManager.getInstance().getPaymentOptions().updateFrom(orderForStateResponse.getPaymentMethod(), orderForStateResponse.getCardId(), orderForStateResponse.getPaymentState());
            Order order2 = new Order(orderForStateResponse);
            Order currentOrder = this.orderStore.getCurrentOrder();
            LatLng latLng = null;
            // Driver photo already shown on the previous order. It is replaced below by the draft
            // crew's photo once the order has left "new".
            String driverPhoto = currentOrder != null && this.orderStore.getCurrentOrder().getCrew() != null ? this.orderStore.getCurrentOrder().getCrew().getDriverPhoto() : null;
            List extras;
            // Extras are copied out now because updateOrder replaces the previous order further
            // down.
            if (this.orderStore.getCurrentOrder() != null && this.orderStore.getCurrentOrder().getExtras() != null && !this.orderStore.getCurrentOrder().getExtras().isEmpty()) {
                extras = new ArrayList<>(this.orderStore.getCurrentOrder().getExtras());
            } else {
                extras = null;
            }
            // Photos are carried over only after the order has left "new", and each only when the
            // draft's crew has the same driver id or car id as the new crew.
            if (this.orderStore.getCurrentOrder() != null && this.orderStore.getCurrentOrder().getState() != null && !this.orderStore.getCurrentOrder().getState().equals("new")) {
                Crew selectedCrew = getInstance().getActiveCrew();
                String carPhoto;
                if (selectedCrew != null) {
                    carPhoto = selectedCrew.getCarPhoto();
                    driverPhoto = selectedCrew.getDriverPhoto();
                } else {
                    carPhoto = null;
                }
                if (order2.getCrew() != null && selectedCrew != null && selectedCrew.getDriverId() == order2.getCrew().getDriverId()) {
                    order2.getCrew().setDriverPhoto(driverPhoto);
                    order2.getCrew().setDriverPhotoUrl(orderForStateResponse.getDriverPhotoUrl());
                }
                if (order2.getCrew() != null && selectedCrew != null && selectedCrew.getCarId() == order2.getCrew().getCarId()) {
                    order2.getCrew().setCarPhoto(carPhoto);
                }
            }
            if (extras != null && !extras.isEmpty()) {
                order2.setExtras(extras);
            }
            OrderManager instance2 = getInstance();
            // Feedback choices the client already picked on the previous order stay on the new
            // one.
            List<FeedbackChoice> feedbackChoices = instance2.getFeedbackChoices(false);
            if (feedbackChoices != null) {
                order2.setFeedbackChoices(feedbackChoices);
            }
            // applyTimezone may hand over a zone that compareLocations, right after, removes again
            // when the departures differ.
            applyTimezone(order2);
            compareLocations(getOrder(), order2);
            // Driver location kept on the previous current order; a zero coordinate counts as
            // none.
            Location location = getCurrentLocation();
            if (location != null && location.getLatitude() != 0.0d && location.getLongitude() != 0.0d) {
                order2.setDriverLocation(location);
            }
            // Stores the response's route on the previous order first, so the branch below can
            // copy it onto order2.
            if (orderForStateResponse.getRoutePoints() != null && hasCrewData() && getOrder() != null) {
                getOrder().setRoutePoints(orderForStateResponse.getRoutePoints());
            }
            if (getOrder() != null) {
                // Different group: order2 takes the previous order's route. Same group: its route
                // is set to null and flagged as changed (isSameOrderGroup is true in that branch).
                // Without a previous order neither happens.
                boolean isSameOrderGroup = isSameOrderGroup(getOrder(), order2);
                if (!isSameOrderGroup) {
                    order2.setRoutePoints(getOrder().getRoutePoints());
                } else {
                    order2.setRoutePoints(null);
                    order2.setRouteChanged(isSameOrderGroup);
                }
                order2.setSameGroup(isSameGroup(getOrder(), order2));
            }
            order2.setStatusTitle(orderForStateResponse.getStatusTitle());
            order2.setStatusSubtitle(orderForStateResponse.getStatusSubtitle());
            order2.setStatusDetails(orderForStateResponse.getStatusDetails());
            if (getOrder() != null) {
                LatLng previousLatLng;
                if (getOrder().getDriverPoint() != null) {
                    previousLatLng = new LatLng(getOrder().getDriverPoint().getLatitude(), getOrder().getDriverPoint().getLongitude());
                } else {
                    previousLatLng = null;
                }
                if (order2.getDriverPoint() != null) {
                    latLng = new LatLng(order2.getDriverPoint().getLatitude(), order2.getDriverPoint().getLongitude());
                }
                // A first position (none before, one now) never counts as movement. In the other
                // cases the driver moved when LatLngUtils.isSame says the two points differ.
                order2.setDriverMoved((previousLatLng != null || latLng == null) && !LatLngUtils.isSame(previousLatLng, latLng));
            }
            // Client location kept on the previous order; a zero coordinate counts as none.
            Location clientLocation = getActiveLocation();
            if (clientLocation != null && clientLocation.getLatitude() != 0.0d && clientLocation.getLongitude() != 0.0d) {
                order2.setClientLocation(clientLocation);
            }
            // Must run before updateOrder, while getOrder still returns the previous order.
            copyOrderState(getInstance().getOrder(), order2);
            this.orderStore.updateOrder(order2);
            // updateOrderDraft reads getOrder, so it has to follow updateOrder to describe the new
            // state.
            updateOrderDraft();
            // Success means the primary info has text. Only after such a failure does the
            // secondary info get a say, and if it is available the streak is reset to 0.
            updateSuccessState(orderForStateResponse.getPrimaryInfo() != null && orderForStateResponse.getPrimaryInfo().getText() != null && !orderForStateResponse.getPrimaryInfo().getText().isEmpty());
            if (!this.lastSuccess && orderForStateResponse.getSecondaryInfo() != null) {
                updateSuccessState(orderForStateResponse.getSecondaryInfo().isAvailable());
            }
            // When no phone value is stored for the order yet, the current time in epoch
            // milliseconds is stored as text.
            if (getStoredPhone() == null || getStoredPhone().isEmpty()) {
                saveOrderPhoneNumber(String.valueOf(new Date().getTime()));
            }
        }
        return this.orderStore.getCurrentOrder();
    }

    /**
     * Converts each non-null Address back to a RideStatus. A null input gives a new empty list,
     * never null.
     */
    private List<RideStatus> toAddressList(List<Address> list) {
        if (list != null) {
            List<RideStatus> result = new ArrayList<>();
            for (Address address : list) {
                if (address != null) {
                    result.add(new RideStatus(address));
                }
            }
            return result;
        }
        return new ArrayList<>();
    }

    /**
     * No-op success callback for subscriptions where only errors are logged.
     */
    private static void emptyAction() throws Exception {
    }

    /**
     * doOnNext step of getOrderStateObservable. It starts a photo load for a crew without a driver
     * photo while the order is not in calc_completed, pay_type_defined, finished or aborted. The
     * width dimension is passed for both sides, giving a square image. The subscription goes into
     * disposables, so disposeAll stops it.
     */
    private void loadCrewImage(Order order) throws Exception {
        if (order.getCrew() != null && order.getCrew().getDriverPhoto() == null && order.getState() != null && !order.getState().equals("calc_completed") && !order.getState().equals("pay_type_defined") && !order.getState().equals("finished") && !order.getState().equals("aborted")) {
            disposables.add(AppSettings.getInstance().loadPhoto(order.getCrew(), Math.round(TaxophoneApplication.instance().getResources().getDimension(R.dimen.select_crew_type_fragment_crew_image_width)), Math.round(TaxophoneApplication.instance().getResources().getDimension(R.dimen.select_crew_type_fragment_crew_image_width))).subscribe(OrderManager::emptyAction, AppLogger.getInstance()::logError));
        }
    }

    /**
     * doOnNext step that follows loadCrewImage. When the state differs from the last one seen, it
     * tracks the change and reloads the client list if the order belongs to a client other than
     * the signed-in one. The state is then remembered, even when null.
     */
    private void logOrderState(Order order) throws Exception {
        if (order != null) {
            String state = order.getState();
            if (state != null && !state.equals(this.orderState)) {
                Analytics.getInstance().trackOrderStateChange();
                ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
                if (clientInfo != null && order.getClientId() != clientInfo.getId()) {
                    ClientInfoProvider.getInstance().reloadClients();
                }
            }
            this.orderState = state;
            AppLogger.getInstance().debug(OrderManager.class, "Получены данные по статусу заказа: " + state);
        }
    }

    /**
     * Estimate for a request built from a review draft; preliminaryRequestRx wraps it.
     */
    private static OrderPreliminaryInfo calculatePreliminary(OrderPreliminaryCostRequest orderPreliminaryCostRequest, OrderReview review) throws Exception {
        return PreliminaryCostCalculator.calculate(orderPreliminaryCostRequest, review);
    }

    /**
     * Null on either side means not the same. When both are valid, their coordinates are compared
     * after rounding to 6 places. When either is invalid they count as the same, so applyTimezone
     * still reuses the zone.
     */
    private boolean isSameLocation(LatLon first, LatLon second) {
        if (first == null || second == null) {
            return false;
        }
        if (first.isValid() && second.isValid()) {
            return IdFormatUtils.round(first.getLatitude(), 6) == IdFormatUtils.round(second.getLatitude(), 6) && IdFormatUtils.round(first.getLongitude(), 6) == IdFormatUtils.round(second.getLongitude(), 6);
        }
        return true;
    }

    /**
     * Estimate without a review draft; requestPreliminaryCost wraps it.
     */
    private static OrderPreliminaryInfo calculatePreliminaryNoDraft(OrderPreliminaryCostRequest orderPreliminaryCostRequest) throws Exception {
        return PreliminaryCostCalculator.calculate(orderPreliminaryCostRequest, null);
    }

    /**
     * Same call as calculatePreliminaryNoDraft; preliminaryDefaultRx wraps it.
     */
    private static OrderPreliminaryInfo calculatePreliminaryDefault(OrderPreliminaryCostRequest orderPreliminaryCostRequest) throws Exception {
        return PreliminaryCostCalculator.calculate(orderPreliminaryCostRequest, null);
    }

    /**
     * Gives the new order a time zone from the previous current order, or else from the draft, but
     * only when that source has a zone and the same departure by isSameLocation. Without a match
     * the order keeps the zone it was built with.
     */
    private void applyTimezone(Order order) {
        Order order2 = getOrder();
        ActiveOrder activeOrderInfo = getActiveOrderInfo();
        TimeZoneInfo timeZoneInfo = null;
        if (order2 != null && order2.getTimeZone() != null && isSameLocation(order2.getDeparture(), order.getDeparture())) {
            timeZoneInfo = order2.getTimeZone();
        } else if (activeOrderInfo != null && activeOrderInfo.getTimeZone() != null && isSameLocation(activeOrderInfo.getDeparture(), order.getDeparture())) {
            timeZoneInfo = activeOrderInfo.getTimeZone();
        }
        if (timeZoneInfo != null) {
            order.setTimeZone(timeZoneInfo);
        }
    }

    /**
     * Server time minus 60 seconds; field 13 is Calendar.SECOND. getOrderTimeText formats it when
     * no time is cached.
     */
    private Date getCutoffDate() {
        Calendar instance = Calendar.getInstance();
        instance.setTime(ServerTime.getInstance().toServerTime(new Date()));
        instance.add(13, -60);
        return instance.getTime();
    }

    private boolean isSameGroup(Order order, Order order2) {
        return OrderChecks.isSameGroup(order, order2);
    }

    private boolean isNeedRoute() {
        return repository.isNeedRoute();
    }

    private static OrderPreliminaryInfo calculatePreliminaryWithId(OrderPreliminaryCostRequest orderPreliminaryCostRequest, Long tick) throws Exception {
        return PreliminaryCostCalculator.calculate(orderPreliminaryCostRequest, null);
    }

    public boolean isNotSignedIn() {
        return !OrderSettings.isSignedIn();
    }

    public boolean isAutoCalcEnabled() {
        return OrderSettings.isAutoCalcEnabled();
    }

    public boolean isOptionEnabled() {
        return this.orderOptionFlag;
    }

    /**
     * Empty string, not null, when there is no current order or it has no crew.
     */
    public String getPlatformCrewId() {
        Order order = getOrder();
        if (order == null) {
            return "";
        }
        Crew crew = order.getCrew();
        if (crew == null) {
            return "";
        }
        return crew.getPlatformCrewId();
    }

    /**
     * Skipped without a current order or without a login. The entry is keyed by the order id as
     * text and the login.
     */
    public void saveClientForOrder() {
        Order order = getOrder();
        String login = SessionManager.getInstance().getLogin();
        if (order != null && !TextUtils.isEmpty(login)) {
            OrderStorage.saveClient(String.valueOf(order.getId()), login);
        }
    }

    /**
     * Reads orderState, the last state logged, not the current Order's own state.
     */
    public boolean isActiveState() {
        return getOrderState() != null && Order.getActiveStates().contains(getOrderState());
    }

    /**
     * Without a current order this logs a debug line and returns a Completable that simply
     * completes, since an empty Maybe ignored becomes a completion. Callers therefore see success,
     * not an error. The deletion itself runs only on subscription.
     */
    public Completable cancelOrderAsync() {
        if (this.orderStore.getCurrentOrder() == null) {
            AppLogger.getInstance().debug(OrderManager.class, "Не удалось удалить заказ, так как его нет");
            return Maybe.empty().ignoreElement();
        }
        return Completable.fromAction(this::cancelActiveOrder);
    }

    public String getAddressHint() {
        return this.addressHint;
    }

    public boolean isBlocked() {
        return OrderSettings.isBlocked();
    }

    public boolean hasActiveOrderFlag() {
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null) {
            return activeOrder.hasActiveFlag();
        }
        return false;
    }

    /**
     * Stores the requirements JSON under the current order id and login. Without a current order
     * the id is "0", and nothing is stored without a login.
     */
    public void saveRequirements(String requirements) {
        String orderId = String.valueOf(getOrderIdValue());
        String login = SessionManager.getInstance().getLogin();
        if (!orderId.isEmpty() && login != null && !login.isEmpty()) {
            repository.saveRequirements(requirements, orderId, login);
        }
    }

    /**
     * Stores the value as the draft's passenger phone, through the same setter parseAddressText
     * uses.
     */
    public void setOrderComment(String phone) {
        this.orderInfo.setPassengerPhone(phone);
    }

    /**
     * Outside cashless-only mode an address is needed only when no order is current. In
     * cashless-only mode it is needed while the active orders are fewer than the max stops
     * setting. Example: cashless-only, 2 active orders, max 3 gives true.
     */
    public boolean isAddressNeeded() {
        boolean noOrder = !isCashlessOnly() && getOrder() == null;
        boolean belowLimit = isCashlessOnly() && getOrdersSize() < getMaxStops();
        return noOrder || belowLimit;
    }

    /**
     * Counts the enabled extras: payment check, tips, friend orders, comments and selected
     * requirements. The result needs crew selection plus at least one extra. Example: crew
     * selectable with only comments enabled gives a count of 1 and true.
     */
    public boolean isPaymentRequired() {
        int count = (isPaymentCheck() ? 1 : 0) + (PaymentManager.getInstance().isTipsEnabled() ? 1 : 0) + (isOrderAllowedForFriend() ? 1 : 0) + (isCommentEnabled() ? 1 : 0)
                + (RequirementsProvider.getInstance().hasSelected() ? 1 : 0);
        return isCrewSelectable() && count >= 1;
    }

    public String getAddressErrorText() {
        return this.addressErrorText;
    }

    public boolean isCrewInfoEnabled() {
        return OrderSettings.isCrewInfoEnabled();
    }

    /** The map leaves the order's crew out: the company hides crew info. */
    public boolean isCrewInfoHidden() {
        return !isCrewInfoEnabled();
    }

    /** The map shows the device's position while no address is chosen. */
    public boolean isMyLocationVisible() {
        return OrderSettings.isMyLocationVisible();
    }

    /** The map draws a placed order's route. */
    public boolean isOrderRouteVisible() {
        return OrderSettings.isOrderRouteVisible();
    }

    /** The map draws the draft's estimated route. */
    public boolean isPreliminaryRouteVisible() {
        return OrderSettings.isPreliminaryRouteVisible();
    }

    public boolean isRouteDrawingEnabled() {
        return OrderSettings.isRouteDrawingEnabled();
    }

    /** The draft's fare estimate came with a route. */
    public boolean hasPreliminaryRoute() {
        GeoPoint2[] route = getRouteArray();
        return route != null && route.length > 0;
    }

    /** The draft's crew was chosen before ordering (on the map or in the crew list). */
    public boolean isCrewPreselected() {
        return getActiveCrew() != null;
    }

    /** A car is assigned to the current order and has not picked the client up yet. */
    public boolean isCrewAssigned() {
        Order order = getCurrentOrder();
        return order != null && order.getCrew() != null
                && ("car_assigned".equals(order.getState()) || "crew_at_place".equals(order.getState()));
    }

    /** The assigned car is on its way to the departure. */
    public boolean isCrewApproaching() {
        Order order = getCurrentOrder();
        return order != null && order.getCrew() != null && "car_assigned".equals(order.getState());
    }

    /** The address the map moves to on its next update, null for none. */
    public RideStatus getPendingMapAddress() {
        return pendingMapAddress;
    }

    public void setPendingMapAddress(RideStatus pendingMapAddress) {
        this.pendingMapAddress = pendingMapAddress;
    }

    /** Where the map stood before the app was restored, null for none. */
    public RideStatus getMapPositionAddress() {
        return mapPositionAddress;
    }

    public void setMapPositionAddress(RideStatus mapPositionAddress) {
        this.mapPositionAddress = mapPositionAddress;
    }

    /** The map moves to the address being chosen on its next update. */
    public boolean isNeedMoveToAddress() {
        return needMoveToAddress;
    }

    public void setNeedMoveToAddress(boolean needMoveToAddress) {
        this.needMoveToAddress = needMoveToAddress;
    }

    /**
     * Checks the draft's departure, destination and each stop. It rebuilds addressErrorText from
     * localized labels and marks a failing point on the draft. Stops are checked only while the
     * destination passed, and the first failing stop ends the loop. A required destination that is
     * missing, invalid or untitled fails unless the crew type makes it optional. Returns true only
     * when all three checks pass.
     */
    public boolean validateAddresses() {
        boolean autoCalc = isAutoCalcEnabled();
        boolean blocked = isBlocked();
        boolean phoneRequired = isPhoneRequired();
        boolean destinationRequired = PaymentManager.getInstance().isDestinationRequired();
        RideStatus departure = this.orderInfo.getDeparture();
        RideStatus destination = this.orderInfo.getDestination();
        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        boolean destinationOptional = crewType != null && crewType.isDestinationOptional();
        boolean departureValid = isAddressSatisfied(autoCalc, blocked, departure);
        boolean destinationValid = isStopAddressValid(autoCalc, blocked, phoneRequired, destination);
        ActiveOrder activeOrderInfo = getActiveOrderInfo();
        int invalidStop = -1;
        boolean stopsValid = true;
        List<RideStatus> stops;
        // getStops is called on directly, so the draft must return a list, possibly empty, and
        // never null.
        if (activeOrderInfo != null && !(stops = activeOrderInfo.getStops()).isEmpty()) {
            int size = stops.size();
            for (int i = 0; i < size; i++) {
                RideStatus stop = stops.get(i);
                // destinationValid does not change inside the loop, so a failed destination skips
                // every stop and leaves stopsValid true.
                if (destinationValid) {
                    stopsValid = isStopAddressValid(autoCalc, blocked, phoneRequired, stop);
                    if (!stopsValid) {
                        invalidStop = i;
                        break;
                    }
                }
            }
        }
        // Runs after the stops were checked, so a destination failing only on this rule still let
        // the stops be checked above.
        if ((destination == null || !destination.isValid() || TextUtils.isEmpty(destination.getTitle())) && destinationRequired && !destinationOptional) {
            destinationValid = false;
        }
        Context context = TaxophoneApplication.instance();
        this.addressErrorText = "";
        // Markers are set in this order: departure, then the failing stop, then arrival only when
        // no stop failed. Example of the text when departure and destination fail and no stop
        // does: departure label, a newline, then arrival label.
        if (!departureValid) {
            this.addressErrorText = this.addressErrorText + context.getString(R.string.departure_address_lable);
            if (!destinationValid) {
                this.addressErrorText = this.addressErrorText + "\n";
            }
            addStopMarker(AddressMarker.DEPARTURE);
        }
        if (invalidStop > -1) {
            // Stops are numbered from 1 in the message: index 0 shows as 1.
            this.addressErrorText = this.addressErrorText + context.getString(R.string.stop_address_err_msg, Integer.valueOf(invalidStop + 1));
            addStopMarker(new AddressMarker(invalidStop));
        }
        if (!destinationValid) {
            this.addressErrorText = this.addressErrorText + context.getString(R.string.arrival_address_lable);
            if (invalidStop > -1) {
                this.addressErrorText = this.addressErrorText + "\n";
            } else {
                addStopMarker(AddressMarker.ARRIVAL);
            }
        }
        return departureValid && destinationValid && stopsValid;
    }

    public void setAutoSearch(boolean enabled) {
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null) {
            activeOrder.setAutoSearch(enabled);
        }
    }

    /**
     * True only with a current order, crew types loaded and non-empty and not loading, rides
     * enabled, and the order in a draftable state.
     */
    public boolean canCreateDraft() {
        boolean result;
        Order order = getOrder();
        CrewTypesData data = CrewTypesProvider.getInstance().getData();
        List<CrewType> crewTypes = data != null ? data.getCrewTypes() : null;
        if (order == null || crewTypes == null || crewTypes.isEmpty() || CrewTypesProvider.getInstance().isLoading() || !OrderSettings.isRidesEnabled() || !Order.getDraftableStates().contains(order.getState())) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A new random UUID on each call; clearOrderUuid sets it to null.
     */
    public void resetUuid() {
        if (this.orderInfo != null) {
            UUID randomUUID = UUID.randomUUID();
            this.orderInfo.setUuid(randomUUID);
        }
    }

    /**
     * Last chat message id stored for the current order and login. 0 when there is no order or its
     * id is 0 or less.
     */
    public long getOrderTransactionId() {
        Order order = getOrder();
        if (order != null && order.getId() > 0L) {
            String login = SessionManager.getInstance().getLogin();
            return this.chatRepo.getLastMessageId(order.getId(), login);
        }
        return 0L;
    }

    public boolean isCrewSelectable() {
        return OrderSettings.isCrewSelectable();
    }

    /**
     * Needs isGeoEnabled plus an arrival point whose two coordinates are both non-zero.
     */
    public boolean isGeoReady() {
        Order order = getOrder();
        if (!isGeoEnabled() || order == null || order.getArrivalPoint() == null || order.getArrivalPoint().getLatitude() == 0.0d || order.getArrivalPoint().getLongitude() == 0.0d) {
            return false;
        }
        return true;
    }

    /**
     * Passes the estimate and both subjects to the draft; calculatePreliminaryCost calls this for
     * each result. Without a draft the estimate is dropped.
     */
    public void setPreliminaryInfo(OrderPreliminaryInfo orderPreliminaryInfo) {
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null) {
            activeOrder.applyPreliminaryInfo(orderPreliminaryInfo, this.preliminaryInfoSubject, this.routePoints);
        }
    }

    /**
     * True for "new" or "driver_refused". It is false when canRequestCancel holds, which is a
     * "new" pre-order with a crew on API 1.12 or later.
     */
    public boolean isNewOrRefused() {
        Order order = getOrder();
        if (order == null) {
            return false;
        }
        String state = order.getState();
        if (state == null || canRequestCancel() || (!state.equals("new") && !state.equals("driver_refused"))) {
            return false;
        }
        return true;
    }

    /**
     * null without a login. With no current order the id is "0".
     */
    public String getOrderCode() {
        String orderId = String.valueOf(getOrderIdValue());
        String login = SessionManager.getInstance().getLogin();
        if (orderId.isEmpty() || login == null || login.isEmpty()) {
            return null;
        }
        return repository.getOrderCode(orderId, login);
    }

    public String getOrderState() {
        return this.orderState;
    }

    public boolean isCrewTypeAvailable(CrewType crewType) {
        return this.rideTypeRules.isAvailable(crewType);
    }

    public boolean isSettledOnServer() {
        Order order = getOrder();
        String login = SessionManager.getInstance().getLogin();
        if (order == null || TextUtils.isEmpty(login)) {
            return false;
        }
        return OrderStorage.isSettled(String.valueOf(order.getId()), login);
    }

    /**
     * Orders with id 0 or less are skipped.
     */
    public void setOrderSent(boolean sent) {
        Order order = getOrder();
        if (order != null && order.getId() > 0L) {
            String login = SessionManager.getInstance().getLogin();
            this.chatRepo.setSent(order.getId(), login, sent);
        }
    }

    public boolean isRidesEnabled() {
        return OrderSettings.isRidesEnabled();
    }

    /** Emits each time the draft's departure is set. */
    public Flowable<Boolean> observeDepartureChanges() {
        return flagSubject.toFlowable(BackpressureStrategy.LATEST);
    }

    public BehaviorSubject<Boolean> getFlagSubject() {
        return this.flagSubject;
    }

    /**
     * -1 without a current order.
     */
    public long getOrderStartTime() {
        Order order = getOrder();
        if (order != null) {
            return order.getStartTime();
        }
        return -1L;
    }

    public boolean isCrewTypeSupported(CrewType crewType) {
        return this.rideTypeRules.isSupported(crewType);
    }

    public boolean isRequestPending() {
        return this.requestPending;
    }

    /**
     * Nothing is stored without a current order; the entry is keyed by the order id and the login.
     */
    public void saveOrderSetting(String setting) {
        Order order = getInstance().getOrder();
        if (order != null) {
            String login = SessionManager.getInstance().getLogin();
            OrderStorage.saveSetting(setting, String.valueOf(order.getId()), login);
        }
    }

    public void setSelectionLocked(boolean locked) {
        this.selectionLocked = locked;
    }

    /** The current order was cancelled. */
    public boolean isOrderAborted() {
        Order order = getOrder();
        return order != null && order.isCancelled();
    }

    public boolean isFinishedOrAborted() {
        Order order = getOrder();
        return order != null && OrderSettings.isRidesEnabled() && Order.getFinishedStates().contains(order.getState());
    }

    public AddressMarker getStopMarker() {
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null) {
            return activeOrder.getErrorMarker();
        }
        return null;
    }

    public int getTimeoutSeconds() {
        return OrderSettings.getTimeoutSeconds();
    }

    public boolean isAllTypesSelected() {
        return this.rideTypeRules.isAllSelected();
    }

    public boolean isStartPending() {
        return this.startPending;
    }

    /**
     * Marks chat message messageId as read for the current order; orders with id 0 or less are
     * skipped.
     */
    public void saveCrewOrder(long messageId) {
        Order order = getOrder();
        if (order != null && order.getId() > 0L) {
            String login = SessionManager.getInstance().getLogin();
            this.chatRepo.markRead(messageId, order.getId(), login);
        }
    }

    public void setOptionFlag(boolean enabled) {
        this.orderOptionFlag = enabled;
    }

    public boolean isWaitingState() {
        Order order = getOrder();
        return order != null && OrderSettings.isRidesEnabled() && Order.getWaitingStates().contains(order.getState());
    }

    /**
     * Prefers the draft's addresses. Without them it converts the current order's valid addresses
     * into new RideStatus objects. Returns null when neither has any addresses.
     */
    public List<RideStatus> getStopAddresses() {
        List<RideStatus> list = null;
        ActiveOrder activeOrder = this.orderInfo;
        if (!(activeOrder == null || activeOrder.getAddresses() == null || this.orderInfo.getAddresses().isEmpty())) {
            list = this.orderInfo.getAddresses();
        }
        if (list == null) {
            Order order = getOrder();
            if (order != null) {
                List<Address> addresses = order.getAddresses();
                if (addresses != null && !addresses.isEmpty()) {
                    list = new ArrayList<>();
                    for (Address address : addresses) {
                        if (address != null && address.isValid()) {
                            list.add(new RideStatus(address));
                        }
                    }
                }
            }
        }
        return list;
    }

    public int getMinCount() {
        return OrderSettings.getMinCount();
    }

    /**
     * Only in single-batch mode, batch mode 1. It needs client info and a selected crew type that
     * both allow prepayment, plus an estimate on the draft.
     */
    public boolean isPaidCrewAvailable() {
        boolean singleBatch = isSingleBatch();
        boolean result = false;
        if (singleBatch) {
            ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
            CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
            OrderPreliminaryInfo info = getInstance().getPreliminaryInfo();
            if (clientInfo != null && crewType != null && info != null && clientInfo.canPrepay() && crewType.supportsPrepay()) {
                result = true;
            }
        }
        return result;
    }

    public boolean hasOrderLoaded() {
        return this.orderStore.getCurrentOrder() != null;
    }

    /**
     * Marks chat message messageId as delivered for the current order; orders with id 0 or less
     * are skipped.
     */
    public void saveOrderCrew(long messageId) {
        Order order = getOrder();
        if (order != null && order.getId() > 0L) {
            String login = SessionManager.getInstance().getLogin();
            this.chatRepo.markDelivered(messageId, order.getId(), login);
        }
    }

    /** The address the map found under the pin while the client picks a point; null for none. */
    public void setGeocodedAddress(RideStatus address) {
        this.geocodedAddress = address;
    }

    /** The address found on the map goes into the route at the selected stop (the departure without one). */
    public void onGeocodingFinished() {
        if (geocodedAddress != null) {
            // -1, meaning no stop is selected, becomes 0. Index 0 also makes
            // observeDepartureChanges emit.
            setStopAddress(Math.max(stopIndex, 0), geocodedAddress);
            // Cleared, so a second call without a new geocoded address does nothing.
            geocodedAddress = null;
        }
    }

    public void setStopIndex(int index) {
        this.stopIndex = index;
    }

    /**
     * Needs rides enabled, a state in the editable set, and the order itself marked editable.
     */
    public boolean isEditableState() {
        Order order = getOrder();
        if (order == null) {
            return false;
        }
        String state = order.getState();
        if (state == null || !OrderSettings.isRidesEnabled() || !Order.getEditableStates().contains(state) || !order.isEditable()) {
            return false;
        }
        return true;
    }

    public PublishProcessor<Boolean> getPriceSubject() {
        return this.orderInfo.getPriceChanges();
    }

    public int getMaxStops() {
        return OrderSettings.getMaxStops();
    }

    public boolean isSingleBatch() {
        return OrderSettings.getBatchMode() == 1;
    }

    public boolean hasOrderOpen() {
        return this.orderStore.getCurrentOrder() != null && this.orderStore.getCurrentOrder().isOpen();
    }

    /**
     * Stored under the order id alone, without a login.
     */
    public void saveOrderPrice(long orderId, double price) {
        OrderStorage.savePrice(String.valueOf(orderId), price);
    }

    public void setOrderCrew(Crew crew) {
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null) {
            activeOrder.setCrew(crew);
        }
    }

    public boolean isFinalState() {
        Order order = getOrder();
        return order != null && Order.getFinalStates().contains(order.getState());
    }

    public GeoPoint2[] getRoutePoints() {
        if (getOrder() != null) {
            return getOrder().getRoutePoints();
        }
        return null;
    }

    /**
     * A "new" order that is not a pre-order.
     */
    public boolean isOrderNew() {
        Order order = getOrder();
        return order != null && order.getState() != null && order.getState().equals("new") && !order.isPreOrder();
    }

    /**
     * True when a current order exists and is not open.
     */
    public boolean hasOtherOrders() {
        return this.orderStore.getCurrentOrder() != null && !this.orderStore.getCurrentOrder().isOpen();
    }

    public void setCrewForOrder(Crew crew) {
        if (getOrder() != null) {
            getOrder().setCrew(crew);
        }
    }

    public void setSecondaryFlag(boolean enabled) {
        this.secondaryFlag = enabled;
    }

    /**
     * The token is read when the Single is built. The check runs against the repository on
     * subscription.
     */
    public Single<Boolean> checkOrderValid(OrderCrewIds orderCrewIds) {
        String token = AppConfig.getInstance().getToken();
        return Single.fromCallable(() -> {
            return this.checkOrderCanceled(token, orderCrewIds);
        });
    }

    public double calculateBasePrice(double price, CrewType crewType) {
        return this.rideTypeRules.calculateBasePrice(price, crewType);
    }

    /**
     * 0 without a current order or without a login.
     */
    public long getCrewOrderId() {
        Order order = getOrder();
        String login = SessionManager.getInstance().getLogin();
        if (order == null || TextUtils.isEmpty(login)) {
            return 0L;
        }
        return OrderStorage.getCrewOrderId(String.valueOf(order.getId()), login);
    }

    public boolean hasPassengerCrews() {
        List<Crew> crews = AppSettings.getInstance().getCrews();
        if (crews == null || crews.isEmpty()) {
            return false;
        }
        return true;
    }

    public boolean hasOrders() {
        if (this.orderStore.getOrders().size() == 0) {
            return false;
        }
        return true;
    }

    public void setOrderLocation(Location location) {
        if (getOrder() != null) {
            getOrder().setClientLocation(location);
        }
    }

    /**
     * Like cancelOrderAsync(), but deletes through the repository's deleteOrder. It also completes
     * quietly when there is no current order.
     */
    public Completable cancelOrderNow() {
        if (this.orderStore.getCurrentOrder() == null) {
            AppLogger.getInstance().debug(OrderManager.class, "Не удалось удалить заказ, так как его нет");
            return Maybe.empty().ignoreElement();
        }
        return Completable.fromAction(this::cancelOrderInfo);
    }

    /** The option the company preselects; null without one. */
    public SelectedOption getSelectedOption() {
        int id = getSelectedFlag();
        // Ids of 0 and below count as none.
        return id > 0 ? new SelectedOption(id) : null;
    }

    public int getSelectedFlag() {
        return OrderSettings.getSelectedFlag();
    }

    public String getComment() {
        return this.orderInfo.getComment();
    }

    public boolean hasComment() {
        return this.orderInfo != null && !TextUtils.isEmpty(this.orderInfo.getComment());
    }

    /**
     * Reads orderState. null, meaning no state logged yet, gives false; any other state except
     * "finished" gives true.
     */
    public boolean isNotFinished() {
        String state = this.orderState;
        if (state == null) {
            return false;
        }
        return !state.equals("finished");
    }

    public boolean hasOneOrderExactly() {
        if (this.orderStore.getOrders().size() == 1) {
            return true;
        }
        return false;
    }

    /**
     * When orders exist and a visible crew type is selected, copies the draft, the crew type, its
     * selected requirements and the payment choices into the shared OrderTemplate, which
     * restoreActiveOrder later reads back.
     */
    public void logOrderProperties() {
        if (this.orderStore.getOrders().size() > 0) {
            CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
            if (crewType != null && !crewType.isHidden()) {
                OrderTemplate.getInstance().setActiveOrder(this.orderInfo).setCrewType(crewType).setRequirements(RequirementsProvider.getInstance().getSelectedFor(crewType)).setPaymentType(PaymentManager.getInstance().getPaymentOptions().getPaymentType()).setCardId(PaymentManager.getInstance().getPaymentOptions().getCardId()).setUseBonus(PaymentManager.getInstance().getPaymentOptions().isUseBonus());
            }
        }
    }

    public void clearCrewOrder() {
        Order order = getOrder();
        String login = SessionManager.getInstance().getLogin();
        if (order != null && !TextUtils.isEmpty(login)) {
            OrderStorage.clearCrewOrder(String.valueOf(order.getId()), login);
        }
    }

    /**
     * Copies one requirement's feedback selection onto every entry with the same id, in the review
     * draft's list (forReview) or in the current order's list. Requirements that can't be used for
     * feedback are ignored. The list is set back afterwards, which sets null again when there was
     * none.
     */
    public void setRequirementSelected(Requirement requirement, boolean forReview) {
        if (forReview) {
            if (this.orderDraft != null && requirement != null && requirement.isCanUseForFeedback()) {
                List<Requirement> requirements = this.orderDraft.getRequirements();
                if (requirements != null) {
                    for (Requirement requirement2 : requirements) {
                        if (requirement2 != null && requirement2.getRequirementId() == requirement.getRequirementId()) {
                            requirement2.setSelectedFeedback(requirement.isSelectedFeedback());
                        }
                    }
                }
                this.orderDraft.setRequirements(requirements);
            }
            return;
        }
        Order order = getOrder();
        if (order != null && requirement != null && requirement.isCanUseForFeedback()) {
            List<Requirement> requirements = order.getRequirements();
            if (requirements != null) {
                for (Requirement requirement3 : requirements) {
                    if (requirement3 != null && requirement3.getRequirementId() == requirement.getRequirementId()) {
                        requirement3.setSelectedFeedback(requirement.isSelectedFeedback());
                    }
                }
            }
            order.setRequirements(requirements);
        }
    }

    /**
     * The method reference binds the crewRestoreChecker current when this method is called. A later
     * resetOrderDraftCache does not change the one this Single uses.
     */
    public Single<Boolean> checkOrderReady() {
        return Single.fromCallable(this.crewRestoreChecker::check).doOnSuccess(restore -> applyCurrentTime(restore));
    }

    /**
     * Empty string without a current order.
     */
    public String getStoredPhone() {
        Order order = getInstance().getOrder();
        if (order != null) {
            String login = SessionManager.getInstance().getLogin();
            return OrderStorage.getStoredPhone(String.valueOf(order.getId()), login);
        }
        return "";
    }

    public boolean hasOrdersList() {
        if (getOrderList() == null || getOrderList().isEmpty()) {
            return false;
        }
        return true;
    }

    public boolean isSameOrderGroup(Order order, Order order2) {
        if (order == null || order2 == null) {
            return false;
        }
        return OrderChecks.isSameOrderGroup(order, order2);
    }

    /**
     * The send runs on subscription; each subscription sends again.
     */
    public Flowable<Boolean> sendFeedbackAsync(List<Requirement> list, int rating, String comment, long orderId, String login) {
        return Flowable.fromCallable(() -> sendFeedbackRequest(list, rating, comment, orderId, login));
    }

    /** The current order's rating and comment, the chosen points written into the comment. */
    public Flowable<Boolean> sendFeedback(int rating, String comment) {
        Order order = getOrder();
        // Order id 0 without a current order, and requirements are sent as null.
        return sendFeedbackAsync(null, rating, comment, order != null ? order.getId() : 0L, SessionManager.getInstance().getLogin());
    }

    /**
     * The order's rating with the requirements named and the list the client puts the driver on
     * ("favourite", "black" or "usual").
     */
    public Flowable<Boolean> createFeedbackRequest(List<Requirement> list, int rating, String comment, long orderId, String listType) {
        String login = SessionManager.getInstance().getLogin();
        // Login is read now; the request goes out on subscription.
        return Flowable.fromCallable(() -> FeedbackRequests.send(list, rating, comment, orderId, login, listType));
    }

    /** Sends one photo of the feedback, numbered from 1; runs on the calling thread. */
    public boolean uploadFeedbackPhoto(int number, String photo, long orderId) throws IOException {
        return FeedbackRequests.sendPhoto(orderId, number, photo);
    }

    /** The photos of the current order's feedback (PhotoListKeeper JSON); null when none are kept. */
    public String getFeedbackPhotosJson() {
        Order order = getOrder();
        return order != null ? OrderStorage.getFeedbackPhotos(String.valueOf(order.getId()), SessionManager.getInstance().getLogin()) : null;
    }

    public void saveFeedbackPhotosJson(String json) {
        Order order = getOrder();
        if (order != null) {
            OrderStorage.saveFeedbackPhotos(String.valueOf(order.getId()), SessionManager.getInstance().getLogin(), json);
        }
    }

    /** Keeps the tips the client paid the driver of the order. */
    public void saveAwardAmount(long orderId, double amount) {
        OrderStorage.saveTips(String.valueOf(orderId), SessionManager.getInstance().getLogin(), amount);
    }

    /** The tips kept for the order, 0 without. */
    public double getTipsAmountForOrder(long orderId) {
        return OrderStorage.getTips(String.valueOf(orderId), SessionManager.getInstance().getLogin());
    }

    /** All the tips on the current order: those the server lists, else those kept here; 0 without an order. */
    public double getTipsTotal() {
        Order order = getOrder();
        if (order == null) {
            return 0.0;
        }
        double total = 0.0;
        if (order.getTipsList() != null) {
            for (TipsItem tip : order.getTipsList()) {
                if (tip != null && tip.getAmount() != null) {
                    total += tip.getAmount();
                }
            }
        }
        // Tips listed by the server win whenever their sum is positive. Example: items of 50 and
        // 30 give 80 whatever is stored locally.
        return total > 0 ? total : getTipsAmountForOrder(order.getId());
    }

    public void setRequestPending(boolean pending) {
        this.requestPending = pending;
    }

    public void removeOrder() {
        Order order = getOrder();
        String login = SessionManager.getInstance().getLogin();
        if (order != null && !TextUtils.isEmpty(login)) {
            OrderStorage.removeOrder(String.valueOf(order.getId()), login);
        }
    }

    /**
     * Token and login are taken when the Single is built, so a later sign-in does not affect it.
     */
    public Single<List<ChatMessage>> fetchChatMessagesRx(long orderId) {
        String token = AppConfig.getInstance().getToken();
        String login = SessionManager.getInstance().getLogin();
        return Single.fromCallable(() -> {
            return this.fetchChatMessageList(token, login, orderId);
        });
    }

    public Single<String> fetchOrderStateText() {
        Order order = getOrder();
        if (order != null) {
            return Single.fromCallable(() -> {
                return this.fetchOrderStateString(order);
            });
        }
        // Without a current order the Single fails at once with an IOException.
        return Single.error(new IOException("request error"));
    }

    public boolean isOrderCompleting() {
        Order order = getOrder();
        if (order == null) {
            return false;
        }
        String state = order.getState();
        // An empty or null state counts as not completing.
        if (TextUtils.isEmpty(state) || !Order.getCompletingStates().contains(state)) {
            return false;
        }
        return true;
    }

    public boolean isSameRoute(GeoPoint2[] points, GeoPoint2[] points2) {
        return OrderChecks.isSameRoute(points, points2);
    }

    public Single<Boolean> sendChatMessageRx(ChatMessage chatMessage) {
        String token = AppConfig.getInstance().getToken();
        String login = SessionManager.getInstance().getLogin();
        return Single.fromCallable(() -> {
            return this.sendChatMessage(token, login, chatMessage);
        });
    }

    public void setStartPending(boolean pending) {
        this.startPending = pending;
    }

    /**
     * Removes the stored entry for the given order id and login, as removeOrder does for the
     * current order.
     */
    public void saveOrderComment(long orderId, String login) {
        String id = String.valueOf(orderId);
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(login)) {
            OrderStorage.removeOrder(id, login);
        }
    }

    /**
     * 100 when no chat repository exists.
     */
    public int getChatLimit() {
        ChatRepository repo = this.chatRepo;
        if (repo != null) {
            return repo.getMessageLimit();
        }
        return 100;
    }

    public RequirementsState getRequirementsState() {
        if (this.requirementsState == null) {
            this.requirementsState = new RequirementsState();
        }
        return this.requirementsState;
    }

    public boolean isCrewSelected(Crew crew) {
        if (getOrder() != null) {
            return getOrder().hasCrew(crew);
        }
        return false;
    }

    public boolean isOrderCachedRecently() {
        return repository.isCachedRecently();
    }

    public Single<Boolean> sendChatMessageByIdRx(ChatMessage chatMessage, long orderId, String login) {
        String token = AppConfig.getInstance().getToken();
        return Single.fromCallable(() -> {
            return this.sendChatMessageWithId(token, login, chatMessage, orderId);
        });
    }

    public void setCachedTime(String time) {
        this.cachedTime = time;
    }

    public void clearOrderSetting() {
        Order order = getOrder();
        String login = SessionManager.getInstance().getLogin();
        if (order != null && !TextUtils.isEmpty(login)) {
            OrderStorage.clearSetting(String.valueOf(order.getId()), login);
        }
    }

    public Single<String> fetchOrderNoteRx(long orderId) {
        String token = AppConfig.getInstance().getToken();
        return Single.fromCallable(() -> {
            return this.fetchOrderNote(token, orderId);
        });
    }

    public boolean hasDepartureCrew() {
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null && activeOrder.getCrew() != null) {
            return true;
        }
        return false;
    }

    public boolean isOrderLoaded() {
        return repository.isLoaded();
    }

    public Flowable<Boolean> checkFeedbackRx(int type, String value) {
        return Flowable.fromCallable(() -> checkFeedbackAllowed(type, value));
    }

    /**
     * Replaces the draft object; the subjects don't re-emit for it.
     */
    public void setOrderInfo(ActiveOrder activeOrder) {
        this.orderInfo = activeOrder;
    }

    public void clearOrderCrewSetting(long orderId, String login) {
        String id = String.valueOf(orderId);
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(login)) {
            OrderStorage.clearSetting(id, login);
        }
    }

    public int getOrderLimit() {
        return OrderSettings.getOrderLimit();
    }

    public long getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    public boolean isOrderEditable() {
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null) {
            return activeOrder.isEditable();
        }
        return false;
    }

    /** An order was placed and is followed (the route list edits a created order's points). */
    public boolean isOrderCreated() {
        return hasOrderLoaded();
    }

    /** The company lets the client add stops to the route. */
    public boolean isStopsAllowed() {
        return getMaxStops() > 0;
    }

    /** The created order's route may still change: it is in a state the company lets the client edit. */
    public boolean canModifyRoute() {
        return isEditableState();
    }

    /** The order's crew is locked, so its route points stay as they are. */
    public boolean isOrderLocked() {
        return isCrewLocked();
    }

    /** The client is on the ride. */
    public boolean hasActiveRide() {
        return isTripActive();
    }

    public boolean isRegistered() {
        return OrderSettings.isRegistered();
    }

    public boolean checkOrderNotes(int type, String value, long orderId) throws IOException {
        return FeedbackRequests.checkNotes(type, value, orderId);
    }

    /**
     * Restores the draft that logOrderProperties saved in OrderTemplate, with its crew type and
     * requirements. Corporate clients get back the saved bonus use and payment type, plus the card
     * id for "card". Individual clients in cashless-only mode get "cashless". Otherwise only
     * "cash", "card" with its card id, and "gPay" are restored; any other saved type returns early
     * and leaves the payment type unchanged. Nothing happens when no draft was saved.
     */
    public void restoreActiveOrder() {
        ActiveOrder activeOrder = OrderTemplate.getInstance().getActiveOrder();
        if (activeOrder != null) {
            this.orderInfo = activeOrder;
            ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
            CrewTypesProvider.getInstance().setSelectedCrewType(OrderTemplate.getInstance().getCrewType());
            RequirementsProvider.getInstance().setSelected(OrderTemplate.getInstance().getRequirements());
            if (clientInfo != null && clientInfo.isCorporate()) {
                PaymentManager.getInstance().getPaymentOptions().setUseBonus(OrderTemplate.getInstance().isUseBonus());
            }
            if (clientInfo != null && clientInfo.isCorporate()) {
                String paymentType = OrderTemplate.getInstance().getPaymentType();
                PaymentManager.getInstance().getPaymentOptions().setPaymentType(paymentType);
                String cardId = OrderTemplate.getInstance().getCardId();
                if ("card".equals(paymentType) && !TextUtils.isEmpty(cardId)) {
                    PaymentManager.getInstance().getPaymentOptions().setCardId(cardId);
                }
            } else if (clientInfo != null && clientInfo.isIndividual()) {
                String paymentType = OrderTemplate.getInstance().getPaymentType();
                if (!PaymentManager.getInstance().isCashlessOnly()) {
                    if (!paymentType.equals("cash")) {
                        if (paymentType.equals("card")) {
                            String cardId = OrderTemplate.getInstance().getCardId();
                            PaymentManager.getInstance().getPaymentOptions().setCardId(cardId);
                        } else if (!paymentType.equals("gPay")) {
                            return;
                        }
                    }
                    PaymentManager.getInstance().getPaymentOptions().setPaymentType(paymentType);
                } else {
                    PaymentManager.getInstance().getPaymentOptions().setPaymentType("cashless");
                }
            }
        }
    }

    public void clearOrderRoute() {
        Order order = getInstance().getOrder();
        if (order != null) {
            String login = SessionManager.getInstance().getLogin();
            OrderStorage.clearRoute(String.valueOf(order.getId()), login);
        }
    }

    /**
     * The client attached to the current order; null without one.
     */
    public ClientInfo getActiveClient() {
        Order currentOrder = this.orderStore.getCurrentOrder();
        if (currentOrder != null) {
            return currentOrder.getClient();
        }
        return null;
    }

    /**
     * Returns getOrderCost for the current order's id, 0 without a current order.
     */
    public double getRouteDistance() {
        Order order = getOrder();
        if (order != null) {
            return getOrderCost(order.getId());
        }
        return 0.0d;
    }

    public boolean isTypeAllowedForRide(CrewType crewType) {
        return this.rideTypeRules.isAllowed(crewType);
    }

    public boolean isTaxiOnly() {
        return OrderSettings.isTaxiOnly();
    }

    /**
     * Makes the given order current and records its id. The client id passed is that of the order
     * current before the switch, or the signed-in one, because getOrderCrewId runs first. If the
     * provider knows the new order's client, that client becomes the current one.
     */
    public void loadOrder(long orderId) {
        this.orderStore.select(orderId, getOrderCrewId(), getActiveAddresses());
        saveOrderIdIfValid(orderId);
        ClientInfoProvider provider = ClientInfoProvider.getInstance();
        if (this.orderStore.getCurrentOrder() != null) {
            int clientId = this.orderStore.getCurrentOrder().getClientId();
            if (provider.hasClient(clientId)) {
                ClientInfo clientInfo = provider.getClient(clientId);
                if (clientInfo != null) {
                    provider.setCurrentClient(clientInfo);
                }
            }
        }
    }

    public void saveOrderId() {
        if (this.orderStore.getCurrentOrder() == null) {
            return;
        }
        OrderStorage.saveOrderId(this.orderStore.getCurrentOrder().getId());
    }

    /**
     * Clears the stored route for the id and login.
     */
    public void saveOrderCreateTime(long orderId, String login) {
        OrderStorage.clearRoute(String.valueOf(orderId), login);
    }

    /**
     * 0 without a login.
     */
    public double getOrderCost(long orderId) {
        String login = SessionManager.getInstance().getLogin();
        if (login != null) {
            return OrderStorage.getCost(String.valueOf(orderId), login);
        }
        return 0.0d;
    }

    /**
     * True only for a current order with two or more addresses.
     */
    public boolean hasMultipleRoutePoints() {
        Order order = getOrder();
        if (order != null) {
            List<Address> addresses = order.getAddresses();
            if (addresses == null || addresses.size() <= 1) {
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean isOrderReady() {
        Order order = getOrder();
        if (order != null) {
            return order.isReady();
        }
        return false;
    }

    /**
     * Sets one point of the draft, where index 0 is the departure. Setting index 0 emits TRUE to
     * flagSubject. Without a draft nothing happens.
     */
    public void setStopAddress(int index, RideStatus rideStatus) {
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null) {
            activeOrder.setStop(index, rideStatus);
            if (index == 0) {
                flagSubject.onNext(Boolean.TRUE);
            }
        }
    }

    /**
     * Emits on draftSubject only for the first non-null draft after null. Example: null to A emits
     * A, A to B is silent, B to null is silent, null to C emits C.
     */
    public void setOrderDraft(OrderReview review) {
        if (this.orderDraft == null && review != null) {
            this.orderDraft = review;
            this.draftSubject.onNext(review);
        } else {
            this.orderDraft = review;
        }
    }

    public void clearDraft() {
        OrderTemplate.getInstance().clear();
    }

    /**
     * Returns the draft's passenger name.
     */
    public String getOrderPhone() {
        return this.orderInfo.getPassengerName();
    }

    public boolean isFirstStopRequired() {
        return OrderSettings.isFirstStopRequired();
    }

    public boolean isStatePaymentPending() {
        return getOrderState() != null && Order.getPaymentPendingStates().contains(getOrderState());
    }

    public Single<Bitmap> loadImage() {
        return Single.fromCallable(OrderHelper::loadBitmap);
    }

    public void addStopMarker(AddressMarker marker) {
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null) {
            activeOrder.setErrorMarker(marker);
        }
    }

    public boolean isCrewTypeRequired() {
        return OrderSettings.isCrewTypeRequired();
    }

    public void clearOrders() {
        this.orderStore.clear();
    }

    /**
     * The driver location stored on the current order; null without one.
     */
    public Location getCurrentLocation() {
        if (getOrder() != null) {
            return getOrder().getDriverLocation();
        }
        return null;
    }

    public Flowable<Order> getOrderStateObservable() {
        // Each state from the server becomes the current Order through applyStateResponse. Then a
        // crew photo load may start and the state is logged. What flows on is the order the store
        // reports as current after the update.
        return OrderStateRequests.observeStates().map(orderStateResponse -> applyStateResponse(orderStateResponse)).doOnNext(order -> loadCrewImage(order)).doOnNext(order -> logOrderState(order));
    }

    /**
     * For each state the server sends, whether the finish screen may close: the order current at
     * the call is no longer the one followed (another order was selected meanwhile).
     */
    public Flowable<Boolean> observeFinishReady() {
        // Read once, when this method is called. It is 0 without a current order, so any later
        // order counts as different.
        long orderId = getOrderIdValue();
        return getOrderStateObservable().map(order -> order.getId() != orderId);
    }

    /** A push told that the order is finished: its state is fetched and stored now, not at the next poll. */
    public void onOrderFinished() {
        long orderId = OrderStorage.getSavedOrderId();
        // Ids of 0 and below mean no order id is saved.
        if (orderId > 0L) {
            // applyStateResponse runs on the io thread here, not the caller's.
            disposables.add(fetchOrderStateById(orderId).map(this::applyStateResponse).subscribeOn(Schedulers.io())
                    .subscribe(order -> emptyAction(), AppLogger.getInstance()::logError));
        }
    }

    public boolean isDriverRefusedState() {
        Order order = getOrder();
        return order != null && order.getState() != null && order.getState().equals("driver_refused");
    }

    public boolean isPaymentStateName(String state) {
        if (state == null || !Order.getPaymentPendingStates().contains(state)) {
            return false;
        }
        return true;
    }

    /**
     * Reads the link text on subscription, then fills the draft's passenger fields from it before
     * passing the text on.
     */
    public Single<String> parseUriRx(Uri uri) {
        return Single.fromCallable(() -> {
            return readUri(uri);
        }).doOnSuccess(text -> {
            this.parseAddressText(text);
        });
    }

    public void setChatListener(ChatView.Listener listener) {
        ChatRepository repo = this.chatRepo;
        if (repo != null) {
            repo.setListener(listener);
        }
    }

    public Single<OrderForStateResponse> fetchOrderStateById(long orderId) {
        return OrderStateRequests.getStateById(orderId);
    }

    /**
     * Sets the draft's current addresses aside as copies in pendingStops, appending to any already
     * there, and clears them from the draft. It then re-emits the estimate with its route set to
     * null. saveStopAddresses puts the addresses back.
     */
    public void prepareOrderDraft() {
        OrderPreliminaryInfo info;
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null) {
            if (!(activeOrder.getAddresses() == null || this.orderInfo.getAddresses().isEmpty())) {
                // Created on first use; later calls append to what is already set aside.
                if (this.pendingStops == null) {
                    this.pendingStops = new ArrayList<>();
                }
                for (RideStatus rideStatus : this.orderInfo.getAddresses()) {
                    if (rideStatus != null) {
                        this.pendingStops.add(RideStatus.copyOf(rideStatus));
                    }
                }
            }
            this.orderInfo.clearAddresses();
            info = this.orderInfo.getPreliminaryInfo();
            if (info != null) {
                info.setRoute(null);
                this.orderInfo.setPreliminaryInfo(info);
                this.preliminaryInfoSubject.onNext(info);
            }
        }
    }

    public Order getOrder() {
        return this.orderStore.getCurrentOrder();
    }

    /** The order waits for its payment, and the client pays it with Google Pay. */
    public boolean isGpayPending() {
        return isStatePaymentPending() && PaymentManager.getInstance().getPaymentOptions().isGpaySelected();
    }

    /**
     * Returns the draft's passenger phone.
     */
    public String getCrewName() {
        return this.orderInfo.getPassengerPhone();
    }

    public boolean isCompleted() {
        return repository.isCompleted();
    }

    public Single<String> fetchOrderInfoRx(long orderId, int type) {
        return Single.fromCallable(() -> {
            return fetchOrderTransaction(orderId, type);
        });
    }

    /**
     * Fetches the chat unread count after messageId for the current order. Token and login are
     * taken when the Single is built.
     */
    public Single<Long> fetchTipsRx(long messageId) {
        String token = AppConfig.getInstance().getToken();
        String login = SessionManager.getInstance().getLogin();
        return Single.fromCallable(() -> {
            return this.fetchChatTransaction(token, login, messageId);
        });
    }

    public Single<OrderForStateResponse> fetchOrderStateByCode(String code) {
        return OrderStateRequests.getStateByCode(code);
    }

    public Single<Boolean> checkOrderRx(OrderCrewIds orderCrewIds) {
        String token = AppConfig.getInstance().getToken();
        return Single.fromCallable(() -> {
            return this.checkOrderState(token, orderCrewIds);
        });
    }

    public void clearOrderUuid() {
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null) {
            activeOrder.setUuid(null);
        }
    }

    /**
     * Builds an estimate request from a review draft: its points, time, comment, crew group, card
     * and cashless payment, with no route requested. A pre-order review sends a source time that
     * is not "now". Without a review it falls back to preliminaryDefaultRx, which uses the draft
     * instead.
     */
    public Single<OrderPreliminaryInfo> preliminaryRequestRx(OrderReview review) {
        if (review != null) {
            OrderPreliminaryCostRequest orderPreliminaryCostRequest = new OrderPreliminaryCostRequest();
            orderPreliminaryCostRequest.setAddresses(review.getAddressPoints());
            orderPreliminaryCostRequest.setSourceTimeIsNow(!review.isPreOrder());
            orderPreliminaryCostRequest.setOrderTime(review.getOrderTime());
            orderPreliminaryCostRequest.setComment(review.getComment());
            orderPreliminaryCostRequest.setCrewGroupId(review.getCrewGroupId());
            orderPreliminaryCostRequest.setPromoCode(PromoCodeProvider.getInstance().getPromoCode());
            orderPreliminaryCostRequest.setNeedRoute(false);
            orderPreliminaryCostRequest.setClientUseBankCard(review.isPayByCard());
            orderPreliminaryCostRequest.setCashless(review.isCashless());
            orderPreliminaryCostRequest.setCrewGroupsIds(CrewTypesProvider.getInstance().getCrewGroupIds());
            ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
            orderPreliminaryCostRequest.setClientId(clientInfo != null ? Integer.valueOf(clientInfo.getId()) : null);
            return Single.fromCallable(() -> {
                return calculatePreliminary(orderPreliminaryCostRequest, review);
            });
        }
        return preliminaryDefaultRx();
    }

    /**
     * Empty means no departure, or a departure without details text.
     */
    public boolean isDepartureEmpty() {
        if (this.orderInfo.getDeparture() == null || TextUtils.isEmpty(this.orderInfo.getDeparture().getDetails())) {
            return true;
        }
        return false;
    }

    public Single<Long> fetchChatCountRx(long messageId, long orderId) {
        String token = AppConfig.getInstance().getToken();
        String login = SessionManager.getInstance().getLogin();
        return Single.fromCallable(() -> {
            return this.fetchChatTransactionWithIds(token, login, orderId, messageId);
        });
    }

    public Single<OrderForStateResponse> fetchOrderStateByQuery(String query) {
        return OrderStateRequests.getStateByQuery(query);
    }

    /**
     * Adds the choice once to the current order's list, or to the review draft's when forReview is
     * true. A null list is replaced by a new one holding the choice, and the contains check after
     * it then finds the choice, so it is not added twice.
     */
    public void addFeedbackChoice(FeedbackChoice feedbackChoice, boolean forReview) {
        if (!forReview) {
            Order order = getOrder();
            if (order != null && feedbackChoice != null) {
                List<FeedbackChoice> choices = order.getFeedbackChoices();
                if (choices == null) {
                    choices = new ArrayList<>();
                    choices.add(feedbackChoice);
                    order.setFeedbackChoices(choices);
                }
                if (!choices.contains(feedbackChoice)) {
                    choices.add(feedbackChoice);
                }
            }
        } else {
            OrderReview review = this.orderDraft;
            if (review != null && feedbackChoice != null) {
                List<FeedbackChoice> choices = review.getFeedbackChoices();
                if (choices == null) {
                    choices = new ArrayList<>();
                    choices.add(feedbackChoice);
                    this.orderDraft.setFeedbackChoices(choices);
                }
                if (!choices.contains(feedbackChoice)) {
                    choices.add(feedbackChoice);
                }
            }
        }
    }

    public void clearRecordCache() {
        Order order = getInstance().getOrder();
        if (order != null) {
            String login = SessionManager.getInstance().getLogin();
            OrderStorage.clearRecord(String.valueOf(order.getId()), login);
        }
    }

    public List<Order> getOrderList() {
        return this.orderStore.getOrders();
    }

    /**
     * The fare estimate of the draft's route for each crew type (calculateOrderCost), kept on the
     * draft and published with its route. Without a departure, an empty info is returned and no
     * request is made.
     */
    public Single<OrderPreliminaryInfo> calculatePreliminaryCost() {
        if (getDepartureAddressValue() == null) {
            return Single.just(new OrderPreliminaryInfo());
        }
        // The request is built now, at call time. The calculation and setPreliminaryInfo run on
        // subscription.
        OrderPreliminaryCostRequest request = buildPreliminaryCostRequest(false);
        return Single.fromCallable(() -> PreliminaryCostCalculator.calculate(request, null)).map(info -> {
            // The estimate is stored on the draft and published before it is passed on.
            setPreliminaryInfo(info);
            return info;
        });
    }

    /**
     * Estimate for a single default point (city centre or last map position), not stored on the
     * draft. Without such a point an empty estimate comes back at once, with no request.
     */
    public Single<OrderPreliminaryInfo> requestPreliminaryCost() {
        if (getDefaultDepartureAddress() != null) {
            OrderPreliminaryCostRequest orderPreliminaryCostRequest = buildPreliminaryCostRequest(true);
            return Single.fromCallable(() -> {
                return calculatePreliminaryNoDraft(orderPreliminaryCostRequest);
            });
        }
        return Single.just(new OrderPreliminaryInfo());
    }

    public boolean isLegacyMode() {
        return OrderSettings.isLegacyMode();
    }

    /**
     * Emits at once, then every 10 seconds, whether the current order's finish reason is not a
     * final one.
     */
    public Flowable<Boolean> pollOrderStateRx() {
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS).map(tick -> isOrderNotReady(tick));
    }

    /**
     * Without a current order this fails with an IOException, unlike cancelOrderAsync(), which
     * completes. The order id is captured now, when the Completable is built.
     */
    public Completable cancelOrderOperation() {
        if (this.orderStore.getCurrentOrder() == null) {
            return Maybe.error(new IOException()).ignoreElement();
        }
        long orderId = this.orderStore.getCurrentOrder().getId();
        return Completable.fromAction(() -> {
            resetCrewLink(orderId);
        });
    }

    /**
     * Polls with ChatRepository's delay and period, counting unread messages for this order id.
     */
    public Flowable<Long> pollChatCountRx(long orderId) {
        return Flowable.interval(ChatRepository.POLL_DELAY_MS, ChatRepository.POLL_PERIOD_MS, TimeUnit.MILLISECONDS).map(tick -> fetchDriverTransaction(orderId, tick));
    }

    /**
     * Only positive ids are recorded.
     */
    public void saveOrderIdIfValid(long orderId) {
        if (orderId > 0L) {
            OrderStorage.addOrderId(orderId);
        }
    }

    public void saveOrderUuid(long orderId, String login) {
        OrderStorage.clearRecord(String.valueOf(orderId), login);
    }

    public int getOrdersCount() {
        return this.orderStore.getOrders().size();
    }

    public Single<OrderPreliminaryInfo> preliminaryDefaultRx() {
        // The request is built now, so draft changes after this call don't reach it.
        OrderPreliminaryCostRequest orderPreliminaryCostRequest = buildPreliminaryCostRequest(false);
        return Single.fromCallable(() -> {
            return calculatePreliminaryDefault(orderPreliminaryCostRequest);
        });
    }

    public boolean isSearchAvailable() {
        return OrderSettings.isSearchAvailable();
    }

    /**
     * True after 3 or more failed state responses in a row.
     */
    public boolean isRetryNeeded() {
        return !this.lastSuccess && this.failureCount >= 3;
    }

    public Completable cancelOrderPollingRx(long orderId) {
        return Completable.fromAction(() -> {
            resetCrewLinkAlt(orderId);
        });
    }

    /**
     * Polls messages with ChatRepository's delay and period for this order id.
     */
    public Flowable<List<ChatMessage>> pollChatMessagesRx(long orderId) {
        return Flowable.interval(ChatRepository.POLL_DELAY_MS, ChatRepository.POLL_PERIOD_MS, TimeUnit.MILLISECONDS).map(tick -> fetchChatMessages(orderId, tick));
    }

    public void clearOrderSession(long orderId) {
        OrderStorage.clearSession(orderId);
    }

    /**
     * Sets the feedback choices to null on the current order, or on the review draft when
     * forReview is true.
     */
    public void clearRoutePoints(boolean forReview) {
        if (!forReview) {
            Order order = getOrder();
            if (order != null) {
                order.setFeedbackChoices(null);
            }
        } else if (this.orderDraft != null) {
            this.orderDraft.setFeedbackChoices(null);
        }
    }

    /**
     * Counts the store's active orders, not all of its orders.
     */
    public int getOrdersSize() {
        return this.orderStore.getActiveOrders().size();
    }

    /**
     * The request is built now. defer delays creating the interval until subscription, so each
     * subscriber gets its own timer sending the same request.
     */
    public Flowable<OrderPreliminaryInfo> preliminaryPollRx(long delay) {
        OrderPreliminaryCostRequest orderPreliminaryCostRequest = buildPreliminaryCostRequest(false);
        return Flowable.defer(() -> {
            return schedulePreliminaryCost(delay, orderPreliminaryCostRequest);
        });
    }

    public boolean isDriverOnline() {
        return repository.isDriverOnline();
    }

    public void setDriverLocation(Location location) {
        if (getOrder() != null) {
            getOrder().setDriverLocation(location);
        }
    }

    public boolean isOrderFeatureEnabled() {
        return OrderSettings.isOrderFeatureEnabled();
    }

    /**
     * True when getStopAddresses finds addresses on the draft or the current order.
     */
    public boolean hasRoutePoints() {
        if (getStopAddresses() != null && !getStopAddresses().isEmpty()) {
            return true;
        }
        return false;
    }

    public void clearOrderSettings() {
        OrderStorage.clearAll();
    }

    /**
     * The crew type of the current order's group when there is a current order, else the crew type
     * selected for the draft.
     */
    public CrewType getCurrentCrewType() {
        Order currentOrder = this.orderStore.getCurrentOrder();
        if (currentOrder != null) {
            int crewGroupId = currentOrder.getCrewGroupId();
            return CrewTypesProvider.getInstance().getCrewType(crewGroupId);
        }
        return CrewTypesProvider.getInstance().getSelectedCrewType();
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null) {
            return activeOrder.getPreliminaryInfo();
        }
        return null;
    }

    /**
     * With a review draft the repository decides from the draft's options; without one, whether a
     * driver is online.
     */
    public boolean isCrewCheckRequired() {
        OrderReview review = this.orderDraft;
        if (review != null) {
            return repository.isCheckRequired(review.getOptions());
        }
        return isDriverOnline();
    }

    /**
     * True after 1 or more failed state responses in a row.
     */
    public boolean isRetryAvailable() {
        return !this.lastSuccess && this.failureCount >= 1;
    }

    public void setPaymentLocked(boolean locked) {
        this.paymentLocked = locked;
    }

    /**
     * Replaces each draft address with a new RideStatus built from it, copying details, comment
     * and entrance explicitly. The draft then holds a new list, and null entries are dropped.
     */
    public void copyCrewList() {
        ActiveOrder activeOrderInfo = getActiveOrderInfo();
        if (activeOrderInfo != null) {
            List<RideStatus> addresses = activeOrderInfo.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                List<RideStatus> copies = new ArrayList<>();
                for (RideStatus rideStatus : addresses) {
                    if (rideStatus != null) {
                        RideStatus rideStatus2 = new RideStatus(rideStatus);
                        rideStatus2.setDetails(rideStatus.getDetails());
                        rideStatus2.setComment(rideStatus.getComment());
                        rideStatus2.setEntrance(rideStatus.getEntrance());
                        copies.add(rideStatus2);
                    }
                }
                activeOrderInfo.setAddresses(copies);
            }
        }
    }

    public boolean isPhoneRequired() {
        return OrderSettings.isPhoneRequired();
    }

    /**
     * Stores the order number for the current order and login.
     */
    public void updateOrderCrew() {
        Order order = getOrder();
        String login = SessionManager.getInstance().getLogin();
        if (order != null && !TextUtils.isEmpty(login)) {
            saveOrderNumber(order.getId(), login);
        }
    }

    public long getOrderId() {
        if (getOrder() != null) {
            return getOrder().getId();
        }
        return 0L;
    }

    public BehaviorSubject<OrderPreliminaryInfo> getPreliminaryObservable() {
        return this.preliminaryInfoSubject;
    }

    /**
     * False when the crew is not locked, when the crew type makes the destination optional, when
     * it is a crew-choice type with crew selection on, or when the Settings2 mode flag is on with
     * its access available. True otherwise. Example: crew locked, plain crew type, mode off gives
     * true.
     */
    public boolean isFlowAllowed() {
        Settings2 settings = Settings2.getInstance();
        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        boolean allowed = true;
        boolean destinationOptional = crewType != null && crewType.isDestinationOptional();
        boolean crewChoice = crewType != null && crewType.isCrewChoiceType() && getInstance().isCrewSelectable();
        if (crewType != null && crewType.isCrewChoiceOptional()) {
            getInstance().isCrewSelectable();
        }
        return !getInstance().isCrewLocked() || destinationOptional || crewChoice || settings.isJaldaToMode() && settings.getJaldaToAccess() != null && settings.getJaldaToAccess().isAvailable() ? false : allowed;
    }

    /**
     * Builds a fresh review draft from the current order. It fills it from the order, then copies
     * options (as a new list), crew group, comment, price, payment, pre-order and client flags,
     * time zone and car number. Pre-orders are marked not editable. setOrderDraft emits only if no
     * draft existed before.
     */
    public void updateOrderDraft() {
        Order order = getOrder();
        if (order != null) {
            OrderReview review = new OrderReview(order.getId());
            review.fillFrom(order);
            if (!(order.getOptions() == null || order.getOptions().isEmpty())) {
                review.setOptions(new ArrayList<>(order.getOptions()));
            }
            review.setCrewGroupId(order.getCrewGroupId());
            review.setComment(order.getComment());
            review.setPrice(order.getPrice());
            review.setPaymentType(order.getPaymentType());
            review.setPreOrder(order.isPreOrder());
            review.setPayByCard(order.isPayByCard());
            review.setCorporate(order.isCorporate());
            review.setFamily(order.isFamily());
            review.setEditable(!order.isPreOrder());
            review.setTimeZone(order.getTimeZone());
            review.setCarNumber(order.getCarNumber());
            setOrderDraft(review);
        }
    }

    public boolean isOrderValid() {
        return OrderChecks.isOrderValid(getOrder());
    }

    /**
     * Ids of 0 and below and empty logins are skipped.
     */
    public void saveOrderNumber(Long orderId, String login) {
        if (orderId > 0L && !TextUtils.isEmpty(login)) {
            OrderStorage.saveNumber(String.valueOf(orderId), login);
        }
    }

    public int getOrderCount() {
        OrderReview review = this.orderDraft;
        if (review != null) {
            return review.getCount();
        }
        return 0;
    }

    public BehaviorSubject<GeoPoint2[]> getRouteObservable() {
        return this.routePoints;
    }

    public boolean isOrderTypeAvailable() {
        return repository.isTypeAvailable();
    }

    /**
     * True when the draft has two or more addresses and the estimate has a positive route length.
     */
    public boolean isMultiStopPriced() {
        if (this.orderInfo == null) {
            return false;
        }
        OrderPreliminaryInfo preliminaryInfo = getPreliminaryInfo();
        if (preliminaryInfo == null) {
            return false;
        }
        if (this.orderInfo.getAddresses() != null && this.orderInfo.getAddresses().size() >= 2 && preliminaryInfo.getRouteLength() > 0) {
            return true;
        }
        return false;
    }

    public void setOrderCompleted(boolean completed) {
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null) {
            activeOrder.setCompleted(completed);
        }
    }

    /** The chat store of the signed-in client's orders. */
    public ChatRepository getChatRepository() {
        return chatRepo;
    }

    /**
     * A new, empty chat repository. Helpers that read chatRepo afterwards work with the new one.
     */
    public void resetChatRepository() {
        this.chatRepo = new ChatRepository();
    }

    public boolean isOrderUsable() {
        return OrderChecks.isOrderUsable(this.orderInfo);
    }

    public void saveOrderNote(String note) {
        OrderStorage.saveNote(note);
    }

    public RideStatus getDepartureAddressValue() {
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null) {
            return activeOrder.getDeparture();
        }
        return null;
    }

    public int getStopIndex() {
        return this.stopIndex;
    }

    public boolean isOrderStored() {
        Order order = getOrder();
        String login = SessionManager.getInstance().getLogin();
        if (order == null || TextUtils.isEmpty(login)) {
            return false;
        }
        return OrderStorage.isStored(String.valueOf(order.getId()), login);
    }

    /**
     * Needs API version 1.12 or newer and a current order in state "new" (case ignored) that is a
     * pre-order with a crew assigned.
     */
    public boolean canRequestCancel() {
        Version version = AppComponent.getInstance().getApiVersion();
        if (version.isOlderThan(new Version(1, 12))) {
            return false;
        }
        Order order = getOrder();
        if (order == null) {
            return false;
        }
        String state = order.getState();
        if (state != null && !state.isEmpty()) {
            return state.equalsIgnoreCase("new") && order.isPreOrder() && order.getCrew() != null;
        }
        return false;
    }

    /**
     * Without a review draft nothing is stored.
     */
    public void setOrderStatus(int status) {
        OrderReview review = this.orderDraft;
        if (review != null) {
            review.setStatus(status);
        }
    }

    /**
     * True when the chat is ready and the current order allows chat. Otherwise the app resource
     * can_use_chat_in_order decides.
     */
    public boolean isChatEnabled() {
        Order currentOrder = this.orderStore.getCurrentOrder();
        boolean enabled = TaxophoneApplication.getApplication().getResources().getBoolean(R.bool.can_use_chat_in_order);
        if (!isChatReady() || currentOrder == null || !currentOrder.isChatAvailable()) {
            return enabled;
        }
        return true;
    }

    /**
     * Nothing happens without a current order.
     */
    public void clearStoredOrder() {
        if (this.orderStore.getCurrentOrder() == null) {
            return;
        }
        OrderStorage.removeStoredOrder(this.orderStore.getCurrentOrder().getId());
    }

    public RideStatus getOrderDeparture() {
        return this.departureAddress;
    }

    public Crew getActiveCrew() {
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null) {
            return activeOrder.getCrew();
        }
        return null;
    }

    public boolean isDriverSeen() {
        return OrderSettings.isDriverSeen();
    }

    public boolean isOrderAllowedNow() {
        return OrderSettings.isOrderAllowedNow();
    }

    public void setNeedsRefresh(boolean refresh) {
        this.needsRefresh = refresh;
    }

    /**
     * Writes the review draft's addresses onto the current order; nothing happens when either is
     * missing or the draft has no addresses.
     */
    public void applyDraftRoute() {
        Order order = getOrder();
        OrderReview review = this.orderDraft;
        if (review != null && order != null && review.getAddresses() != null) {
            order.setAddresses(this.orderDraft.getAddresses());
        }
    }

    public boolean isAutoRoute() {
        return OrderSettings.isAutoRoute();
    }

    /**
     * Saves the create date for the current order and login through setDraftCreateDate.
     */
    public void startPollingOrder() {
        Order order = getOrder();
        String login = SessionManager.getInstance().getLogin();
        if (order != null && !TextUtils.isEmpty(login)) {
            setDraftCreateDate(order.getId(), login);
        }
    }

    public RideStatus getOrderArrivalAddress() {
        return this.arrivalAddress;
    }

    public boolean isSecondaryFlag() {
        return this.secondaryFlag;
    }

    /**
     * With a current order: true when its route is forced, or when it has two or more addresses,
     * needs a route and has no route points yet. Without one: the same test applied to the draft,
     * using the estimate's route points, and false without an estimate.
     */
    public boolean hasCrewData() {
        Order order = getOrder();
        boolean result = false;
        if (order != null) {
            boolean routeForced = order.isRouteForced();
            List<Address> addresses = order.getAddresses();
            GeoPoint2[] points = order.getRoutePoints();
            return routeForced || addresses != null && addresses.size() > 1 && order.isRouteNeeded() && (points == null || points.length == 0);
        }
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null) {
            List<RideStatus> addresses = activeOrder.getAddresses();
            OrderPreliminaryInfo preliminaryInfo = getPreliminaryInfo();
            if (preliminaryInfo != null && addresses != null && !addresses.isEmpty()) {
                GeoPoint2[] pointArray = preliminaryInfo.getRoutePoints();
                if (addresses.size() > 1 && this.orderInfo.isRouteNeeded() && (pointArray == null || pointArray.length == 0)) {
                    result = true;
                }
            }
        }
        return result;
    }

    public boolean isSearchAllowed() {
        return repository.isSearchAllowed();
    }

    /**
     * Fills the given address from the departure's details, comment and entrance (see
     * mergeAddress), changing it in place, and sets it as the draft's destination.
     */
    public void updateStopAddress(RideStatus rideStatus) {
        if (this.orderInfo == null) {
            return;
        }
        RideStatus merged = mergeAddress(rideStatus, getDepartureAddressValue());
        this.orderInfo.setDestination(merged);
    }

    /**
     * Builds the feedback request for the current order now, with crew group 0 when there is none.
     * On subscription it parses the server result, saves the review draft's addresses and applies
     * the requirements found in the request.
     */
    public Single<OrderReview.Result> fetchDraftResult() {
        Order order = getInstance().getOrder();
        int crewGroupId = order != null ? order.getCrewGroupId() : 0;
        JsonObject request = repository.buildFeedbackRequest(getOrderIdValue(), crewGroupId);
        return Single.fromCallable(() -> {
            return this.parseOrderResponse(request);
        }).flatMap(result -> saveSavedAddresses(result)).map(result -> handleRequirementsResponse(request, result));
    }

    public boolean isOrderGroupsEnabled() {
        return OrderSettings.isOrderGroupsEnabled();
    }

    public void setDraftCreateDate(Long orderId, String login) {
        if (orderId > 0L && !TextUtils.isEmpty(login)) {
            OrderStorage.saveCreateDate(String.valueOf(orderId), login);
        }
    }

    /**
     * The current order's zone, else the draft's, else LOCAL. An order or draft that exists but
     * has no zone returns null rather than falling through.
     */
    public TimeZoneInfo getTimezoneSource() {
        if (getOrder() != null) {
            return getOrder().getTimeZone();
        }
        if (getActiveOrderInfo() != null) {
            return getActiveOrderInfo().getTimeZone();
        }
        return TimeZoneInfo.LOCAL;
    }

    /** Stamps the current order with the time it was paid (see Order.getPaymentDate). */
    public void setPaymentDate(String paymentDate) {
        if (getOrder() != null) {
            getOrder().setPaymentDate(paymentDate);
        }
    }

    public Location getActiveLocation() {
        if (getOrder() != null) {
            return getOrder().getClientLocation();
        }
        return null;
    }

    public boolean isQueueEnabled() {
        return OrderSettings.isQueueEnabled();
    }

    /**
     * Needs API 1.12 or newer and a "new" order (case ignored) that is not a pre-order and either
     * has an arrival point or is settled on the server.
     */
    public boolean isGeoEnabled() {
        if (AppComponent.getInstance().getApiVersion().isOlderThan(new Version(1, 12))) {
            return false;
        }
        Order order = getOrder();
        if (order == null) {
            return false;
        }
        String state = order.getState();
        if (state != null && !state.isEmpty()) {
            return state.equalsIgnoreCase("new") && !order.isPreOrder() && (order.getArrivalPoint() != null || isSettledOnServer());
        }
        return false;
    }

    public void setArrivalAddressDraft(RideStatus rideStatus) {
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null) {
            activeOrder.setDestination(rideStatus);
        }
    }

    /**
     * Builds a request with the tips amount for the current order now; it is parsed on
     * subscription.
     */
    public Single<OrderReview.Result> fetchDraftResultByDistance(double tips) {
        JsonObject request = repository.buildTipsRequest(getOrderIdValue(), tips);
        return Single.fromCallable(() -> {
            return this.parseDraftResponse(request);
        });
    }

    public boolean isDriverOnRoute() {
        return OrderSettings.isDriverOnRoute();
    }

    public void clearRequirementsState() {
        this.requirementsState = null;
    }

    public RideStatus getDestinationAddress() {
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null) {
            return activeOrder.getDestination();
        }
        return null;
    }

    public boolean hasArrivalAddress() {
        return getDestinationAddress() != null;
    }

    /** The menu shows the arrival row once the order has a destination or its crew type needs one. */
    public boolean isArrivalAddressVisible() {
        return hasArrivalAddress() || Settings2.getInstance().isArrivalAddressRequired();
    }

    /** The menu's collapsed height takes the arrival row too while it is shown. */
    public boolean useLargePeekHeight() {
        return isArrivalAddressVisible();
    }

    /** Crew types are chosen as groups when the company has groups. */
    public boolean isCrewGroupsMode() {
        return UserSession.getInstance().isCrewGroupEnabled();
    }

    public boolean isCrewTypesMode() {
        return !isCrewGroupsMode();
    }

    public void setCrewTypeChanged(boolean changed) {
        crewTypeChanged = changed;
    }

    public boolean isCrewTypeChanged() {
        return crewTypeChanged;
    }

    public void setTariffChanged(boolean changed) {
        tariffChanged = changed;
    }

    public boolean isTariffChanged() {
        return tariffChanged;
    }

    /**
     * Cost of the selected crew type in the draft's estimate. 0 without a selected type or an
     * estimate; getCostFor must give a value for the selected type.
     */
    public double getPreliminaryCost() {
        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (crewType == null) {
            return 0.0d;
        }
        OrderPreliminaryInfo info = getInstance().getPreliminaryInfo();
        if (info != null) {
            return info.getCostFor(crewType).getCost();
        }
        return 0.0d;
    }

    public boolean isOrderInProgress() {
        return OrderSettings.isOrderInProgress();
    }

    /**
     * True when the current order's finish reason is a final one. When that reason is null or
     * empty, fallbackValue is checked instead. False without an order.
     */
    public boolean isPhoneInvalid() {
        Order order = getOrder();
        if (order != null) {
            String reason = order.getFinishReason();
            return OrderChecks.isFinalReason(reason == null || reason.isEmpty() ? this.fallbackValue : reason);
        }
        return false;
    }

    /**
     * Writes departureAddress, which getOrderDeparture reads back.
     */
    public void setArrivalAddress(RideStatus rideStatus) {
        this.departureAddress = rideStatus;
    }

    public boolean isFlightNumberEnabled() {
        return OrderSettings.isFlightNumberEnabled();
    }

    public boolean isCardPaymentEnabled() {
        return OrderSettings.isCardPaymentEnabled();
    }

    public void reloadOrderCrew() {
        Order order = getOrder();
        String login = SessionManager.getInstance().getLogin();
        if (order != null && !TextUtils.isEmpty(login)) {
            reloadOrderTime(order.getId(), login);
        }
    }

    public int getDurationOrder() {
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null) {
            return activeOrder.getDuration();
        }
        return 0;
    }

    public GeoPoint2[] getRouteArray() {
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null) {
            return activeOrder.getRoutePoints();
        }
        return null;
    }

    /**
     * A lighter check than validateAddresses. It passes at once when the company disables address
     * checks. Otherwise the departure must be valid and the destination must satisfy isAddressOk.
     * Example: only the destination fails, giving a hint of a newline, the arrival label, then a
     * newline.
     */
    public boolean checkAddressesFilled() {
        if (!OrderSettings.isAddressCheckEnabled()) {
            return true;
        }
        RideStatus departure = this.orderInfo.getDeparture();
        RideStatus destination = this.orderInfo.getDestination();
        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        boolean destinationOptional = crewType != null && crewType.isDestinationOptional();
        boolean departureValid = departure != null && departure.isValid();
        boolean destinationValid = isAddressOk(destination, destinationOptional);
        this.addressHint = "\n";
        if (!departureValid) {
            this.addressHint += String.format("%s\n", TaxophoneApplication.instance().getString(R.string.departure_address_lable));
        }
        if (!destinationValid) {
            this.addressHint += String.format("%s\n", TaxophoneApplication.instance().getString(R.string.arrival_address_lable));
        }
        return departureValid && destinationValid;
    }

    /**
     * A response counts as canceled when its state is "finished" and its finish reason is a final
     * one; null gives false.
     */
    public boolean isCanceled(OrderForStateResponse orderForStateResponse) {
        if (orderForStateResponse == null) {
            return false;
        }
        String reason = orderForStateResponse.getFinishReason();
        if (!isFinishedState(orderForStateResponse.getState()) || !OrderChecks.isFinalReason(reason)) {
            return false;
        }
        return true;
    }

    public void setArrivalAddressDepart(RideStatus rideStatus) {
        this.arrivalAddress = rideStatus;
    }

    public boolean isTripActive() {
        return OrderSettings.isTripActive();
    }

    /**
     * True whenever the crew is not locked. With a locked crew it is true only without a draft or
     * destination, or when the destination was entered manually.
     */
    public boolean isRouteAvailable() {
        if (!isCrewLocked()) {
            return true;
        }
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder == null) {
            return true;
        }
        RideStatus destination = activeOrder.getDestination();
        return destination == null || destination.isManual();
    }

    public void reloadOrderTime(Long orderId, String login) {
        if (orderId > 0L && !TextUtils.isEmpty(login)) {
            OrderStorage.reloadTime(String.valueOf(orderId), login);
        }
    }

    /**
     * Loads the states of all stored order ids in one request, corrects their times and stores
     * them. When not authorized it fails at once with an IOException. The ids become text without
     * brackets, e.g. [12, 15] becomes "12, 15", and they are read now, when the Completable is
     * built.
     */
    public Completable fetchStateCompletable() {
        AppLogger.getInstance().debug(OrderManager.class, "LOADING: I started");
        if (!AppConfig.getInstance().isAuthorized()) {
            return Maybe.error(new IOException()).ignoreElement();
        }
        String ids = OrderStorage.getOrderIdList().toString().replaceAll("[\\[\\]]", "");
        return Single.fromCallable(() -> {
            return this.fetchOrderList(ids);
        }).flatMap(list -> loadOrderStates(list)).map(orderList -> {
            return this.storeOrders(orderList);
        }).ignoreElement();
    }

    /**
     * Without a cached time, returns the server time minus one minute as formatted by DateUtils.
     * With one, OrderStateUtils.formatTime converts it and the result replaces the cache.
     */
    public String getOrderTimeText() {
        String time = this.cachedTime;
        if (time == null) {
            return DateUtils.format(getCutoffDate());
        }
        String formatted = OrderStateUtils.formatTime(time);
        this.cachedTime = formatted;
        return formatted;
    }

    public boolean isOrderProcessed() {
        Order order = getOrder();
        String login = SessionManager.getInstance().getLogin();
        if (order == null || TextUtils.isEmpty(login)) {
            return false;
        }
        return OrderStorage.isProcessed(String.valueOf(order.getId()), login);
    }

    /**
     * Sets the draft's time to the picker's default. It also empties the destination (a new blank
     * RideStatus) and clears the driver comment.
     */
    public void resetPreOrderTime() {
        if (this.orderInfo != null) {
            Date time = MenuSelectPreOrderView.Picker.getDefaultTime().getTime();
            this.orderInfo.setOrderTime(time);
            this.orderInfo.setDestination(new RideStatus());
            this.orderInfo.setDriverComment(null);
        }
    }

    public OrderTimeInfo getOrderTimeInfo() {
        return orderTimeInfo;
    }

    /** A time other than "as soon as possible" is set for the draft. */
    public boolean hasPreOrderTime() {
        return this.orderInfo != null && this.orderInfo.getOrderTime() != null;
    }

    public void setPreOrder(boolean preOrder) {
        preOrderRequired = preOrder;
    }

    public boolean isPreOrderRequired() {
        return preOrderRequired;
    }

    /** Clears the time the car was asked for, back to "as soon as possible". */
    public void resetArrivalTime() {
        if (this.orderInfo != null) {
            this.orderInfo.setOrderTime(null);
        }
    }

    /** The top-up the client was asked for before ordering; null for none. */
    public void setFundsFillingRequest(Double amount) {
        this.fundsFillingRequest = amount;
    }

    /** The order the client was putting together when the app stopped; null for none. */
    public OrderState getSavedOrderState() {
        return savedOrderState;
    }

    public void clearOrderState() {
        savedOrderState = null;
    }

    public void setFallbackValue(String value) {
        this.fallbackValue = value;
    }

    public boolean isCrewRatingEnabled() {
        return OrderSettings.isCrewRatingEnabled();
    }

    public boolean isCrewPhotoEnabled() {
        return OrderSettings.isCrewPhotoEnabled();
    }

    /** The ride is rated by the company's requirements instead of the fixed choices. */
    public boolean isRequirementsFeedbackEnabled() {
        return OrderSettings.isRequirementsFeedbackEnabled();
    }

    /** Photos may go with the ride's feedback. */
    public boolean isPhotoAttachmentEnabled() {
        return OrderSettings.isPhotoAttachmentEnabled();
    }

    /** A rating of 1 to 3 is sent with a comment only. */
    public boolean isCommentRequired() {
        return OrderSettings.isFeedbackCommentRequired();
    }

    public boolean isStatisticsDraggable() {
        return OrderSettings.isStatisticsDraggable();
    }

    /** The rating the feedback being written gives, 0 before one is picked. */
    public int getFeedbackRating() {
        return feedbackRating;
    }

    public void setFeedbackRating(int feedbackRating) {
        this.feedbackRating = feedbackRating;
    }

    /** The crew selection is to be shown again for the current order, as it was left. */
    public void setCrewSelectionRestored(boolean restored) {
        this.crewSelectionRestored = restored;
    }

    public void disposeAll() {
        this.disposables.clear();
    }

    /**
     * Observes the states of the stored order ids, stores each list that arrives and passes on the
     * store's orders. When not authorized it fails at once with an IOException.
     */
    public Flowable<List<Order>> fetchOrdersRx() {
        if (!AppConfig.getInstance().isAuthorized()) {
            return Flowable.error(new IOException());
        }
        String ids = OrderStorage.getOrderIdList().toString().replaceAll("[\\[\\]]", "");
        return this.orderListRepo.observeOrders(ids).map(list -> storeAndGetOrders(list));
    }

    /**
     * Drops null and hidden addresses into a new list. A null or empty input is returned as it is.
     */
    public List<Address> filterAddresses(List<Address> list) {
        if (list == null || list.isEmpty()) {
            return list;
        }
        List<Address> result = new ArrayList<>();
        for (Address address : list) {
            if (address != null && !address.isHidden()) {
                result.add(address);
            }
        }
        return result;
    }

    public boolean isOrdersChecked() {
        return this.busy;
    }

    public void setRequirements(List<Requirement> list, boolean forReview) {
        if (forReview) {
            OrderReview review = this.orderDraft;
            if (review != null) {
                review.setRequirements(list);
            }
            return;
        }
        Order order = getOrder();
        if (order != null) {
            order.setRequirements(list);
        }
    }

    public boolean isCashEnabled() {
        return OrderSettings.isCashEnabled();
    }

    /**
     * Empties the set-aside stops but keeps the list object.
     */
    public void clearPendingStops() {
        List<RideStatus> list = this.pendingStops;
        if (list != null) {
            list.clear();
        }
    }

    public Flowable<List<OrderForStateResponse>> fetchOrderStatesRx() {
        if (!AppConfig.getInstance().isAuthorized()) {
            return Flowable.error(new IOException());
        }
        String ids = OrderStorage.getOrderIdList().toString().replaceAll("[\\[\\]]", "");
        // Same ids as fetchOrdersRx, but the responses are passed on without being stored.
        return this.orderListRepo.observeOrders(ids);
    }

    /**
     * The current order's distance (0 without one), converted and formatted by DistanceUtils.
     */
    public String formatDistance() {
        Order currentOrder = this.orderStore.getCurrentOrder();
        return DistanceUtils.format(DistanceUtils.convert(currentOrder != null ? this.orderStore.getCurrentOrder().getDistance() : 0.0d));
    }

    public boolean isOrderSaved(String orderId) {
        return OrderStorage.isSaved(orderId);
    }

    public void clearOrderStats() {
        Order order = getOrder();
        String login = SessionManager.getInstance().getLogin();
        if (order != null && !TextUtils.isEmpty(login)) {
            OrderStorage.clearStats(String.valueOf(order.getId()), login);
        }
    }

    public boolean isPaymentLocked() {
        return this.paymentLocked;
    }

    public boolean isCrewTypeVisible(CrewType crewType) {
        return this.rideTypeRules.isVisible(crewType);
    }

    /**
     * Saves the time for the current order and login.
     */
    public void restoreOrderState() {
        Order order = getOrder();
        String login = SessionManager.getInstance().getLogin();
        if (order != null && !TextUtils.isEmpty(login)) {
            saveOrderTime(order.getId(), login);
        }
    }

    public Single<ArrayList<GeoPoint2>> getStopsRx(long orderId) {
        return Single.fromCallable(() -> {
            return this.fetchRouteList(orderId);
        });
    }

    /**
     * The estimate's route length, 0 without an estimate.
     */
    public int getPreliminaryStopCount() {
        OrderPreliminaryInfo preliminaryInfo = getPreliminaryInfo();
        if (preliminaryInfo == null) {
            return 0;
        }
        return preliminaryInfo.getRouteLength();
    }

    public boolean isPendingRefresh() {
        return this.pendingRefresh;
    }

    /**
     * Skipped without a login. With no current order the id is "0".
     */
    public void resetRoutes() {
        String orderId = String.valueOf(getOrderIdValue());
        String login = SessionManager.getInstance().getLogin();
        if (!orderId.isEmpty() && login != null && !login.isEmpty()) {
            repository.resetRoutes(orderId, login);
        }
    }

    public void saveAddressText(String text) {
        OrderStorage.saveAddressText(text);
    }

    public boolean isOrderPending() {
        return OrderSettings.isOrderPending();
    }

    public void saveOrderTime(Long orderId, String login) {
        if (orderId > 0L && !TextUtils.isEmpty(login)) {
            OrderStorage.saveTime(String.valueOf(orderId), login);
        }
    }

    public Single<OrderForStateResponse> fetchStateRx(OrderForStateResponse orderForStateResponse) {
        return Single.fromCallable(() -> {
            return this.fetchStateFromResponse(orderForStateResponse);
        });
    }

    /**
     * Formats the current order's duration in seconds as hours and minutes, leaving out hours
     * under one hour. Leftover seconds are dropped. Example: 3725 s gives 1 h 2 min, and 1500 s
     * gives 25 min.
     */
    public String getTimerText() {
        long seconds;
        if (this.orderStore.getCurrentOrder() != null) {
            seconds = this.orderStore.getCurrentOrder().getDuration();
        } else {
            seconds = 0L;
        }
        long hours = TimeUnit.SECONDS.toHours(seconds);
        long minutes = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds) * 60L);
        Context context = TaxophoneApplication.instance();
        if (hours == 0L) {
            return context.getString(R.string.time_minutes_abbr, Long.valueOf(minutes));
        }
        return context.getString(R.string.time_hours_minutes_abbr, Long.valueOf(hours), Long.valueOf(minutes));
    }

    public boolean isAllowedStates() {
        Order order = getOrder();
        if (order == null) {
            return false;
        }
        String state = order.getState();
        if (TextUtils.isEmpty(state) || !Order.getAllowedStates().contains(state)) {
            return false;
        }
        return true;
    }

    /**
     * Resets the stored routes for the given id and login.
     */
    public void saveOrderCrewId(long orderId, String login) {
        String id = String.valueOf(orderId);
        if (!id.isEmpty() && login != null && !login.isEmpty()) {
            repository.resetRoutes(id, login);
        }
    }

    public void saveOrderPair(String first, String second) {
        OrderStorage.savePair(first, second);
    }

    public boolean isChatReady() {
        return this.chatRepo.isReady();
    }

    public void clearOrderPlaces() {
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null) {
            activeOrder.clearPlaces();
        }
    }

    public List<GeoPoint2> fetchStopsList(long orderId) throws IOException {
        return repository.fetchRoute(orderId);
    }

    public ActiveOrder getActiveOrderInfo() {
        return this.orderInfo;
    }

    /**
     * Whether the current order's id, as text, is among the stored order ids.
     */
    public boolean isOrderInRequests() {
        Order order = getOrder();
        Set<String> savedOrderIds = getSavedOrderIds();
        if (order == null || savedOrderIds == null || savedOrderIds.isEmpty()) {
            return false;
        }
        return savedOrderIds.contains(String.valueOf(order.getId()));
    }

    /**
     * Removes the current order from the store.
     */
    public void clearOrderBookmarks() {
        OrderStore store = this.orderStore;
        store.remove(store.getCurrentOrder());
    }

    public void setCheckRequired(boolean required) {
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null) {
            activeOrder.setCheckRequired(required);
        }
    }

    public boolean isPreOrderEnabled() {
        return OrderSettings.isPreOrderEnabled();
    }

    public boolean isOrderFirst() {
        return OrderSettings.isOrderFirst();
    }

    public boolean isCommentEnabled() {
        return OrderSettings.isCommentEnabled();
    }

    /**
     * Clears the draft kept in OrderTemplate, so restoreActiveOrder finds none afterwards.
     */
    public void reloadOrderCrewId() {
        OrderTemplate.getInstance().setActiveOrder(null);
    }

    public int getRetryCount() {
        if (getOrder() != null) {
            return getOrder().getRetryCount();
        }
        return 0;
    }

    public boolean isDriverAssigned() {
        Order order = getOrder();
        String login = SessionManager.getInstance().getLogin();
        if (order == null || TextUtils.isEmpty(login)) {
            return false;
        }
        return OrderStorage.isDriverAssigned(String.valueOf(order.getId()), login);
    }

    /**
     * Removes the choice from the current order's list, or from the review draft's when forReview
     * is true. A missing list or a null choice changes nothing.
     */
    public void removeFeedback(FeedbackChoice feedbackChoice, boolean forReview) {
        List<FeedbackChoice> list;
        if (!forReview) {
            Order order = getOrder();
            if (order != null && feedbackChoice != null && (list = order.getFeedbackChoices()) != null) {
                list.remove(feedbackChoice);
                return;
            }
            return;
        }
        OrderReview review = this.orderDraft;
        if (review != null && feedbackChoice != null) {
            List<FeedbackChoice> choices = review.getFeedbackChoices();
            if (choices != null) {
                choices.remove(feedbackChoice);
            }
        }
    }

    public void setRoutePoints(GeoPoint2[] points) {
        if (getOrder() != null) {
            getOrder().setRoutePoints(points);
        }
    }

    public boolean isHomeAllowed() {
        return OrderSettings.isHomeAllowed();
    }

    public void clearOrderDraft() {
        this.orderDraft = null;
    }

    public String getOrderCodeValue() {
        Order order = getInstance().getOrder();
        if (order != null) {
            String login = SessionManager.getInstance().getLogin();
            return OrderStorage.getCode(String.valueOf(order.getId()), login);
        }
        return "";
    }

    public OrderReview getOrderDraft() {
        return this.orderDraft;
    }

    public boolean hasDraftFlag(OrderReview.Option option) {
        OrderReview review = this.orderDraft;
        if (review != null) {
            return review.getSelection().contains(option);
        }
        return false;
    }

    /**
     * Marks the chat of the current order as opened; orders with id 0 or less are skipped.
     */
    public void refreshOrderLocation() {
        Order order = getOrder();
        if (order != null && order.getId() > 0L) {
            String login = SessionManager.getInstance().getLogin();
            this.chatRepo.markOpened(order.getId(), login);
        }
    }

    public void setOrderStatusFlag(boolean flag) {
        Order order = getOrder();
        String login = SessionManager.getInstance().getLogin();
        if (order != null && !TextUtils.isEmpty(login)) {
            OrderStorage.setStatusFlag(String.valueOf(order.getId()), login, flag);
        }
    }

    public boolean isCrewLocked() {
        return OrderSettings.isCrewLocked();
    }

    /**
     * Deletes the order with that id through the repository, on subscription.
     */
    public Completable clearChatMessages(long orderId) {
        return Completable.fromAction(() -> {
            cancelOrderById(orderId);
        });
    }

    public String getDeviceId() {
        return OrderHelper.getDeviceId();
    }

    public BehaviorSubject<OrderReview> getDraftObservable() {
        return this.draftSubject;
    }

    public boolean isWaitingConfirm() {
        return getOrderState() != null && getOrderState().equals("waiting_confirm");
    }

    public void clearOrderCode(String code) {
        OrderStorage.clearCode(code);
    }

    public void saveOrderDuration(long duration) {
        Order order = getOrder();
        String login = SessionManager.getInstance().getLogin();
        if (order != null && !TextUtils.isEmpty(login)) {
            OrderStorage.saveDuration(String.valueOf(order.getId()), login, duration);
        }
    }

    public boolean isCashPaymentEnabled() {
        return OrderSettings.isCashPaymentEnabled();
    }

    /**
     * Looks in the current order's list, or in the review draft's when forReview is true; a
     * missing list or a null choice gives false.
     */
    public boolean containsFeedback(FeedbackChoice feedbackChoice, boolean forReview) {
        List<FeedbackChoice> list;
        if (!forReview) {
            Order order = getOrder();
            if (order == null || feedbackChoice == null || (list = order.getFeedbackChoices()) == null) {
                return false;
            }
            return list.contains(feedbackChoice);
        }
        OrderReview review = this.orderDraft;
        if (review == null || feedbackChoice == null || (list = review.getFeedbackChoices()) == null) {
            return false;
        }
        return list.contains(feedbackChoice);
    }

    public List<FeedbackChoice> getFeedbackChoices(boolean forReview) {
        if (!forReview) {
            if (getOrder() != null) {
                return getOrder().getFeedbackChoices();
            }
        } else if (this.orderDraft != null) {
            return this.orderDraft.getFeedbackChoices();
        }
        return null;
    }

    public boolean isSelectionVisible() {
        return OrderSettings.isSelectionVisible();
    }

    public boolean isOrderHidden() {
        Order order = getOrder();
        String login = SessionManager.getInstance().getLogin();
        if (order == null || TextUtils.isEmpty(login)) {
            return false;
        }
        return OrderStorage.isHidden(String.valueOf(order.getId()), login);
    }

    public void saveOrderPair2(String first, String second) {
        OrderStorage.saveValues(first, second);
    }

    public void setCrewLoaded(boolean loaded) {
        this.busy = loaded;
    }

    public boolean isOrderAllowedForFriend() {
        return !OrderSettings.isFriendOrderDisabled();
    }

    public List<Requirement> getRequirementsList(boolean forReview) {
        if (forReview) {
            OrderReview review = this.orderDraft;
            if (review != null) {
                return review.getRequirements();
            }
        } else {
            Order order = getOrder();
            if (order != null) {
                return order.getRequirements();
            }
        }
        return null;
    }

    /**
     * Primary then extra feedback choices in one read-only list. The entries are copied, so later
     * changes to the source lists don't show here.
     */
    public List<FeedbackChoice> getPrecomputedStops() {
        List<FeedbackChoice> primary = OrderChecks.getPrimaryChoices();
        List<FeedbackChoice> extra = OrderChecks.getExtraChoices();
        List<FeedbackChoice> all = new ArrayList<>(primary.size() + extra.size());
        all.addAll(primary);
        all.addAll(extra);
        return Collections.unmodifiableList(all);
    }

    /**
     * True without a draft.
     */
    public boolean isOrderEnabled() {
        ActiveOrder activeOrder = this.orderInfo;
        if (activeOrder != null) {
            return activeOrder.isEnabled();
        }
        return true;
    }

    /**
     * Marks the chat of the current order as closed; orders with id 0 or less are skipped.
     */
    public void clearCrewTimer() {
        Order order = getOrder();
        if (order != null && order.getId() > 0L) {
            String login = SessionManager.getInstance().getLogin();
            this.chatRepo.markClosed(order.getId(), login);
        }
    }

    /**
     * Trims surrounding whitespace; null stays null.
     */
    public void setDriverComment(String comment) {
        this.orderInfo.setDriverComment(comment != null ? comment.trim() : null);
    }

    public boolean isCashlessOnly() {
        return OrderSettings.isCashlessOnly();
    }

    public Single<Boolean> checkRouteValidRx(String value) {
        return Single.fromCallable(() -> {
            return checkRouteValid(value);
        });
    }

    public Set<String> getSavedOrderIds() {
        return OrderStorage.getOrderIds();
    }

    /**
     * A read-only view of the extra choices. Unlike getPrecomputedStops it is not a copy, so
     * changes to the source list show through.
     */
    public List<FeedbackChoice> getReadOnlyStops() {
        return Collections.unmodifiableList(OrderChecks.getExtraChoices());
    }

    public boolean isCashAllowed() {
        return OrderSettings.isCashOptionEnabled() && OrderSettings.isCrewLocked() && !CrewTypesProvider.getInstance().isSingleType();
    }

    public void clearRouteCache(long orderId) {
        OrderStorage.removeStoredOrder(orderId);
    }

    public void saveOrderPhone(String phone) {
        OrderStorage.savePhone(phone);
    }

    public boolean isPaymentCheck() {
        return OrderSettings.isPaymentCheck();
    }

    /**
     * Creates an order from the draft on subscription: sends it, saves its addresses, then runs
     * handleCreatedOrder and checkCreatedMultiOrder. The token, and whether orders are already
     * listed, are taken now, when the Single is built.
     */
    public Single<OrderForCreatingResponse> getOrderObservable() {
        String token = AppConfig.getInstance().getToken();
        boolean hasOrdersList = hasOrdersList();
        return Single.fromCallable(() -> {
            return this.createOrderRequest(token);
        }).flatMap(response -> saveAddressesFromResponse(response)).map(response -> handleCreatedOrder(hasOrdersList, response)).map(response -> checkCreatedMultiOrder(response));
    }

    /**
     * Last received chat message id for the current order; 0 when there is no order or its id is 0
     * or less.
     */
    public long getOrderCreated() {
        Order order = getOrder();
        if (order != null && order.getId() > 0L) {
            String login = SessionManager.getInstance().getLogin();
            return this.chatRepo.getLastReceivedId(order.getId(), login);
        }
        return 0L;
    }

    public List<FeedbackChoice> getFeedbackChoicesReadOnly() {
        return Collections.unmodifiableList(OrderChecks.getPrimaryChoices());
    }

    /**
     * Returns the pre-order flag of the current order, else of the draft, else false.
     */
    public boolean isOrderCanceled() {
        Order order = getInstance().getOrder();
        if (order != null) {
            return order.isPreOrder();
        }
        ActiveOrder activeOrder = getInstance().getActiveOrderInfo();
        if (activeOrder != null) {
            return activeOrder.isPreOrder();
        }
        return false;
    }

    public void saveDriverId(long driverId) {
        OrderStorage.saveDriverId(String.valueOf(driverId));
    }

    /**
     * Writes pendingRefresh, which isPendingRefresh reads.
     */
    public void setBusy(boolean busy) {
        this.pendingRefresh = busy;
    }

    public boolean isOrderCheckPassed() {
        return OrderSettings.isOrderCheckPassed();
    }

    public void stopOrderListening() {
        OrderHelper.stopListening();
    }

    /**
     * Parses the comma-separated setting into ids. Each token is trimmed and stripped of
     * non-digits, and empty results are skipped. Numbers too large for a long are logged and
     * skipped. A minus sign is stripped too. Example: "12, a7, ,x" gives [12, 7].
     */
    public List<Long> getCrewIds() {
        String ids = OrderSettings.getCrewIds();
        List<Long> result = new ArrayList<>();
        if (ids != null && !ids.isEmpty()) {
            StringTokenizer stringTokenizer = new StringTokenizer(ids, ",");
            while (stringTokenizer.hasMoreElements()) {
                String token = stringTokenizer.nextToken().trim().replaceAll("\\D", "");
                if (!token.isEmpty()) {
                    try {
                        result.add(Long.valueOf(Long.parseLong(token)));
                    } catch (NumberFormatException e) {
                        AppLogger.getInstance().logError(e);
                    }
                }
            }
        }
        return result;
    }

    public void setOrderDraftId(long orderId) {
        setOrderDraft(new OrderReview(orderId));
    }

    public boolean isOrderRequested() {
        Order order = getOrder();
        if (order != null) {
            return order.isRequested();
        }
        return false;
    }

    public void saveOrderHistory() {
        Order order = getOrder();
        if (order != null && order.getId() > 0L) {
            String login = SessionManager.getInstance().getLogin();
            this.chatRepo.markShown(order.getId(), login);
        }
    }

    public void saveOrderPhoneNumber(String value) {
        Order order = getInstance().getOrder();
        if (order != null) {
            String login = SessionManager.getInstance().getLogin();
            OrderStorage.savePhoneNumber(String.valueOf(order.getId()), login, value);
        }
    }

    public boolean isOrderOwned() {
        return OrderSettings.isOrderOwned();
    }

    public int getCrewLimit() {
        return OrderSettings.getCrewLimit();
    }

    /**
     * Rebuilds requirementsState from the response, the draft and the existing state, which
     * getRequirementsState creates if missing.
     */
    public void applyCreatingResponse(OrderForCreatingResponse orderForCreatingResponse) {
        this.requirementsState = OrderChecks.buildRequirementsState(orderForCreatingResponse, this.orderInfo, getRequirementsState());
    }

    /**
     * Whether the current order's chat is marked delivered; false when there is no order or its id
     * is 0 or less.
     */
    public boolean isOrderDelivered() {
        Order order = getOrder();
        if (order != null && order.getId() > 0L) {
            String login = SessionManager.getInstance().getLogin();
            return this.chatRepo.isDelivered(order.getId(), login);
        }
        return false;
    }

    /** Whether prepareOrderDraft set stops aside that saveStopAddresses puts back. */
    public boolean hasPendingChanges() {
        return pendingStops != null && !pendingStops.isEmpty();
    }

    /**
     * Puts the stops set aside by prepareOrderDraft back into the draft as new copies, keeping
     * only the first when the crew types allow a single stop. pendingStops is emptied afterwards.
     */
    public void saveStopAddresses() {
        List<RideStatus> list = this.pendingStops;
        if (list != null && !list.isEmpty()) {
            ActiveOrder activeOrder = this.orderInfo;
            if (activeOrder != null) {
                activeOrder.clearAddresses();
                List<RideStatus> copies = new ArrayList<>(this.pendingStops.size());
                if (this.pendingStops.size() > 1 && (CrewTypesProvider.getInstance().isSingleStopMode() || CrewTypesProvider.getInstance().isSingleStopType())) {
                    // pendingStops becomes a view of its first element; the clear below empties
                    // that view.
                    this.pendingStops = this.pendingStops.subList(0, 1);
                }
                for (RideStatus rideStatus : this.pendingStops) {
                    // Each stop is copied again before it goes into the draft.
                    copies.add(RideStatus.copyOf(rideStatus));
                }
                this.orderInfo.setAddresses(copies);
            }
            this.pendingStops.clear();
        }
    }

    public void saveOrderPlaces() {
        Order order = getOrder();
        String login = SessionManager.getInstance().getLogin();
        if (order != null && !TextUtils.isEmpty(login)) {
            OrderStorage.savePlaces(String.valueOf(order.getId()), login);
        }
    }

    public boolean isDriverNear() {
        return OrderSettings.isDriverNear();
    }

    /**
     * Clears all placed orders first, then resets the draft side.
     */
    public void resetOrder() {
        clearOrders();
        resetOrderDraftCache();
    }

    public boolean hasSavedOrder(String orderId) {
        return OrderStorage.hasOrder(orderId);
    }

    public boolean isFinishedOrAbortedAny() {
        Order order = getOrder();
        if (order == null) {
            return false;
        }
        // Counts "pay_type_defined" along with "finished" and "aborted".
        if (order.getState() == null || (!order.getState().equals("finished") && !order.getState().equals("aborted") && !order.getState().equals("pay_type_defined"))) {
            return false;
        }
        return true;
    }

    public boolean isSelectionLocked() {
        return this.selectionLocked;
    }

    public void setLastUpdateTime(long time) {
        this.lastUpdateTime = time;
    }

    /**
     * Not signed in: only a payment-pending state counts. Signed in: any active state. Both read
     * orderState.
     */
    public boolean isOrderActiveNow() {
        if (isNotSignedIn()) {
            return isStatePaymentPending();
        }
        return isActiveState();
    }

    public boolean isDriverNotified() {
        return OrderSettings.isDriverNotified();
    }

    /**
     * Copies details, comment and entrance from source into an address not entered manually, each
     * only when its setting is on and the source value is non-empty. Details depend on
     * isCashPaymentEnabled, comment on isCashEnabled, and entrance on either. The same object
     * comes back, and null or manual addresses are untouched.
     */
    public RideStatus mergeAddress(RideStatus rideStatus, RideStatus source) {
        if (!(rideStatus == null || source == null || rideStatus.isManual())) {
            if (isCashPaymentEnabled() && source.getDetails() != null && !source.getDetails().isEmpty()) {
                rideStatus.setDetails(source.getDetails());
            }
            if (isCashEnabled() && source.getComment() != null && !source.getComment().isEmpty()) {
                rideStatus.setComment(source.getComment());
            }
            if ((isCashPaymentEnabled() || isCashEnabled()) && source.getEntrance() != null && !source.getEntrance().isEmpty()) {
                rideStatus.setEntrance(source.getEntrance());
            }
        }
        return rideStatus;
    }

    /**
     * Stores the value as the draft's passenger name.
     */
    public void setOrderNote(String name) {
        this.orderInfo.setPassengerName(name);
    }

    public ClientInfo getClientInfo() {
        return ClientInfoProvider.getInstance().getClientInfo();
    }

    public List<Order> getOrders() {
        return getOrderList();
    }

    public Order getCurrentOrder() {
        return this.orderStore.getCurrentOrder();
    }

    public ActiveOrder getOrderInfo() {
        return getActiveOrderInfo();
    }

    public RideStatus getRideStatus() {
        return this.orderInfo.getDeparture();
    }

    /**
     * Index 0, so observeDepartureChanges emits.
     */
    public void setDepartureAddress(RideStatus rideStatus) {
        setStopAddress(0, rideStatus);
    }

    public void setAddress(int index, RideStatus rideStatus) {
        setStopAddress(index, rideStatus);
    }

    /**
     * The departure when it has no entrance yet, else null.
     */
    public RideStatus getPointWithoutEntrance() {
        RideStatus departure = this.orderInfo.getDeparture();
        return departure != null && TextUtils.isEmpty(departure.getEntrance()) ? departure : null;
    }

    /**
     * Clears both creation flags; isCostCalculationReady can then report ready again.
     */
    public void resetOrderCreation() {
        this.startPending = false;
        this.requestPending = false;
    }

    /** The estimate for the chosen class is a fixed price (a pre-order can't be placed at it). */
    public boolean hasPreliminaryCost() {
        return getPreliminaryInfo() != null && getPreliminaryInfo().isFixedPrice() && getPreliminaryCost() > 0;
    }

    public boolean isCostChangeCheckEnabled() {
        return OrderSettings.isCostChangeCheckEnabled() && !this.costChangeAccepted;
    }

    public void setCostChangeAccepted(boolean accepted) {
        this.costChangeAccepted = accepted;
    }

    public boolean isPinEnabled() {
        return OrderSettings.isPinEnabled();
    }

    public boolean isPinHintEnabled() {
        return OrderSettings.isPinHintEnabled();
    }

    public boolean isPreScreenEnabled() {
        return OrderSettings.isPreScreenEnabled();
    }

    public boolean isSavedAddressesEnabled() {
        return OrderSettings.isSavedAddressesEnabled();
    }

    public boolean isCrewsOnMapEnabled() {
        return OrderSettings.isCrewsOnMapEnabled();
    }

    public boolean isCurrentOrdersEnabled() {
        return OrderSettings.isCurrentOrdersEnabled();
    }

    public boolean isPreOrderTimeSelectionEnabled() {
        return OrderSettings.isPreOrderTimeSelectionEnabled();
    }

    public boolean isFastMode() {
        return OrderSettings.isFastMode();
    }

    public boolean usesPanelMenu() {
        return "panel".equals(OrderSettings.getMenuType());
    }

    public boolean usesPagerMenu() {
        return "pager".equals(OrderSettings.getMenuType());
    }

    public boolean isCompactMode() {
        return OrderSettings.isCompactMenu();
    }

    public boolean isClassicMode() {
        return !isCompactMode();
    }

    public boolean isCompactButtons() {
        return OrderSettings.isCompactButtons();
    }

    public boolean isMenuDraggingAllowed() {
        return OrderSettings.isMenuDraggingAllowed();
    }

    public boolean isAnalyticsEnabled() {
        return OrderSettings.isAnalyticsEnabled();
    }

    public boolean isAuctionAvailable() {
        return OrderSettings.isAuctionAvailable();
    }

    public boolean isGooglePayEnabled() {
        return OrderSettings.isGooglePayEnabled();
    }

    public boolean isPaymentBeforeOrder() {
        return OrderSettings.isPaymentBeforeOrder();
    }

    /** Loads the company's order settings, which come with the customization, again. */
    public Completable loadOrderSettings() {
        return AppSettings.getInstance().observeCustomization().ignoreElements();
    }

    public boolean isShortcutsEnabled() {
        return OrderSettings.isShortcutsEnabled();
    }

    public boolean isGroupingEnabled() {
        return OrderSettings.isGroupingEnabled();
    }

    public boolean isFlatCrewTypeList() {
        return !isGroupingEnabled();
    }

    public boolean isShortPriceFormat() {
        return OrderSettings.isShortPriceFormat();
    }

    /** Amounts are shown formatted in the company's currency rather than as the raw limit text. */
    public boolean isFormattedCurrency() {
        return OrderSettings.isFormattedCurrency();
    }

    /**
     * An estimate exists and no request is pending.
     */
    public boolean isCostCalculationReady() {
        return getPreliminaryInfo() != null && !this.requestPending;
    }

    /**
     * Needs the estimate feature on in AppConfig and a signed-in client.
     */
    public boolean isCostCalculationAllowed() {
        return AppConfig.getInstance().isPreliminaryCostEnabled() && !isNotSignedIn();
    }

    public boolean isCostHidden() {
        return OrderSettings.isCostHidden();
    }

    public boolean isOwnPriceMode() {
        return OrderSettings.isOwnPriceMode();
    }

    public boolean isCorporateOrder() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null && clientInfo.isCorporate();
    }

    public boolean isAuction(CrewType crewType) {
        return crewType != null && crewType.isAuction();
    }

    /**
     * The server fixed the price of the estimate.
     */
    public boolean isFixedPrice(CrewType crewType) {
        OrderPreliminaryInfo info = getPreliminaryInfo();
        return crewType != null && info != null && info.isFixedPrice();
    }

    /**
     * A fixed estimate, or an auction crew type.
     */
    public boolean isExactPrice(CrewType crewType) {
        return isFixedPrice(crewType) || isAuction(crewType);
    }

    /**
     * Only CustomCrewType instances; null gives false.
     */
    public boolean isCustomPrice(CrewType crewType) {
        return crewType instanceof CustomCrewType;
    }

    public JsonObject getCustomCrewTypeData() {
        return OrderSettings.getCustomCrewTypeData();
    }

    public double adjustCost(double cost, CrewType crewType) {
        return calculateBasePrice(cost, crewType);
    }

    public int getActiveOrdersCount() {
        return getOrdersSize();
    }

    public int getMaxOrdersCount() {
        return getOrderLimit();
    }

    public void setOrderPending(boolean pending) {
        setRequestPending(pending);
    }

    /** Runs validateAddresses, which fills getAddressErrorText. */
    public boolean areStrictAddressesValid() {
        return validateAddresses();
    }

    /** Runs checkAddressesFilled, which fills getAddressHint. */
    public boolean areNonStrictAddressesValid() {
        return checkAddressesFilled();
    }

    public boolean isEntranceRequired() {
        return OrderSettings.isEntranceRequired();
    }

    public boolean isEntranceMissing() {
        return getPointWithoutEntrance() != null;
    }

    public boolean isCrewsCheckRequired() {
        return isCrewCheckRequired();
    }

    /** The number the client typed in the menu for the order (PhoneToDialView), or null. */
    public String getPhoneToDial() {
        return phoneToDial;
    }

    public void setPhoneToDial(String phone) {
        phoneToDial = phone;
    }

    // ===== The order screen (SelectCrewActivity and its views) =====

    private final Set<String> closedOrderIds = new java.util.HashSet<>();
    /**
     * Replaced as a whole by loadOptimalCrews on success; empty until the first load.
     */
    private List<Crew> optimalCrews = new ArrayList<>();

    /** The order being drafted on the main screen, before it is placed. */
    public ActiveOrder getUncreatedOrder() {
        return this.orderInfo;
    }

    /**
     * Reads the current Order's own state, unlike isActiveState, which reads the last logged one.
     */
    public boolean hasActiveOrder() {
        Order order = getCurrentOrder();
        return order != null && Order.getActiveStates().contains(order.getState());
    }

    public Crew getCurrentCrew() {
        Order order = getCurrentOrder();
        return order != null ? order.getCrew() : null;
    }

    /** What the order was placed with: its car class, options and payment. */
    public OrderTemplate getCurrentTariff() {
        return OrderTemplate.getInstance();
    }

    /** The client may still cancel: the order is open and the client not in the car yet. */
    public boolean isCancelAllowed() {
        Order order = getCurrentOrder();
        return order != null && Order.getActiveStates().contains(order.getState()) && !"client_inside".equals(order.getState());
    }

    /** The client finishes the ride from the order screen ("finish_order_enabled"). */
    public boolean isFinishOrderEnabled() {
        return OrderSettings.isFinishOrderEnabled();
    }

    /** The client may share the ride with others ("share_trip_enabled"). */
    public boolean isShareTripEnabled() {
        return OrderSettings.isShareTripEnabled();
    }

    /** Marks the order as done with on the order screen (completed, closed, rejected). */
    public void saveOrderId(String orderId) {
        // Kept in memory only, so these marks are lost when the process ends.
        closedOrderIds.add(orderId);
    }

    public boolean hasSavedOrderId(String orderId) {
        return closedOrderIds.contains(orderId);
    }

    /** Keeps the order among those the app follows. */
    public void rememberOrderId(String orderId) {
        // The id must be a decimal number, since parseLong throws otherwise.
        OrderStorage.saveOrderId(Long.parseLong(orderId));
    }

    /** The crews the client may choose for the current order, as last loaded. */
    public List<Crew> getOptimalCrews() {
        return optimalCrews;
    }

    /** Loads the free crews of the order's car class nearest to its departure (getOptimalCrews). */
    public Completable loadOptimalCrews() {
        return Completable.fromAction(() -> {
            // The current order and its departure are read when the action runs, not when the
            // Completable is built.
            Order order = getCurrentOrder();
            JsonObject body = orderBody();
            body.addProperty("crew_group_id", order.getCrewGroupId());
            body.addProperty("lat", order.getDeparture().getLatitude());
            body.addProperty("lon", order.getDeparture().getLongitude());
            List<Crew> crews = new ArrayList<>();
            for (JsonElement crew : TaxophoneApi.execute(TaxophoneApi.service().getOptimalCrews(TaxophoneApi.url("getOptimalCrews"),
                    SessionManager.getInstance().getSessionId(), body)).getAsJsonArray("crews")) {
                // Each array element is parsed into a Crew with its own Gson instance.
                crews.add(new com.google.gson.Gson().fromJson(crew, Crew.class));
            }
            // The list is swapped only after every crew parsed, so a failure leaves the previous
            // list in place.
            optimalCrews = crews;
        });
    }

    /**
     * Starts each request body with the current order's id, so a current order must exist when the
     * action runs.
     */
    private JsonObject orderBody() {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", getCurrentOrder().getId());
        return body;
    }

    /** Gives the order to the crew the client chose (setCrew). */
    public Completable selectOrderCrew(int crewId) {
        return Completable.fromAction(() -> {
            JsonObject body = orderBody();
            // The chosen crew's id goes into the same body as the order id.
            body.addProperty("crew_id", crewId);
            TaxophoneApi.execute(TaxophoneApi.service().setCrew(TaxophoneApi.url("setCrew"), SessionManager.getInstance().getSessionId(), body));
        });
    }

    /** Takes the bid of a driver: the driver gets the order (acceptAuction). */
    public Completable acceptAuction(int crewId) {
        return Completable.fromAction(() -> {
            JsonObject body = orderBody();
            body.addProperty("crew_id", crewId);
            TaxophoneApi.execute(TaxophoneApi.service().acceptAuction(TaxophoneApi.url("acceptAuction"), SessionManager.getInstance().getSessionId(), body));
        });
    }

    /** Refuses the bid of a driver: the driver bids no more for the order (cancelAuction). */
    public Completable cancelAuction(int crewId) {
        return Completable.fromAction(() -> {
            JsonObject body = orderBody();
            body.addProperty("crew_id", crewId);
            TaxophoneApi.execute(TaxophoneApi.service().cancelAuction(TaxophoneApi.url("cancelAuction"), SessionManager.getInstance().getSessionId(), body));
        });
    }

    /** What cancelling the current order now costs the client, 0 for nothing. */
    public Single<Double> fetchCancelPenalty() {
        return Single.fromCallable(() -> {
            // The company id is sent as text, or as null without a company.
            Company company = SessionManager.getInstance().getCompany();
            return TaxophoneApi.execute(TaxophoneApi.service().checkCancelOrderPenalty(TaxophoneApi.url("checkCancelOrderPenalty"),
                    String.valueOf(getCurrentOrder().getId()), SessionManager.getInstance().getSessionId(),
                    company != null ? String.valueOf(company.getId()) : null)).get("penalty").getAsDouble();
        });
    }

    /** The reasons the client may give for cancelling: each {id, name}. */
    public Single<JsonArray> fetchCancelReasons() {
        return Single.fromCallable(() -> TaxophoneApi.execute(TaxophoneApi.service().getOrderCancelReasons(
                TaxophoneApi.url("getOrderCancelReasons"), SessionManager.getInstance().getSessionId())).getAsJsonArray("reasons"));
    }

    /** Cancels the current order for the reason given; the app follows it no more (it leaves the current orders). */
    public Completable cancelOrderAsync(long reasonId) {
        return Completable.fromAction(() -> {
            JsonObject body = orderBody();
            body.addProperty("reason_id", reasonId);
            TaxophoneApi.execute(TaxophoneApi.service().cancelOrder(TaxophoneApi.url("cancelOrder"), SessionManager.getInstance().getSessionId(), body));
            // The stored session is cleared only after the request returns, using the order id the
            // body was built with.
            clearOrderSession(body.get("order_id").getAsLong());
        });
    }

    /** The number that connects the client with the order's driver (connectClientAndDriver). */
    public Single<String> connectClientAndDriver() {
        // The body, with the current order's id, is built when the Single runs; the reply's
        // "phone" field is returned as text.
        return Single.fromCallable(() -> TaxophoneApi.execute(TaxophoneApi.service().connectClientAndDriver(
                TaxophoneApi.url("connectClientAndDriver"), SessionManager.getInstance().getSessionId(), orderBody())).get("phone").getAsString());
    }

    /** Tells the waiting driver the client is coming out. */
    public Completable setClientComing() {
        return Completable.fromAction(() -> TaxophoneApi.execute(TaxophoneApi.service().setClientIsComing(
                TaxophoneApi.url("setClientIsComing"), SessionManager.getInstance().getSessionId(), orderBody())));
    }
}
