/*
 * Chooses in onCreate between creating the order and following the current one. Following runs two
 * polls: the orders every few seconds and the order's chat. Each order poll passes the current
 * order to show. show refreshes texts, choice overlays and map markers on every poll, but switches
 * the control panel only when the order's state changes. The static onCancelled and onFinished
 * callbacks are set by the launchers and consumed once by close. One-off requests go into
 * disposables, the polls into following, so the polls can stop on their own while the screen stays
 * open.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.crew.Crew;
import app.order.OrderDataCache;
import crew.CrewFragment;
import crews.CrewsProvider;
import geo.GeoPoint2;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import launchers.ContactLauncher;
import location.LocationProvider;
import logging.AppLogger;
import map_models.MapScreen;
import maps.MapViewFactory;
import ordering.OrderManager;
import ordermodels.Order;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.view.activities.base.OrderActivity;
import ru.zenrenix.taxophone.view.view.main_menu.EditView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.select_crew.AuctionDriversView;
import ru.zenrenix.taxophone.view.view.select_crew.MapChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;
import ru.zenrenix.taxophone.view.view.select_crew.TransporterInfoView;
import session.SessionManager;
import settings.AppSettings;

/**
 * The order screen. Started from the main screen's order button it places the draft, beside any
 * orders the client already has, unless the main screen has created it (paid before ordering);
 * opened for an order (current orders, a push, a top-up) it follows that one. On the map the car
 * comes to the pickup and then takes the client on; the panel below (OrderControlView) offers
 * what the order's state allows: cancel, call the driver, chat, "I'm coming out", share the trip,
 * finish. While no car has the order the client may choose one: a driver bidding in the auction
 * (AuctionDriversView) or, with crew selection on, a crew (SelectCrewPagerView). A finished order
 * goes on to FinishOrderActivity.
 */
public class SelectCrewActivity extends OrderActivity implements OrderControlView.OrderControlListener,
        MapChatView.MapChatListener, AuctionDriversView.AuctionDriversListener, CrewFragment.Listener {
    /**
     * Poll interval of the orders; the first fetch runs at once.
     */
    private static final long REFRESH_SECONDS = 3;
    private static final String EXTRA_ORDER_ID = "order_id";
    private static final String EXTRA_PLACE_DRAFT = "place_draft";

    /**
     * Static, so they outlive the launching screen: each start or open overwrites them, and close
     * clears both.
     */
    private static Runnable onCancelled;
    private static Runnable onFinished;

    /**
     * Holds one-off requests, such as actions, cancel dialogs and crew loading.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Holds only the two polls, so a finished order can stop them with clear while other requests
     * still complete.
     */
    private final CompositeDisposable following = new CompositeDisposable();
    private MapViewBase mapView;
    private OrderControlView controlView;
    private AuctionDriversView auctionView;
    private MapChatView mapChatView;
    private SelectCrewPagerView crewPagerView;
    private TransporterInfoView transporterView;
    private EditView editView;
    private TextView titleView;
    private TextView subtitleView;
    private View progressView;
    private View chatView;
    private TextView chatMessagesView;
    private EditText chatInput;
    private TextView unreadBadge;
    /**
     * State whose panel is shown. It is null before the first show, so that first panel appears
     * without animation; onMapClosed resets it to force a redraw.
     */
    private String shownState;
    /**
     * Highest driver message id the client has seen with the chat open. Unread counts driver
     * messages above it.
     */
    private long lastSeenMessageId;
    /**
     * Highest driver message id in the last chat poll.
     */
    private long lastDriverMessageId;
    /**
     * Set by the auction view while it refreshes its drivers; the poll then leaves the view alone.
     */
    private boolean driversUpdating;
    /**
     * Every poll tick while pending reaches showChoice; this keeps a second crews load from
     * starting while one runs.
     */
    private boolean crewsLoading;

    /** The current order's screen, as the current orders open it (placing nothing). */
    public static void start(Context context, Runnable onCancelled) {
        // Same as open: onFinished stays null, so a normal close runs no callback.
        open(context, onCancelled);
    }

    /** The main screen's order: onCancelled runs when the order is given up here, onFinished when the screen closes otherwise. */
    public static void start(Context context, Runnable onCancelled, Runnable onFinished) {
        // Overwrites the callbacks of any screen started before.
        SelectCrewActivity.onCancelled = onCancelled;
        SelectCrewActivity.onFinished = onFinished;
        context.startActivity(new Intent(context, SelectCrewActivity.class).putExtra(EXTRA_PLACE_DRAFT, true));
    }

    /** Follows the current order (placing nothing). */
    public static void open(Context context, Runnable onCancelled) {
        SelectCrewActivity.onCancelled = onCancelled;
        // Cleared, so back or the top bar runs nothing here, and only a cancel runs onCancelled.
        SelectCrewActivity.onFinished = null;
        context.startActivity(new Intent(context, SelectCrewActivity.class));
    }

    /** The screen of the given order, as a push opens it. */
    public static Intent intentFor(Context context, long orderId) {
        // Leaves the static callbacks as they are; this screen uses whatever they still hold.
        return new Intent(context, SelectCrewActivity.class).putExtra(EXTRA_ORDER_ID, orderId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_crew);
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setTitle(getString(R.string.select_crew_title));
        topBar.setShouldShowTitle(true);
        // The top bar's back counts as a normal close.
        topBar.setClickListener(v -> close(onFinished));
        topBar.refresh();
        titleView = findViewById(R.id.select_crew_status_title);
        subtitleView = findViewById(R.id.select_crew_status_subtitle);
        progressView = findViewById(R.id.select_crew_progress);
        transporterView = findViewById(R.id.select_crew_transporter);
        chatView = findViewById(R.id.select_crew_chat);
        chatMessagesView = findViewById(R.id.select_crew_chat_messages);
        chatInput = findViewById(R.id.select_crew_chat_input);
        // The send button passes the raw input; blank text is ignored by sendChatMessage.
        findViewById(R.id.select_crew_chat_send).setOnClickListener(v -> sendChatMessage(chatInput.getText().toString()));
        findViewById(R.id.select_crew_chat_map).setOnClickListener(v -> showMapChat());

        mapView = new MapViewFactory().create(this, null);
        mapView.setMarkersDisplayingType(MapScreen.RIPPLE_ANIMATION);
        ((FrameLayout) findViewById(R.id.select_crew_map_container)).addView(mapView);
        controlView = new OrderControlView(this);
        controlView.setListener(this);
        ((ViewGroup) findViewById(R.id.select_crew_control_container)).addView(controlView);
        // The unread badge lives inside the control view's layout, not the activity's.
        unreadBadge = controlView.findViewById(R.id.order_button_msg_cnt);
        auctionView = new AuctionDriversView(this);
        auctionView.setListener(this);
        mapChatView = new MapChatView(this);
        mapChatView.setListener(this);
        editView = new EditView(this);
        editView.setDisplayMode(EditView.DisplayMode.ORDER_SCREEN);
        // The edit view reports the client's new addition to onTipsChanged.
        editView.setListener(this::onTipsChanged);

        // The extra defaults to 0, and only a positive id is loaded, so a push-opened screen makes
        // that order current before follow reads getCurrentOrder.
        long orderId = getIntent().getLongExtra(EXTRA_ORDER_ID, 0L);
        if (orderId > 0L) {
            OrderManager.getInstance().loadOrder(orderId);
        }
        // Follows unless the intent asks to place the draft and no order has been created yet.
        // Only start with onFinished sets the extra, and even then an order already created by the
        // main screen is just followed.
        if (!getIntent().getBooleanExtra(EXTRA_PLACE_DRAFT, false) || CrewsProvider.getInstance().isOrderCreated()) {
            follow();
        } else {
            createOrder();
        }
    }

    /**
     * Hides the buttons while the order is being created. A success with an id loads that order
     * and starts following; anything else shows the failure and stays on screen.
     */
    private void createOrder() {
        titleView.setText(R.string.select_crew_creating);
        controlView.hideAllButtons();
        disposables.add(OrderManager.getInstance().getOrderObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Both are needed: a success without an order id still counts as a failure.
                    if (response.isSuccess() && response.getOrderId() != null) {
                        OrderManager.getInstance().loadOrder(response.getOrderId());
                        follow();
                    } else {
                        fail(response.descr);
                    }
                }, error -> fail(error.getMessage())));
    }

    /**
     * The screen stays open with the reason; the buttons remain hidden from createOrder.
     */
    private void fail(String message) {
        progressView.setVisibility(View.GONE);
        titleView.setText(R.string.select_crew_order_failed);
        subtitleView.setText(message);
    }

    /** Polls the orders (and the order's chat) and shows the current one as it stands. */
    private void follow() {
        // Nothing to follow closes the screen as finished at once.
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            close(onFinished);
            return;
        }
        // concatMap runs one fetch at a time, and onBackpressureDrop drops ticks that come while a
        // fetch is still running. A failed fetch becomes an empty result, so the interval keeps
        // polling. Each result is ignored in favour of re-reading the current order.
        following.add(Flowable.interval(0, REFRESH_SECONDS, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .concatMap(tick -> OrderManager.getInstance().fetchOrdersRx().subscribeOn(Schedulers.io()).onErrorResumeNext(Flowable.empty()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(orders -> show(OrderManager.getInstance().getCurrentOrder()), AppLogger.getInstance()::error));
        // The chat poll is bound to the order id read at this moment.
        following.add(OrderManager.getInstance().pollChatMessagesRx(order.getId())
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showChat, AppLogger.getInstance()::error));
    }

    /**
     * Runs on every poll, so everything above the state check is redrawn each time; a null order
     * changes nothing.
     */
    private void show(Order order) {
        if (order == null) return;
        String state = order.getState();
        // An empty status title shows the searching text instead.
        titleView.setText(TextUtils.isEmpty(order.getStatusTitle()) ? getString(R.string.select_crew_searching) : order.getStatusTitle());
        subtitleView.setText(order.getStatusSubtitle());
        progressView.setVisibility(order.isPending() ? View.VISIBLE : View.GONE);
        // The crew is passed only once the order is no longer pending.
        transporterView.show(order.getStatusTitle(), order.isPending() ? null : order.getCrew(),
                SessionManager.getInstance().getCompany() != null ? SessionManager.getInstance().getCompany().getName() : null);
        if (order.isPending()) showChoice(order); else hideChoice();
        // While pending the map shows the ripple. Inside the car it shows crew and arrival; in
        // every other state, crew and departure.
        mapView.setMarkersDisplayingType(order.isPending() ? MapScreen.RIPPLE_ANIMATION
                : "client_inside".equals(state) ? MapScreen.ORDERED_CREW_AND_ARRIVAL_ADDRESS : MapScreen.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
        mapView.updateView();
        // An unchanged state stops here, so the panel is not switched again every few seconds.
        if (TextUtils.equals(state, shownState)) return;
        // The first shown state, including the one after onMapClosed, switches the panel without
        // animation.
        boolean animate = shownState != null;
        shownState = state;
        // An aborted order closes the screen as cancelled.
        if ("aborted".equals(state)) {
            controlView.showOrderClosed();
            close(onCancelled);
        } else if (Order.getFinishedStates().contains(state) || Order.getPaymentPendingStates().contains(state)) {
            following.clear();
            controlView.showOrderCompleted();
        } else if ("client_inside".equals(state)) {
            controlView.showTripState(animate);
        } else if ("crew_at_place".equals(state)) {
            controlView.showClientComingState(animate);
        } else if ("car_assigned".equals(state)) {
            controlView.showCrewAssignedState(animate);
        } else {
            // Any other state, such as still searching, shows the hurry-up panel.
            controlView.showAccelerationState(animate);
        }
    }

    /** While no car has the order: the drivers bidding, or the crews to choose from. */
    private void showChoice(Order order) {
        // Called on each pending poll. The auction view is added only when it has no parent, so a
        // view the client dismissed comes back on the next poll.
        ViewGroup overlay = findViewById(R.id.select_crew_overlay_container);
        if (order.isAuction()) {
            if (auctionView.getParent() == null) overlay.addView(auctionView);
            // Left alone while it reports its own refresh.
            if (!driversUpdating) auctionView.updateView();
        } else if (AppSettings.getInstance().isCrewSelectionEnabled() && crewPagerView == null && !crewsLoading) {
            crewsLoading = true;
            disposables.add(OrderManager.getInstance().loadOptimalCrews()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        // The pager takes a third of the screen height: 2400 px gives 800.
                        crewPagerView = new SelectCrewPagerView(this, getSupportFragmentManager(), this);
                        ((ViewGroup) findViewById(R.id.select_crew_choice_container)).addView(crewPagerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                getResources().getDisplayMetrics().heightPixels / 3));
                        crewsLoading = false;
                    }, error -> {
                        crewsLoading = false;
                        AppLogger.getInstance().error(error);
                    }));
        }
    }

    /**
     * Removing a view that is not a child changes nothing, so this can run on every poll.
     * crewPagerView keeps its value, so crews are not loaded again.
     */
    private void hideChoice() {
        ViewGroup overlay = findViewById(R.id.select_crew_overlay_container);
        overlay.removeView(auctionView);
        overlay.removeView(editView);
        if (crewPagerView != null) ((ViewGroup) findViewById(R.id.select_crew_choice_container)).removeView(crewPagerView);
    }

    /** The messages, and as unread badge the driver's messages since the chat was last open. */
    private void showChat(List<ChatMessage> messages) {
        StringBuilder text = new StringBuilder();
        for (ChatMessage message : messages) {
            text.append(getString(message.isFromClient() ? R.string.select_crew_chat_client : R.string.select_crew_chat_driver, message.getText())).append('\n');
            // The highest id of the driver's messages in this poll.
            if (!message.isFromClient()) lastDriverMessageId = Math.max(lastDriverMessageId, message.getId());
        }
        chatMessagesView.setText(text.toString().trim());
        // With the chat open, every driver message shown counts as seen.
        if (chatView.getVisibility() == View.VISIBLE) lastSeenMessageId = lastDriverMessageId;
        int unread = 0;
        for (ChatMessage message : messages) {
            // Example: seen id 5 and driver messages 4, 6 and 7 give 2 unread.
            if (!message.isFromClient() && message.getId() > lastSeenMessageId) unread++;
        }
        unreadBadge.setText(String.valueOf(unread));
        unreadBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }

    private void sendChatMessage(String text) {
        // Whitespace-only text is dropped without a request.
        if (TextUtils.isEmpty(text.trim())) return;
        disposables.add(OrderManager.getInstance().sendChatMessageRx(new ChatMessage(text))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sent -> {
                    // Clears the input only after the send succeeds. The fetch that follows
                    // discards its messages; only an error from it is shown.
                    chatInput.setText(null);
                    Order order = OrderManager.getInstance().getCurrentOrder();
                    if (order != null) run(OrderManager.getInstance().fetchChatMessagesRx(order.getId()).ignoreElement(), null);
                }, this::showError));
    }

    private void showMapChat() {
        ViewGroup overlay = findViewById(R.id.select_crew_overlay_container);
        // Added once; reopening reuses the same view.
        if (mapChatView.getParent() == null) overlay.addView(mapChatView);
        mapChatView.setWorkMode(MapChatView.MapWorkMode.CHAT);
        mapChatView.updateView();
        // The map switches to chat mode until onMapClosed redraws the order.
        mapView.setMarkersDisplayingType(MapScreen.CHAT);
    }

    /** Runs the request on the io threads, then the action here; an error is shown. */
    private void run(Completable request, Runnable then) {
        // Shared by the order actions: the request runs on io, then the optional action runs on
        // the main thread; any error is logged and toasted.
        disposables.add(request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    if (then != null) then.run();
                }, this::showError));
    }

    private void showError(Throwable error) {
        AppLogger.getInstance().error(error);
        Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
    }

    // ===== OrderControlView.OrderControlListener =====

    /** Hurrying the order means raising its price: the client's addition, as the edit button changes it. */
    @Override
    public void onAccelerationClick() {
        // Hurrying opens the same price editor as the edit button.
        onEditRequestClick();
    }

    @Override
    public void onOrderCompleted() {
        // FinishOrderActivity starts first, then this screen closes as finished.
        FinishOrderActivity.launchFinishOrder(this);
        close(onFinished);
    }

    @Override
    public void onClientComingClick() {
        // The button is hidden only after the backend accepts.
        run(OrderManager.getInstance().setClientComing(), () -> controlView.hideClientComingButton(true));
    }

    /** The order's driver, through the number the backend connects; with no car yet, the office, whose phone shows the button. */
    @Override
    public void onDriverCallClick() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // While no car has the order, the number in OrderDataCache is opened instead of asking the
        // backend.
        if (order != null && order.isPending()) {
            ContactLauncher.open(this, OrderDataCache.getInstance().getPhoneNumber());
            return;
        }
        // The backend returns the number to dial; the dialer opens with it and the client places
        // the call.
        disposables.add(OrderManager.getInstance().connectClientAndDriver()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(phone -> startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone))), this::showError));
    }

    /** The client's own addition to the order's price, raised or lowered in steps at the bottom. */
    @Override
    public void onEditRequestClick() {
        // Added once, at the bottom of the overlay, full width and as tall as its content.
        if (editView.getParent() == null) ((ViewGroup) findViewById(R.id.select_crew_overlay_container)).addView(editView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));
    }

    /** The changed addition goes to the order (updateOrder): the drivers bid on the new price. */
    private void onTipsChanged(double tips) {
        // A rejected change is toasted with the result's message; a failed request goes to
        // showError.
        disposables.add(OrderManager.getInstance().fetchDraftResultByDistance(tips)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (!result.isSuccess()) Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
                }, this::showError));
    }

    /** No car carries the order any more: nothing of a driver is shown. */
    @Override
    public void onOrderUnassigned() {
        transporterView.setVisibility(View.GONE);
    }

    /** Asks first, telling what cancelling costs now, then for the reason. */
    @Override
    public void onCancelOrderClick() {
        // The penalty decides the question: above 0 it is named with its formatted price, else a
        // plain question is asked. Yes goes on to the reasons. The cancel button is enabled again
        // when the dialog is cancelled or dismissed, including after Yes, or when the penalty
        // request fails.
        disposables.add(OrderManager.getInstance().fetchCancelPenalty()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(penalty -> new AlertDialog.Builder(this)
                        .setMessage(penalty > 0 ? getString(R.string.available_crews_status_cancel_order_penalty_msg,
                                pricing.PriceManager.getInstance().formatPrice(penalty)) : getString(R.string.available_crews_status_cancel_order_dialog_msg))
                        .setPositiveButton(R.string.app_yes, (dialog, which) -> askCancelReason())
                        .setNegativeButton(R.string.app_no, null)
                        .setOnCancelListener(dialog -> controlView.enableCancelButton())
                        .setOnDismissListener(dialog -> controlView.enableCancelButton())
                        .show(), error -> {
                    controlView.enableCancelButton();
                    showError(error);
                }));
    }

    private void askCancelReason() {
        disposables.add(OrderManager.getInstance().fetchCancelReasons()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showCancelReasons, this::showError));
    }

    /**
     * Each reason is an object with a name to show and an id to send; the chosen index maps back
     * into the same array.
     */
    private void showCancelReasons(JsonArray reasons) {
        String[] names = new String[reasons.size()];
        for (int i = 0; i < names.length; i++) names[i] = reasons.get(i).getAsJsonObject().get("name").getAsString();
        new AlertDialog.Builder(this)
                .setTitle(R.string.available_crews_status_cancel_reason_title)
                .setItems(names, (dialog, which) -> run(OrderManager.getInstance().cancelOrderAsync(
                        reasons.get(which).getAsJsonObject().get("id").getAsLong()), () -> close(onCancelled)))
                .show();
    }

    @Override
    public void onTripStarted() {
        hideChoice();
    }

    @Override
    public void onFinishOrderClick() {
        FinishOrderActivity.launchFinishOrder(this);
        close(onFinished);
    }

    @Override
    public void onChatClick() {
        // Toggles the chat. Opening it marks every driver message seen so far as read and hides
        // the badge until the next poll.
        boolean open = chatView.getVisibility() != View.VISIBLE;
        chatView.setVisibility(open ? View.VISIBLE : View.GONE);
        if (open) {
            lastSeenMessageId = lastDriverMessageId;
            unreadBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public void onShareTripClick() {
        // Sharing needs a crew. Missing departure or arrival titles become empty text.
        Order order = OrderManager.getInstance().getCurrentOrder();
        Crew crew = order != null ? order.getCrew() : null;
        if (crew == null) return;
        String text = getString(R.string.share_trip_text, crew.getCarModel(), crew.getCarNumber(),
                order.getDeparture() != null ? order.getDeparture().getTitle() : "", order.getArrivalPoint() != null ? order.getArrivalPoint().getTitle() : "");
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                getString(R.string.share_trip_btn_text)));
    }

    /** While drivers bid for the order the panel's button edits the client's price (the pencil). */
    @Override
    public boolean isRequestInProgress() {
        // True only while the order is an auction and still pending.
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && order.isAuction() && order.isPending();
    }

    // ===== MapChatView.MapChatListener =====

    @Override
    public void onCurrentLocationRequested() {
        // Uses the last known location; without one the map stays where it is.
        android.location.Location location = LocationProvider.getInstance().getLastLocation();
        if (location != null) mapView.moveTo(new GeoPoint2(location.getLatitude(), location.getLongitude()), true);
    }

    /** Sends the point under the pin to the driver. */
    @Override
    public void onFinishRequested() {
        // The pin sits at the map's centre: a 1080 by 1920 map gives the point under 540, 960.
        GeoPoint2 point = mapView.getPointFromScreen(mapView.getWidth() / 2d, mapView.getHeight() / 2d);
        if (point != null) sendChatMessage(getString(R.string.chat_msg_point, point.getLatitude(), point.getLongitude()));
        onMapClosed();
    }

    @Override
    public void onMapClosed() {
        ((ViewGroup) findViewById(R.id.select_crew_overlay_container)).removeView(mapChatView);
        // Resetting the state makes show switch the panel and markers again after chat mode
        // replaced them.
        shownState = null;
        show(OrderManager.getInstance().getCurrentOrder());
    }

    // ===== AuctionDriversView.AuctionDriversListener =====

    @Override
    public void onDriverSelectedAt(int driverId) {
        // Moves the map to the crew whose id matches the chosen driver.
        for (Crew crew : OrderManager.getInstance().getCurrentOrder().getAuctionCrews()) {
            if (crew.getCrewId() == driverId) mapView.moveTo(new GeoPoint2(crew.getLatitude(), crew.getLongitude()), true);
        }
    }

    /** Takes the driver's bid: the driver gets the order. */
    @Override
    public void onDriverClicked(int driverId) {
        // The choice overlays go away only after the backend accepts.
        run(OrderManager.getInstance().acceptAuction(driverId), this::hideChoice);
    }

    /**
     * Only hides it; while the order stays pending, the next poll adds it again.
     */
    @Override
    public void onBlackBackgroundClicked() {
        ((ViewGroup) findViewById(R.id.select_crew_overlay_container)).removeView(auctionView);
    }

    @Override
    public void onDriversUpdating() {
        driversUpdating = true;
    }

    @Override
    public void onDriversUpdated() {
        driversUpdating = false;
    }

    /** The client refused the driver's bid: it is withdrawn at the backend, so no poll brings it back. */
    @Override
    public void onDriverRemoved(int driverId) {
        run(OrderManager.getInstance().cancelAuction(driverId), null);
    }

    // ===== CrewFragment.Listener =====

    @Override
    public void onCrewSelected(Crew crew) {
        // Same as a bid: the overlays go after the backend accepts the crew.
        run(OrderManager.getInstance().selectOrderCrew(crew.getCrewId()), this::hideChoice);
    }

    /** Closes the screen and runs the callback the closing stands for; the other is dropped. */
    private void close(Runnable callback) {
        // The callback was passed in before these are cleared, so it still runs, while the other
        // is dropped for good. A second close finds both cleared and runs nothing.
        onCancelled = null;
        onFinished = null;
        finish();
        if (callback != null) callback.run();
    }

    @Override
    public void onBackPressed() {
        // Back counts as a normal close.
        close(onFinished);
    }

    @Override
    protected void onDestroy() {
        // Disposing both stops the polls and pending requests, so no late result touches this
        // screen's views.
        following.dispose();
        disposables.dispose();
        controlView.removeListener();
        super.onDestroy();
    }
}
