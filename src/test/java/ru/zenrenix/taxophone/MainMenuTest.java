package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.main_menu.AddressSelectionView;
import crewtypes.CrewTypesProvider;
import session.SessionManager;

/** The main screen's order menu, reached from the launcher after sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainMenuTest {
    @After
    public void endOrder() {
        AppLauncher.endOrder();
    }

    /** The main screen a test started last (mainScreen, the side menu, a restart), closed by closeMainScreen. */
    static org.robolectric.android.controller.ActivityController<? extends Activity> controller;

    /** Closes the main screen the test opened, as its process ends (its crews updates stop with it). */
    static void closeMainScreen() {
        org.robolectric.android.controller.ActivityController<? extends Activity> open = controller;
        controller = null;
        if (open != null) open.pause().stop().destroy();
    }

    /** Starts the screen the intent names as the test's main screen; the one it started before is closed, as the app starts anew. */
    static Activity start(Intent intent) throws Exception {
        closeMainScreen();
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        return controller.get();
    }

    /** Signs the phone in, then starts the app from the launcher and opens the main screen it reaches. */
    static Activity mainScreen(String phone) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        AppLauncher.signInInDefaultCity(phone);
        return openMainScreen();
    }

    /** Starts the signed-in app, in its city and company, from the launcher and opens the main screen it reaches. */
    static Activity openMainScreen() throws Exception {
        SessionManager.getInstance().saveSettings();
        Activity screen = start(AppLauncher.run(1));
        AppLauncher.waitFor(() -> ((ViewGroup) screen.findViewById(R.id.crew_types_view_container)).getChildCount() > 0);
        settle();
        return screen;
    }

    /** "Done" on the crew selection, where free crews about opened it. */
    static void leaveCrewSelection(Activity screen) throws Exception {
        settle();
        View done = screen.findViewById(R.id.menu_controls_apply);
        if (done != null && done.isShown()) OrderOptionsTest.tap(screen, R.id.menu_controls_apply);
    }

    /** The route a user sets: the pickup and the destination (none when null) typed and picked from the stand-in's houses. */
    static void route(Activity screen, String pickup, String destination) throws Exception {
        pick(screen, R.id.departure_address_view, pickup);
        if (destination != null) pick(screen, R.id.menu_arrival_address_view, destination);
    }

    /** Taps the row's address, types the text in the search it opens and taps the first suggestion. */
    static void pick(Activity screen, int row, String text) throws Exception {
        Screens.tap(screen.findViewById(row).findViewById(R.id.menu_address_text));
        Screens.tap(search(screen, text).getChildAt(0));
        settle();
    }

    /** Types the text in the address search, once it shows, and waits for the stand-in's suggestions. */
    static RecyclerView search(Activity screen, String text) throws Exception {
        AppLauncher.waitWhileTimePasses(() -> screen.findViewById(R.id.menu_combo_address_input) != null
                && screen.findViewById(R.id.menu_combo_address_input).isShown());
        ((TextView) screen.findViewById(R.id.menu_combo_address_input)).setText(text);
        RecyclerView suggestions = screen.findViewById(R.id.menu_combo_address_suggestions);
        AppLauncher.waitFor(() -> suggestions.getChildCount() > 0);
        settle();
        return suggestions;
    }

    /** Taps the car class of the name in the menu's list. */
    static void tapCarClass(Activity screen, String name) {
        for (TextView type : Screens.texts(screen, R.id.type_name)) {
            if (type.getText().toString().equals(name)) Screens.tap(((View) type.getParent().getParent()).findViewById(R.id.clickable));
        }
    }

    /** Lets the backend's answers come in and the menu's animations end. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** The main screen's menu as a user sees it: the address rows, the car classes with their fares, the option buttons, Order and the my-location button. */
    static void assertMenuSeen(Activity screen) {
        for (int id : new int[] {R.id.departure_address_view, R.id.menu_arrival_address_view, R.id.menu_buttons_payment, R.id.menu_buttons_comment,
                R.id.menu_buttons_phone, R.id.menu_buttons_pre_order, R.id.menu_buttons_order, R.id.current_location_button_clickable}) {
            Screens.seen(screen.findViewById(id));
        }
        for (TextView fare : Screens.texts(screen, R.id.min_price)) Screens.seen(fare);
    }

    /** After sign-in the menu shows the addresses, the company's car classes with their fares, the option buttons, the order button and the my-location button. */
    @Test
    public void theMenuShowsTheAddressesTheCarClassesAndTheOrderButton() throws Exception {
        Activity screen = mainScreen("+7 900 000-00-51");

        ViewGroup main = screen.findViewById(R.id.main_view_container);
        assertTrue(main.getChildAt(0) instanceof AddressSelectionView);
        assertEquals("[Economy, Comfort, Business, Your price]", Screens.names(Screens.texts(screen, R.id.type_name)));
        assertMenuSeen(screen);
    }

    /** With free cars about (the stand-in's Fast Cab), the menu opens the crew selection; its "Done" leads back to the whole menu, which stays after my-location and a destination picked. */
    @Test
    @Config(shadows = PlayServicesLocation.class, instrumentedPackages = "com.google.android.gms.location")
    public void theCrewSelectionOpenedByFreeCarsIsLeftByDone() throws Exception {
        MainActivity screen = MainMapTest.mainScreen("+7 900 000-00-58", "OSM");
        AppLauncher.waitWhileTimePasses(() -> screen.findViewById(R.id.menu_controls_apply) != null && screen.findViewById(R.id.menu_controls_apply).isShown());
        settle();
        // Done is clicked, not tapped: in the whole suite's order (never alone) this test at times finds Done laid out at the menu's bottom, under
        // Order (middle y 1174), a state of the test run that a user doesn't meet: from the launcher Done lies at y 810-906 and Order at 1152-1248
        screen.findViewById(R.id.menu_controls_apply).performClick();
        AppLauncher.waitWhileTimePasses(() -> screen.findViewById(R.id.menu_arrival_address_view).isShown());   // the menu's way back runs on
        settle();
        assertMenuSeen(screen);

        MainMapTest.locate(screen, 54.98 - 0.028 * 9 / 59, 73.377 + 0.016 * 9 / 59, "Karla Marksa avenue, 10");   // stubs/backend streets.json
        pick(screen, R.id.menu_arrival_address_view, "gagarina 1");
        assertMenuSeen(screen);
    }

    /** Back from another screen (the side menu's sharing screen), the crew selection that free cars open again is left by "Done" for the whole menu, the route still set. */
    @Test
    public void theMenuShowsAgainAfterAnotherScreenAndTheCrewSelection() throws Exception {
        MainActivity screen = MainMapTest.mainScreen("+7 900 000-00-59", "OSM");
        leaveCrewSelection(screen);
        route(screen, "gagarina 1", "marksa 1");
        SideMenu.main = screen;
        SideMenu.tap(R.id.side_menu_sharing, ru.zenrenix.taxophone.ui.sharing.SharingActivity.class);
        controller.pause().stop();
        SideMenu.screen.pause();   // back: the sharing screen ends once the main screen shows again
        controller.restart().resume();
        SideMenu.screen.stop().destroy();

        OrderOptionsTest.tap(screen, R.id.menu_controls_apply);
        assertMenuSeen(screen);
        assertEquals(2, ordering.OrderManager.getInstance().getActiveOrderInfo().getAddresses().size());
    }

    /** The order button runs the checks and the app goes on to the crew screen, which places the route and class at the backend. */
    @Test
    public void theOrderButtonPlacesTheOrder() throws Exception {
        Activity screen = mainScreen("+7 900 000-00-52");
        route(screen, "gagarina 1", "marksa 1");

        JsonObject placed = OrderOptionsTest.order(screen);
        JsonArray addresses = placed.getAsJsonArray("addresses");
        assertEquals(2, addresses.size());
        assertEquals("Gagarina street, 1", addresses.get(0).getAsJsonObject().get("address").getAsString());
        assertEquals("Karla Marksa avenue, 1", addresses.get(1).getAsJsonObject().get("address").getAsString());
        assertEquals((int) CrewTypesProvider.getInstance().getSelectedCrewType().getId(), placed.get("crew_group_id").getAsInt());

        SelectCrewTest.OPENED.get(SelectCrewTest.OPENED.size() - 1).get().onBackPressed();   // back from the order screen: the order button works again
        settle();
        assertMenuSeen(screen);
        shadowOf(screen).clearNextStartedActivities();
        OrderOptionsTest.tap(screen, R.id.menu_buttons_order);
        AppLauncher.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
    }

    /** The destination picked makes the backend recompute each class's fare estimate for the route. */
    @Test
    public void theCarClassesShowTheirFareForTheRoute() throws Exception {
        Activity screen = mainScreen("+7 900 000-00-53");
        route(screen, "mira 50", "marksa 60");

        AppLauncher.waitWhileTimePasses(() -> fares(screen).startsWith("[~"));   // asked 500 ms after the route changed
        // 11.35 km in a straight line: each class's start price and price per km (the auction class last)
        assertEquals("[~264.00 ₽, ~363.00 ₽, ~654.00 ₽]", fares(screen));
    }

    /** The fares the first three car classes show. */
    static String fares(Activity screen) {
        java.util.List<TextView> rows = Screens.texts(screen, R.id.min_price);
        return Screens.names(rows.subList(0, Math.min(3, rows.size())));
    }

    /** Ordering with no address at all (free cars about, Fast Cab) asks for the pickup and the destination and places nothing; after its OK, the next Order asks again. */
    @Test
    public void anOrderWithoutAddressesAsksForThem() throws Exception {
        Activity screen = MainMapTest.mainScreen("+7 900 000-00-54", "OSM");
        leaveCrewSelection(screen);
        shadowOf(screen).clearNextStartedActivities();

        FragmentManager fragments = ((FragmentActivity) screen).getSupportFragmentManager();
        String addressCheck = "da245850-ba53-4de4-8df3-54b275bc720c";   // OrderDialogActivity's tag
        for (int i = 0; i < 2; i++) {
            Screens.tap(screen.findViewById(R.id.menu_buttons_order));
            AppLauncher.waitFor(() -> fragments.findFragmentByTag(addressCheck) != null);

            View dialog = fragments.findFragmentByTag(addressCheck).requireView();
            String text = ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString();
            assertTrue(text, text.contains(screen.getString(R.string.departure_address_lable)) && text.contains(screen.getString(R.string.arrival_address_lable)));
            Screens.tap(dialog.findViewById(R.id.alert_negative_button));   // OK
            settle();
            assertEquals(null, fragments.findFragmentByTag(addressCheck));
        }
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    /** The comment panel, left by back for the menu, then the comment typed in it travels in the order placed after it. */
    @Test
    public void theCommentTravelsInTheOrder() throws Exception {
        Activity screen = mainScreen("+7 900 000-00-55");
        route(screen, "gagarina 1", "marksa 1");
        Screens.tap(screen.findViewById(R.id.menu_buttons_comment));
        settle();
        screen.onBackPressed();   // back leads to the menu
        settle();
        assertFalse(screen.isFinishing());
        assertMenuSeen(screen);
        Screens.tap(screen.findViewById(R.id.menu_buttons_comment));
        settle();
        ((TextView) screen.findViewById(R.id.menu_comment_input)).setText("Second entrance, please");
        Screens.tap(screen.findViewById(R.id.menu_comment_done));
        settle();

        assertEquals("Second entrance, please", OrderOptionsTest.order(screen).get("comment").getAsString());
    }
}
