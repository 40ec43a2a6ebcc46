package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import dialogs.AlertDialogs;
import history.OrdersHistoryManager;
import photos.PhotoSelectionProvider;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ordering.OrderManager;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import stub.backend.BackendServer;

/** The ride the stand-in finishes is paid and rated on the finish screen, which the order screen goes on to. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FinishRideTest {

    @After
    public void endOrder() {
        AppLauncher.endOrder();
    }

    static long orderId;
    static BackendServer backend;

    /** The ride is paid in cash on its finish screen, and the stand-in closes it paid; the rating follows. */
    @Test
    public void theRidePaidInCashIsClosed() throws Exception {
        FinishOrderActivity screen = finishScreen("+7 900 000-00-29");
        pay(screen, "Cash");
        assertEquals("finished", OrderManager.getInstance().fetchOrderStateById(orderId).blockingGet().getState());
        AppLauncher.waitFor(() -> screen.findViewById(R.id.finish_order_rating) != null);
    }

    /**
     * The paid ride is rated with five stars, the driver as favourite and a photo; the
     * share-the-app offer opens the sharing screen.
     */
    @Test
    public void thePaidRideIsRatedAndTheAppOffered() throws Exception {
        FinishOrderActivity screen = finishScreen("+7 900 000-00-31");
        AppLauncher.waitFor(() -> row(screen, "Cash") != null);
        screen.findViewById(R.id.finish_order_pay_button).performClick();
        AppLauncher.waitFor(() -> screen.findViewById(R.id.finish_order_rating) != null);
        Intent[] offer = new Intent[1];
        AppLauncher.waitWhileTimePasses(() -> (offer[0] = shadowOf(screen).peekNextStartedActivity()) != null);
        assertEquals(SharingActivity.class.getName(), offer[0].getComponent().getClassName());

        ((RatingBar) screen.findViewById(R.id.finish_order_rating)).setRating(5f);
        screen.findViewById(R.id.universal_button).performClick();
        Fragment[] confirm = new Fragment[1];
        AppLauncher.waitFor(() -> (confirm[0] = screen.getSupportFragmentManager().findFragmentByTag(AlertDialogs.AlertDialogBuilder.defaultStyle())) != null);
        confirm[0].requireView().findViewById(R.id.alert_positive_button).performClick();
        PhotoSelectionProvider.getInstance().setSelectedImages(Collections.singletonList(PastTripFeedbackTest.photo()));   // as the gallery picks it
        screen.findViewById(R.id.finish_order_comment_and_button).findViewById(R.id.footer_button_title).performClick();

        AppLauncher.waitFor(() -> OrdersHistoryManager.getInstance().loadHistory().blockingGet().get(0).getFeedback() != null
                && OrdersHistoryManager.getInstance().loadHistory().blockingGet().get(0).getFeedback().getPhotos().size() == 1);
        OrdersHistoryItem rated = OrdersHistoryManager.getInstance().loadHistory().blockingGet().get(0);
        assertEquals(5, rated.getFeedback().getRating());
        assertEquals("favourite", rated.getAssignedCrew().getFavoriteKind());
    }

    /**
     * After the rating, the main screen the finish screen opens is in the client's city
     * (the search suggests only its houses), and the next ride's order screen goes on to that
     * ride's own finish screen.
     */
    @Test
    public void theNextRideAfterTheRatingHasTheCityAndItsOwnFinishScreen() throws Exception {
        FinishOrderActivity screen = finishScreen("+7 900 000-00-32");
        pay(screen, "Cash");
        AppLauncher.waitFor(() -> screen.findViewById(R.id.finish_order_rating) != null);
        AppLauncher.waitWhileTimePasses(() -> shadowOf(screen).peekNextStartedActivity() != null);   // the share-the-app offer
        ((RatingBar) screen.findViewById(R.id.finish_order_rating)).setRating(5f);
        screen.findViewById(R.id.finish_order_comment_and_button).findViewById(R.id.footer_button_title).performClick();
        AppLauncher.waitFor(screen::isFinishing);
        Intent next = shadowOf(screen).getNextStartedActivity();
        while (!next.getComponent().getClassName().equals(MainActivity.class.getName())) next = shadowOf(screen).getNextStartedActivity();   // past the offer
        SelectCrewTest.closeScreens();   // the finished order and finish screens end
        Activity main = SelectCrewTest.open(MainActivity.class, next);

        AppLauncher.waitFor(() -> ((ViewGroup) main.findViewById(R.id.crew_types_view_container)).getChildCount() > 0);
        main.findViewById(R.id.departure_address_view).findViewById(R.id.menu_address_text).performClick();
        RecyclerView suggestions = MainMenuTest.search(main, "lenina 4");
        assertEquals(2, suggestions.getAdapter().getItemCount());   // the city's Lenina street 4 and 40, no other city's
        suggestions.getChildAt(0).performClick();
        MainMenuTest.settle();
        MainMenuTest.pick(main, R.id.menu_arrival_address_view, "marksa 1");
        long nextRide = SelectCrewTest.placeOrder(main);
        SelectCrewActivity order = (SelectCrewActivity) SelectCrewTest.OPENED.get(SelectCrewTest.OPENED.size() - 1).get();
        backend.stepOrder(nextRide);
        AppLauncher.waitFor(() -> SelectCrewTest.title(order).startsWith("A car is on its way"));
        for (int step = 0; step < 3; step++) backend.stepOrder(nextRide);
        AppLauncher.waitFor(order::isFinishing);
        FinishOrderActivity finish = SelectCrewTest.open(FinishOrderActivity.class, shadowOf(order).getNextStartedActivity());
        AppLauncher.waitFor(() -> row(finish, "Cash") != null);
        assertEquals(nextRide, OrderManager.getInstance().getOrder().getId());
        assertEquals(null, shadowOf(finish).getNextStartedActivity());
    }

    /**
     * Taps the payment row titled so and the pay button, and again every 3 s until the stand-in has
     * the ride paid: the screen builds its payment rows anew as the payment's state comes in.
     */
    static void pay(Activity screen, String title) throws InterruptedException {
        long[] again = new long[1];
        AppLauncher.waitWhileTimePasses(() -> {
            if (System.currentTimeMillis() > again[0] && row(screen, title) != null) {
                row(screen, title).performClick();
                screen.findViewById(R.id.finish_order_pay_button).performClick();
                again[0] = System.currentTimeMillis() + 3000;
            }
            return "paid".equals(OrderManager.getInstance().fetchOrderStateById(orderId).blockingGet().getPaymentState());
        });
    }

    /** The payment row of the finish screen titled so. */
    static View row(Activity screen, String title) {
        for (android.widget.TextView text : Screens.texts(screen, R.id.payment_card_title)) {
            if (title.contentEquals(text.getText())) {
                View row = text;
                while (!(row instanceof ru.zenrenix.taxophone.view.view.PaymentCardView)) row = (View) row.getParent();
                return row;
            }
        }
        return null;
    }

    /**
     * A ride placed by the main screen's order button on a stand-in of the test's own, whose
     * orders wait to be paid once calculated; the order screen the button goes on to follows it
     * to the end of the ride and then to its finish screen. With bonuses, the client holds them and
     * the ride is ordered to be paid with them (the menu's payment page, its bonus switch).
     */
    static FinishOrderActivity finishScreen(String phone, double... bonuses) throws Exception {
        return finishScreen(phone, main -> { }, bonuses);
    }

    /** As finishScreen, with what the client does on the main screen before the order (its side menu's screens). */
    static FinishOrderActivity finishScreen(String phone, BeforeOrder beforeOrder, double... bonuses) throws Exception {
        System.setProperty("backend.order.stepSeconds", "600");
        System.setProperty("backend.order.paySeconds", "600");
        backend = BackendServer.start(0);
        System.clearProperty("backend.order.stepSeconds");
        System.clearProperty("backend.order.paySeconds");
        AppLauncher.signInInDefaultCityAt(backend, phone);
        Activity main = MainMenuTest.openMainScreen();
        MainMenuTest.route(main, "gagarina 1", "marksa 1");
        for (double bonus : bonuses) {
            backend.creditBonus(phone, bonus);
            OrderOptionsTest.paymentPage(main);
            OrderOptionsTest.tapPaymentMethod(main, main.getString(R.string.select_payment_options_bonus));
            OrderOptionsTest.tap(main, R.id.menu_bonus_use);
            OrderOptionsTest.back(main);
        }
        beforeOrder.on((MainActivity) main);
        orderId = SelectCrewTest.placeOrder(main);
        SelectCrewActivity screen = (SelectCrewActivity) SelectCrewTest.OPENED.get(SelectCrewTest.OPENED.size() - 1).get();
        AppLauncher.waitFor(() -> SelectCrewTest.title(screen).equals("Looking for a car"));
        backend.stepOrder(orderId);
        AppLauncher.waitFor(() -> SelectCrewTest.title(screen).startsWith("A car is on its way"));
        for (int step = 0; step < 3; step++) backend.stepOrder(orderId);   // the car waits, drives, and the fare is calculated
        AppLauncher.waitFor(screen::isFinishing);
        Intent finish = shadowOf(screen).getNextStartedActivity();
        return SelectCrewTest.open(FinishOrderActivity.class, finish);
    }

    interface BeforeOrder {
        void on(MainActivity main) throws Exception;
    }
}
