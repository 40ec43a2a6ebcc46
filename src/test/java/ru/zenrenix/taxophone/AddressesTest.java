package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import addresses.RideStatus;
import ordering.OrderManager;
import ru.zenrenix.taxophone.view.activities.MainActivity;

/** The main screen's addresses: pickup by the pin, destination and stops by typing, entrance, the route list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AddressesTest {
    @After
    public void endOrder() throws Exception {
        AppLauncher.endOrder();
    }

    /** The titles of the route's points, in order. */
    private static List<String> route() {
        List<String> titles = new ArrayList<>();
        for (RideStatus point : OrderManager.getInstance().getActiveOrderInfo().getAddresses()) titles.add(point.getTitle());
        return titles;
    }

    /** A finger at (x, y) of the view, as the screen reports it to the view; then the time passes. */
    private static void touch(View view, int action, float x, float y, long millis) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** A finger drags from (x, y) by (dx, dy) in steps, each after the time given. */
    private static void drag(View view, float x, float y, float dx, float dy, long stepMillis) {
        touch(view, MotionEvent.ACTION_DOWN, x, y, stepMillis);
        for (int i = 1; i <= 10; i++) touch(view, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, stepMillis);
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy, stepMillis);
    }

    private static void openDestinationSearch(Activity screen) throws Exception {
        Screens.tap(screen.findViewById(R.id.menu_arrival_address_view).findViewById(R.id.menu_address_text));
        AppLauncher.waitFor(() -> screen.findViewById(R.id.menu_combo_address_input) != null
                && screen.findViewById(R.id.menu_combo_address_input).isShown());
    }

    /** Opens the route list from the destination search's "Edit addresses". */
    private static RecyclerView openRouteList(Activity screen) throws Exception {
        openDestinationSearch(screen);
        Screens.tap(screen.findViewById(R.id.menu_combo_address_edit_all));
        return routeList(screen);
    }

    /** The route list, once it shows each point of the route. */
    private static RecyclerView routeList(Activity screen) throws Exception {
        AppLauncher.waitWhileTimePasses(() -> screen.findViewById(R.id.menu_track_points) != null && screen.findViewById(R.id.menu_track_points).isShown());
        RecyclerView points = screen.findViewById(R.id.menu_track_points);
        AppLauncher.waitFor(() -> points.getChildCount() == OrderManager.getInstance().getActiveOrderInfo().getAddresses().size());
        MainMenuTest.settle();
        return points;
    }

    /** From Gagarina street, 1 to Karla Marksa avenue, 1, with a stop typed after "Add a stop" in the route list, which shows again. */
    private static RecyclerView withStop(Activity screen) throws Exception {
        MainMenuTest.route(screen, "gagarina 1", "marksa 1");
        openRouteList(screen);
        Screens.tap(screen.findViewById(R.id.menu_track_add_stop));
        Screens.tap(MainMenuTest.search(screen, "lenina 5").getChildAt(0));
        MainMenuTest.settle();
        return routeList(screen);
    }

    /** Pickup: after my-location and an order refused for its missing destination, each drag of the map by a finger makes the point under the pin's tip the pickup, with the stand-in's house nearest it, and the map stays on it (not on the refused order's route). */
    @Test
    @Config(shadows = PlayServicesLocation.class, instrumentedPackages = "com.google.android.gms.location")
    public void draggingTheMapSetsThePickupToTheHouseUnderThePin() throws Exception {
        MainActivity screen = MainMapTest.mainScreen("+7 900 100-00-01", "OSM");
        org.osmdroid.views.MapView map = MainMapTest.osmMap(screen);
        MainMenuTest.settle();
        // Gagarina street, 3 (stubs/backend streets.json): the street runs east from the city's centre
        MainMapTest.locate(screen, 54.9885 - 0.0045 * 2 / 23, 73.3242 + 0.0358 * 2 / 23, "Gagarina street, 3");
        MainMenuTest.leaveCrewSelection(screen);
        OrderOptionsTest.tap(screen, R.id.menu_buttons_order);
        androidx.fragment.app.FragmentManager fragments = screen.getSupportFragmentManager();
        AppLauncher.waitFor(() -> fragments.findFragmentByTag("da245850-ba53-4de4-8df3-54b275bc720c") != null);
        Screens.tap(fragments.findFragmentByTag("da245850-ba53-4de4-8df3-54b275bc720c").requireView().findViewById(R.id.alert_positive_button));
        View layer = screen.findViewById(R.id.main_activity_map_touchable_layer);

        AppLauncher.waitWhileTimePasses(() -> Math.abs(MainMapTest.pinPoint(screen, map).getLongitude() - OrderManager.getInstance().getDepartureAddressValue().getLongitude()) < 1e-4);   // the map shows the pickup
        int house = 3;
        for (int i = 0; i < 2; i++) {
            // about four houses east (0.0358° over 23 houses), whatever zoom the map is at
            double degreesPerPx = (map.getProjection().fromPixels(layer.getWidth(), 0).getLongitude() - map.getProjection().fromPixels(0, 0).getLongitude()) / layer.getWidth();
            drag(layer, layer.getWidth() * 0.8f, layer.getHeight() / 2f, (float) (-0.006 / degreesPerPx), 0, 16);
            org.osmdroid.api.IGeoPoint pin = MainMapTest.pinPoint(screen, map);
            int before = house;
            AppLauncher.waitFor(() -> number(OrderManager.getInstance().getDepartureAddressValue().getTitle()) > before);
            MainMenuTest.settle();

            RideStatus pickup = OrderManager.getInstance().getDepartureAddressValue();
            house = number(pickup.getTitle());
            assertTrue(pickup.getTitle(), pickup.getTitle().startsWith("Gagarina street, ") && house <= 24);
            assertEquals(pin.getLatitude(), pickup.getLatitude(), 1e-5);
            assertEquals(pin.getLongitude(), pickup.getLongitude(), 1e-5);
            // the map stays on it, within a few metres (a jump back to the refused order's pickup is houses away)
            assertEquals(pickup.getLatitude(), MainMapTest.pinPoint(screen, map).getLatitude(), 1e-4);
            assertEquals(pickup.getLongitude(), MainMapTest.pinPoint(screen, map).getLongitude(), 1e-4);
        }
    }

    /** The house number of a title "street, number". */
    private static int number(String title) {
        return Integer.parseInt(title.substring(title.lastIndexOf(' ') + 1));
    }

    /** Destination: the text typed brings the stand-in's houses of the city; the one tapped becomes the destination, the search closes and the map fits the route. The pickup's search, left by back with nothing typed, leads back to the menu. */
    @Test
    public void theSuggestionTappedBecomesTheDestination() throws Exception {
        Activity screen = MainMapTest.mainScreen("+7 900 100-00-02", "OSM");   // the osmdroid map fits itself to the route
        MainMenuTest.leaveCrewSelection(screen);
        View pickupRow = screen.findViewById(R.id.departure_address_view);
        Screens.tap(pickupRow.findViewById(R.id.menu_address_text));
        MainMenuTest.search(screen, "gagarina 1");
        screen.onBackPressed();   // clears the text
        screen.onBackPressed();
        MainMenuTest.settle();
        assertTrue(pickupRow.isShown() && !screen.isFinishing());
        MainMenuTest.pick(screen, R.id.departure_address_view, "gagarina 1");
        openDestinationSearch(screen);

        RecyclerView suggestions = MainMenuTest.search(screen, "marksa 1");
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < suggestions.getChildCount(); i++) {
            shown.add(((TextView) suggestions.getChildAt(i).findViewById(R.id.menu_address_text)).getText().toString());
        }
        assertEquals("Karla Marksa avenue, 1", shown.get(0));
        assertEquals("Karla Marksa avenue, 10", shown.get(1));
        Screens.tap(suggestions.getChildAt(1));
        MainMenuTest.settle();

        RideStatus destination = OrderManager.getInstance().getActiveOrderInfo().getDestination();
        assertEquals("Karla Marksa avenue, 10", destination.getTitle());
        assertEquals(54.9800 - 0.0280 * 9 / 59, destination.getLatitude(), 1e-6);
        assertEquals(2, route().size());
        assertTrue(screen.findViewById(R.id.menu_buttons_order).isShown());   // the search closed
        long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        assertTrue("the map's fit comes to rest", next == 0 || next > SystemClock.uptimeMillis() + 16);
    }

    /** Route drawn, then reset: the destination picked shows its route and its marker on the osmdroid map, above the menu, with Economy kept; "Your price" (an auction class) keeps the pickup only, and the map draws no route to the destination it dropped. */
    @Test
    public void anAuctionClassLeavesNoRouteToTheDroppedDestination() throws Exception {
        MainActivity screen = MainMapTest.mainScreen("+7 900 100-00-08", "OSM");
        org.osmdroid.views.MapView map = MainMapTest.osmMap(screen);
        MainMenuTest.leaveCrewSelection(screen);
        MainMenuTest.route(screen, "gagarina 1", "marksa 1");
        AppLauncher.waitWhileTimePasses(() -> map.getOverlays().stream().anyMatch(overlay -> overlay instanceof Polyline));
        RideStatus destination = OrderManager.getInstance().getActiveOrderInfo().getDestination();
        int[] mapOrigin = new int[2], menu = new int[2];
        map.getLocationOnScreen(mapOrigin);
        screen.findViewById(R.id.departure_address_view).getLocationOnScreen(menu);
        boolean markerAboveTheMenu = false;
        for (Object overlay : map.getOverlays()) {
            if (!(overlay instanceof Marker)) continue;
            org.osmdroid.util.GeoPoint position = ((Marker) overlay).getPosition();
            if (Math.abs(position.getLatitude() - destination.getLatitude()) < 1e-6 && Math.abs(position.getLongitude() - destination.getLongitude()) < 1e-6) {
                android.graphics.Point at = map.getProjection().toPixels(position, null);
                markerAboveTheMenu |= at.x > 0 && at.x < map.getWidth() && at.y > 0 && mapOrigin[1] + at.y < menu[1];
            }
        }
        assertTrue("the destination's marker shows above the menu", markerAboveTheMenu);

        MainMenuTest.tapCarClass(screen, "Your price");
        MainMenuTest.settle();

        assertEquals(List.of("Gagarina street, 1"), route());
        for (Object overlay : map.getOverlays()) assertFalse(overlay instanceof Polyline);
    }

    /** Entrance: the entrance typed after tapping the pickup's "Entrance" goes into the pickup and its row. */
    @Test
    public void theEntranceTypedGoesIntoThePickup() throws Exception {
        Activity screen = MainMenuTest.mainScreen("+7 900 100-00-03");
        MainMenuTest.route(screen, "gagarina 1", "marksa 1");

        View pickupRow = screen.findViewById(R.id.departure_address_view);
        Screens.tap(pickupRow.findViewById(R.id.menu_address_entrance));
        AppLauncher.waitFor(() -> screen.findViewById(R.id.menu_entrance_input) != null && screen.findViewById(R.id.menu_entrance_input).isShown());
        ((TextView) screen.findViewById(R.id.menu_entrance_input)).setText("4");
        OrderOptionsTest.tap(screen, R.id.menu_entrance_done);

        assertTrue(pickupRow.isShown());   // "Done" leads back to the menu's main screen
        assertEquals("4", OrderManager.getInstance().getDepartureAddressValue().getEntrance());
        assertEquals(screen.getString(R.string.menu_address_entrance_value, "4"),
                ((TextView) pickupRow.findViewById(R.id.menu_address_entrance)).getText().toString());
    }

    /** Stops: "Add a stop" in the route list, then a suggestion tapped, puts the stop before the destination; Order below the list places the route with it. */
    @Test
    public void aStopAddedFromTheRouteListGoesBeforeTheDestination() throws Exception {
        Activity screen = MainMenuTest.mainScreen("+7 900 100-00-04");
        withStop(screen);

        assertEquals(List.of("Gagarina street, 1", "Lenina street, 5", "Karla Marksa avenue, 1"), route());
        assertEquals(3, OrderOptionsTest.order(screen).getAsJsonArray("addresses").size());
    }

    /** Destination typed: while typing, the input, the stand-in's ten suggestions, "Edit addresses" and "Done" are in the window; "Done" takes the text typed, which has no place and adds nothing to the fares. */
    @Test
    public void doneTakesTheAddressTyped() throws Exception {
        Activity screen = MainMenuTest.mainScreen("+7 900 100-00-07");
        MainMenuTest.route(screen, "gagarina 1", "marksa 1");
        openDestinationSearch(screen);
        RecyclerView suggestions = MainMenuTest.search(screen, "lenina");
        assertEquals(10, suggestions.getChildCount());
        for (int i = 0; i < suggestions.getChildCount(); i++) Screens.seen(suggestions.getChildAt(i));
        Screens.seen(screen.findViewById(R.id.menu_combo_address_edit_all));

        ((TextView) screen.findViewById(R.id.menu_combo_address_input)).setText("Lenina street, 5a");
        Screens.tap(screen.findViewById(R.id.menu_combo_address_done));
        MainMenuTest.settle();
        assertEquals("Lenina street, 5a", OrderManager.getInstance().getActiveOrderInfo().getDestination().getTitle());
        // the pickup's alone: each class's start price, or its minimum
        AppLauncher.waitWhileTimePasses(() -> MainMenuTest.fares(screen).equals("[~120.00 ₽, ~180.00 ₽, ~350.00 ₽]"));
    }

    /** Route edit: a stop swiped away leaves the route; the departure's button removes nothing; back leads to the menu, whose fares are the route's without the stop. */
    @Test
    public void aSwipedStopLeavesTheRoute() throws Exception {
        Activity screen = MainMenuTest.mainScreen("+7 900 100-00-05");
        RecyclerView points = withStop(screen);

        Screens.tap(points.getChildAt(0).findViewById(R.id.action_button));
        MainMenuTest.settle();
        assertEquals(List.of("Gagarina street, 1", "Lenina street, 5", "Karla Marksa avenue, 1"), route());

        View stop = points.getChildAt(1);
        drag(points, stop.getLeft() + stop.getWidth() / 4f, stop.getTop() + stop.getHeight() / 2f, stop.getWidth() * 0.7f, 0, 16);
        AppLauncher.waitWhileTimePasses(() -> route().size() == 2);
        assertEquals(List.of("Gagarina street, 1", "Karla Marksa avenue, 1"), route());

        screen.onBackPressed();
        // 3.5 km in a straight line: each class's start price and price per km, or its minimum
        AppLauncher.waitWhileTimePasses(() -> MainMenuTest.fares(screen).equals("[~123.00 ₽, ~180.00 ₽, ~350.00 ₽]"));
        assertTrue(screen.findViewById(R.id.departure_address_view).isShown());
    }

    /** Route edit: the destination dragged by its handle above the stop swaps places with it. */
    @Test
    public void aPointDraggedByItsHandleMovesInTheRoute() throws Exception {
        Activity screen = MainMenuTest.mainScreen("+7 900 100-00-06");
        RecyclerView points = withStop(screen);

        View destination = points.getChildAt(2);
        View handle = destination.findViewById(R.id.compound_address_drag);
        int[] list = new int[2], at = new int[2];
        points.getLocationInWindow(list);
        handle.getLocationInWindow(at);
        float x = at[0] - list[0] + handle.getWidth() / 2f, y = at[1] - list[1] + handle.getHeight() / 2f;
        drag(points, x, y, 0, -destination.getHeight() * 1.2f, 0);
        MainMenuTest.settle();

        assertEquals(List.of("Gagarina street, 1", "Karla Marksa avenue, 1", "Lenina street, 5"), route());
    }
}
