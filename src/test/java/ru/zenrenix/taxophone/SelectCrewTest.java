package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import crewtypes.CrewTypesProvider;
import ordering.OrderManager;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import stub.backend.BackendServer;

/**
 * The order screen, opened from the current orders screen for an order placed at
 * the backend stand-in, against the stand-in's crews, chat and states.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectCrewTest {
    private static final int AUCTION_CLASS = 4;

    /** Signs the phone in and orders the car class by taps on the main screen, from Gagarina street to Karla Marksa avenue; the order's id. */
    static long placeOrder(String phone, int crewGroupId) throws Exception {
        Activity main = MainMenuTest.mainScreen(phone);
        MainMenuTest.route(main, "gagarina 1", "marksa 1");
        String name = CrewTypesProvider.getInstance().getCrewType(crewGroupId).getName();
        if (!name.equals(CrewTypesProvider.getInstance().getSelectedCrewType().getName())) {
            MainMenuTest.tapCarClass(main, name);
            MainMenuTest.settle();
        }
        if (!Screens.names(Screens.texts(main, R.id.menu_address_text)).contains("Karla Marksa avenue, 1")) {
            MainMenuTest.pick(main, R.id.menu_arrival_address_view, "marksa 1");   // the class took the destination away (an auction's does)
        }
        return placeOrder(main);
    }

    /** Back on the main screen placeOrder left, the next order (while the first is active), from Lenina street to Mira avenue; its id. */
    static long placeNextOrder() throws Exception {
        OPENED.get(OPENED.size() - 1).get().onBackPressed();   // the order screen left by back
        closeScreens();
        MainMenuTest.settle();   // the menu resets a second after the order (MainActivity.resetMenuDelayed)
        MainMenuTest.route(MainMenuTest.controller.get(), "lenina 5", "mira 10");
        return placeOrder(MainMenuTest.controller.get());
    }

    /** Taps the main screen's order button; the id of the order that the order screen it opens places (the screen is the last opened). */
    static long placeOrder(Activity main) throws Exception {
        OrderOptionsTest.back(main);
        ordermodels.Order before = OrderManager.getInstance().getOrder();
        long beforeId = before == null ? 0 : before.getId();
        shadowOf(main).clearNextStartedActivities();
        OrderOptionsTest.tap(main, R.id.menu_buttons_order);
        AppLauncher.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        open(shadowOf(main).getNextStartedActivity());
        long[] placed = new long[1];
        AppLauncher.waitFor(() -> {
            ordermodels.Order order = OrderManager.getInstance().getOrder();
            return order != null && (placed[0] = order.getId()) > 0 && placed[0] != beforeId;
        });
        return placed[0];
    }

    /** Starts the app from the launcher to the main screen, taps its orders button and then the order in the row of the current orders. */
    static SelectCrewActivity openFromCurrentOrders(int row) throws Exception {
        CurrentOrdersActivity orders = currentOrders();
        RecyclerView list = orders.findViewById(R.id.current_orders_list);
        AppLauncher.waitFor(() -> list.getChildCount() > row);
        list.getChildAt(row).performClick();
        return open(shadowOf(orders).getNextStartedActivity());
    }

    /** Builds the order screen the intent starts, to be closed after the test. */
    static SelectCrewActivity open(Intent next) {
        return open(SelectCrewActivity.class, next);
    }

    /** Builds the screen of the class that the intent starts, to be closed after the test. */
    static <T extends Activity> T open(Class<T> screenClass, Intent next) {
        assertEquals(screenClass.getName(), next.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<T> screen = Robolectric.buildActivity(screenClass, next).setup();
        OPENED.add(screen);
        return screen.get();
    }

    /** The current orders screen, opened by the orders button of the main screen the signed-in app starts on. */
    static CurrentOrdersActivity currentOrders() throws Exception {
        session.SessionManager.getInstance().saveSettings();
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, AppLauncher.run(1)).setup();
        OPENED.add(main);
        AppLauncher.waitWhileTimePasses(() -> main.get().findViewById(R.id.orders_button).isShown());
        shadowOf(main.get()).clearNextStartedActivities();   // the screens the main screen started by itself
        Screens.tap(main.get().findViewById(R.id.orders_clickable));
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CurrentOrdersActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CurrentOrdersActivity.class, next).setup().get();
    }

    /** The order screens a test opened: closed after it, so that none of them follows its order on. */
    static final java.util.List<org.robolectric.android.controller.ActivityController<?>> OPENED = new java.util.ArrayList<>();

    static void closeScreens() {
        for (org.robolectric.android.controller.ActivityController<?> screen : OPENED) screen.pause().stop().destroy();
        OPENED.clear();
    }

    /** The stand-in gives the order a car (its time runs on a step); then its screen is opened there. */
    static SelectCrewActivity openWithCar(long orderId) throws Exception {
        AppLauncher.pointAtBackend().stepOrder(orderId);
        SelectCrewActivity screen = openFromCurrentOrders(0);
        AppLauncher.waitFor(() -> title(screen).startsWith("A car is on its way"));
        return screen;
    }

    static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.select_crew_status_title)).getText().toString();
    }

    /** Taps the order panel's button (its round back). */
    static void tap(Activity screen, int button) {
        Screens.tap(screen.findViewById(button).findViewById(button == R.id.btn_chat ? R.id.chat_button_clickable : R.id.order_button_clickable_back));
    }

    static JsonObject backendState(long orderId) throws Exception {
        return TaxophoneApi.execute(TaxophoneApi.service().getOrderState(TaxophoneApi.url("getOrderState"),
                session.SessionManager.getInstance().getSessionId(), String.valueOf(orderId), false, false, false, null, false, false, null, null));
    }

    static AlertDialog latestDialog() throws Exception {
        AppLauncher.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The test's order ends, so that its crew is free for the next one, and the draft (its addresses
     * too, which a later main screen would take as its departure) is a new one, with no order key.
     */
    @After
    public void cancelTheOrder() {
        OrderManager.getInstance().cancelOrderAsync().onErrorComplete().blockingAwait();
        closeScreens();
        MainMenuTest.closeMainScreen();
        OrderManager.getInstance().resetOrder();
        OrderManager.getInstance().clearOrderUuid();
    }

    @Test
    public void biddingDriversAreListedAndTheOneTakenGetsTheOrder() throws Exception {
        long orderId = placeOrder("+7 900 000-00-23", AUCTION_CLASS);
        SelectCrewActivity screen = openFromCurrentOrders(0);
        RecyclerView drivers = biddingDrivers(screen);

        View nearest = drivers.getChildAt(0);
        assertTrue(((TextView) nearest.findViewById(R.id.driver_item_title)).getText().toString().contains("Timur"));
        nearest.findViewById(R.id.driver_item_accept).performClick();

        AppLauncher.waitFor(() -> title(screen).startsWith("A car is on its way"));
        JsonObject order = backendState(orderId);
        assertEquals("car_assigned", order.get("state").getAsString());
        assertEquals(41, order.getAsJsonObject("crew").get("crew_id").getAsInt());
    }

    /** The list of the drivers bidding, once both of the class have made their bid. */
    private static RecyclerView biddingDrivers(Activity screen) throws InterruptedException {
        AppLauncher.waitFor(() -> {
            RecyclerView list = screen.findViewById(R.id.auction_drivers_recycler);
            return list != null && list.getChildCount() == 2;
        });
        return screen.findViewById(R.id.auction_drivers_recycler);
    }

    /** A refused bid is withdrawn at the backend: the polls after it bring only the other driver's. */
    @Test
    public void aRefusedDriverBidsNoMore() throws Exception {
        long orderId = placeOrder("+7 900 500-00-01", AUCTION_CLASS);
        SelectCrewActivity screen = openFromCurrentOrders(0);
        RecyclerView drivers = biddingDrivers(screen);
        drivers.getChildAt(0).findViewById(R.id.driver_item_remove).performClick();

        AppLauncher.waitFor(() -> OrderManager.getInstance().getCurrentOrder().getAuctionCrews().size() == 1 && drivers.getChildCount() == 1);
        assertTrue(((TextView) drivers.getChildAt(0).findViewById(R.id.driver_item_title)).getText().toString().contains("Sergey"));
        assertEquals(1, backendState(orderId).getAsJsonArray("auction_crews").size());
    }

    /** Editing the order while drivers bid: the pencil below their sheet, once closed, raises the client's price at the backend, and the bids with it. */
    @Test
    public void theClientRaisesItsPriceWhileDriversBid() throws Exception {
        long orderId = placeOrder("+7 900 500-00-02", AUCTION_CLASS);
        SelectCrewActivity screen = openFromCurrentOrders(0);
        RecyclerView drivers = biddingDrivers(screen);
        String before = firstPrice(drivers);

        Screens.tap(screen.findViewById(R.id.auction_drivers_black_background));   // the drivers' dimmed sheet closes
        tap(screen, R.id.btn_acceleration);
        screen.findViewById(R.id.menu_edit_plus).performClick();
        AppLauncher.waitFor(() -> OrderManager.getInstance().getCurrentOrder().getTipsList() != null);
        JsonObject order = backendState(orderId);
        assertEquals(10, order.getAsJsonArray("tips").get(0).getAsJsonObject().get("amount").getAsInt());
        String raised = pricing.PriceManager.getInstance().formatPrice(order.getAsJsonArray("auction_crews").get(0).getAsJsonObject().get("driver_cost").getAsDouble());
        AppLauncher.waitFor(() -> raised.equals(firstPrice(drivers)));
        assertNotEquals(before, raised);
    }

    private static String firstPrice(RecyclerView drivers) {
        return ((TextView) drivers.getChildAt(0).findViewById(R.id.driver_item_cost)).getText().toString();
    }

    @Test
    public void aCrewChosenFromTheListTakesTheOrder() throws Exception {
        long orderId = placeOrder("+7 900 000-01-23", 1);
        SelectCrewActivity screen = openFromCurrentOrders(0);
        AppLauncher.waitFor(() -> {
            RecyclerView list = findCrewList(screen.findViewById(R.id.select_crew_choice_container));
            return list != null && list.getChildCount() == 2;
        });
        RecyclerView list = findCrewList(screen.findViewById(R.id.select_crew_choice_container));
        View second = list.getChildAt(1);
        assertTrue(((TextView) second.findViewById(R.id.driver_item_title)).getText().toString().contains("Oleg"));
        assertEquals(pricing.PriceManager.getInstance().formatPrice(backendState(orderId).get("cost").getAsDouble()),
                ((TextView) second.findViewById(R.id.driver_item_cost)).getText().toString());   // the order's fare
        Screens.tap(second.findViewById(R.id.driver_item_accept));

        AppLauncher.waitFor(() -> title(screen).equals("A car is on its way: Kia B456CE"));
        assertEquals(12, backendState(orderId).getAsJsonObject("crew").get("crew_id").getAsInt());
    }

    /** The crew list on the shown page of the crew pager. */
    private static RecyclerView findCrewList(View view) {
        if (view instanceof RecyclerView && view.isShown() && view.getParent() instanceof androidx.viewpager.widget.ViewPager) return (RecyclerView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findCrewList(group.getChildAt(i));
                if (found != null && found.getChildCount() > 0) return found;
            }
        }
        return null;
    }

    @Test
    public void theCarComesAndTheStatesFollowTheBackendToTheFinish() throws Exception {
        BackendServer backend = AppLauncher.pointAtBackend();
        long orderId = placeOrder("+7 900 000-02-24", 1);
        SelectCrewActivity screen = openFromCurrentOrders(0);
        AppLauncher.waitFor(() -> title(screen).equals("Looking for a car") && findCrewList(screen.findViewById(R.id.select_crew_choice_container)) != null);

        backend.stepOrder(orderId);
        AppLauncher.waitFor(() -> title(screen).startsWith("A car is on its way"));
        assertNull(findCrewList(screen.findViewById(R.id.select_crew_choice_container)));   // the crews to choose from go with the car
        double before = OrderManager.getInstance().getCurrentOrder().getCrew().getLatitude();
        AppLauncher.waitFor(() -> OrderManager.getInstance().getCurrentOrder().getCrew().getLatitude() != before);
        assertEquals(map_models.MapScreen.ORDERED_CREW_AND_DEPARTURE_ADDRESS,
                ((ru.zenrenix.taxophone.view.view.map.maps.MapViewBase) ((android.view.ViewGroup) screen.findViewById(R.id.select_crew_map_container)).getChildAt(0)).getMarkersDisplayingType());

        backend.stepOrder(orderId);
        AppLauncher.waitFor(() -> title(screen).equals("The car is waiting"));
        tap(screen, R.id.btn_client_coming);
        AppLauncher.waitFor(() -> screen.findViewById(R.id.btn_client_coming).getVisibility() == View.GONE);
        assertTrue(backendState(orderId).get("client_is_coming").getAsBoolean());

        backend.stepOrder(orderId);
        AppLauncher.waitFor(() -> title(screen).equals("On the way"));
        backend.stepOrder(orderId);
        AppLauncher.waitFor(screen::isFinishing);
        assertEquals(FinishOrderActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDriverIsCalledOnTheNumberTheBackendConnects() throws Exception {
        long orderId = placeOrder("+7 900 000-03-24", 1);
        SelectCrewActivity screen = openWithCar(orderId);

        tap(screen, R.id.btn_driver_call);
        AppLauncher.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + backendState(orderId).getAsJsonObject("crew").get("driver_phone").getAsString(), dial.getDataString());
    }

    /** With no car yet, beside the crews offered, Call dials the company's office. */
    @Test
    public void theOfficeIsCalledWhileCrewsAreOffered() throws Exception {
        placeOrder("+7 900 000-08-24", 1);
        SelectCrewActivity screen = openFromCurrentOrders(0);
        AppLauncher.waitFor(() -> findCrewList(screen.findViewById(R.id.select_crew_choice_container)) != null);
        Screens.seen(findCrewList(screen.findViewById(R.id.select_crew_choice_container)).getChildAt(1).findViewById(R.id.driver_item_accept));

        tap(screen, R.id.btn_driver_call);
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+73812000001", dial.getDataString());   // City Taxi's
    }

    @Test
    public void theClientWritesAndTheDriversReplyShowsWithTheUnreadBadge() throws Exception {
        BackendServer backend = AppLauncher.pointAtBackend();
        long orderId = placeOrder("+7 900 000-04-24", 1);
        SelectCrewActivity screen = openWithCar(orderId);

        tap(screen, R.id.btn_chat);
        ((TextView) screen.findViewById(R.id.select_crew_chat_input)).setText("I'm by the gate");
        screen.findViewById(R.id.select_crew_chat_send).performClick();
        AppLauncher.waitFor(() -> ((TextView) screen.findViewById(R.id.select_crew_chat_input)).getText().length() == 0);
        assertEquals("I'm by the gate", OrderManager.getInstance().fetchChatMessagesRx(orderId).blockingGet().get(0).getText());
        tap(screen, R.id.btn_chat);

        backend.driverSays(orderId, "Coming in two minutes");
        TextView badge = screen.findViewById(R.id.order_button_msg_cnt);
        AppLauncher.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.select_crew_chat_messages)).getText().toString().endsWith("Driver: Coming in two minutes"));
        tap(screen, R.id.btn_chat);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void theTripIsSharedWhileTheClientRides() throws Exception {
        BackendServer backend = AppLauncher.pointAtBackend();
        long orderId = placeOrder("+7 900 000-05-24", 1);
        SelectCrewActivity screen = openWithCar(orderId);
        backend.stepOrder(orderId);
        backend.stepOrder(orderId);
        AppLauncher.waitFor(() -> title(screen).equals("On the way"));
        JsonObject crew = backendState(orderId).getAsJsonObject("crew");

        tap(screen, R.id.btn_share_trip);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("My taxi: " + crew.get("car_model").getAsString() + " " + crew.get("car_number").getAsString() + ", Gagarina street, 1 → Karla Marksa avenue, 1",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Opens the screen of the order still looking for a car, and taps cancel below the crews it offers. */
    static SelectCrewActivity openAndTapCancel() throws Exception {
        SelectCrewActivity screen = openFromCurrentOrders(0);
        AppLauncher.waitFor(() -> title(screen).equals("Looking for a car") && findCrewList(screen.findViewById(R.id.select_crew_choice_container)) != null);
        tap(screen, R.id.btn_cancel_order);
        return screen;
    }

    /** Confirms the cancel tapped on the order's screen and gives the stand-in's reason at the position; the screen closes. */
    static void confirmCancelFor(SelectCrewActivity screen, int reason) throws Exception {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount() == 3);
        AlertDialog reasons = latestDialog();
        reasons.getListView().performItemClick(reasons.getListView().getChildAt(reason), reason, reason);
        AppLauncher.waitFor(screen::isFinishing);
    }

    @Test
    public void aConfirmedCancelWithItsReasonEndsTheOrder() throws Exception {
        long orderId = placeOrder("+7 900 000-06-24", 1);
        SelectCrewActivity screen = openAndTapCancel();
        confirmCancelFor(screen, 1);   // "The car takes too long"
        JsonObject order = backendState(orderId);
        assertEquals("aborted", order.get("state").getAsString());
        assertEquals(2, AppLauncher.pointAtBackend().placedOrder(orderId).get("reason_id").getAsInt());
    }

    /** The harmless mistake: a cancel tapped and then declined leaves the order, and the button works again. */
    @Test
    public void aDeclinedCancelKeepsTheOrderAndTheButton() throws Exception {
        long orderId = placeOrder("+7 900 000-07-24", 1);
        SelectCrewActivity screen = openAndTapCancel();
        View cancel = screen.findViewById(R.id.btn_cancel_order).findViewById(R.id.order_button_clickable_back);
        assertTrue(!cancel.isEnabled());
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        assertTrue(cancel.isEnabled());
        assertEquals("new", backendState(orderId).get("state").getAsString());
        assertTrue(!screen.isFinishing());
    }
}
