package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import clients.ClientInfoProvider;
import ordering.OrderManager;
import dialogs.AlertDialogs;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;
import ru.zenrenix.taxophone.view.view.order_finish.AwardView;

/** The finish screen's other ways to pay and the driver's tips, from a ride the stand-in finishes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FinishPaymentTest {

    @After
    public void endOrder() {
        AppLauncher.endOrder();
    }

    /**
     * After the cash payment the client tips 100 by a card added from the tips panel; the
     * new card shows in the tips' list, and the stand-in records the tip on the order (unpaid, like
     * any card payment: the panel doesn't show it paid, and the screen offers to try again). The
     * client leaves the tips, and the stars and "Done" rate the ride.
     */
    @Test
    public void theTipByACardAddedOnTheTipsPanelIsRecorded() throws Exception {
        FinishOrderActivity screen = FinishRideTest.finishScreen("+7 900 600-00-01");
        FinishRideTest.pay(screen, "Cash");
        // the screen builds its completion view anew at each step of the payment: the tips link of the last
        android.view.View[] link = new android.view.View[1];
        long[] since = new long[1];
        AppLauncher.waitWhileTimePasses(() -> {
            if (link[0] != screen.findViewById(R.id.finish_order_award_link)) {
                link[0] = screen.findViewById(R.id.finish_order_award_link);
                since[0] = System.currentTimeMillis();
            }
            return link[0] != null && link[0].isShown() && System.currentTimeMillis() - since[0] > 2000;
        });

        ((LinkToOtherOptionView) screen.findViewById(R.id.finish_order_award_link)).getClickable().performClick();
        AwardView award = screen.findViewById(R.id.finish_order_award_view);
        AppLauncher.waitWhileTimePasses(award::isShown);
        ((RadioGroup) award.findViewById(R.id.award_amounts)).getChildAt(1).performClick();   // 100
        award.findViewById(R.id.award_add_card).performClick();
        addCard(screen);
        RadioGroup payments = award.findViewById(R.id.award_payments);
        android.view.View[] card = new android.view.View[1];
        AppLauncher.waitFor(() -> (card[0] = child(payments, "•••• 4444")) != null);
        card[0].performClick();
        screen.findViewById(R.id.finish_order_comment_and_button).findViewById(R.id.footer_button_title).performClick();

        AppLauncher.waitFor(() -> tips(OrderManager.getInstance().fetchOrderStateById(FinishRideTest.orderId).blockingGet()) == 100.0);
        assertEquals(android.view.View.GONE, award.findViewById(R.id.award_complete).getVisibility());

        androidx.fragment.app.Fragment[] retry = new androidx.fragment.app.Fragment[1];
        AppLauncher.waitFor(() -> (retry[0] = screen.getSupportFragmentManager().findFragmentByTag(AlertDialogs.AlertDialogBuilder.defaultStyle())) != null);
        retry[0].requireView().findViewById(R.id.alert_positive_button).performClick();
        ((android.widget.RatingBar) screen.findViewById(R.id.finish_order_rating)).setRating(4f);
        screen.findViewById(R.id.finish_order_comment_and_button).findViewById(R.id.footer_button_title).performClick();
        AppLauncher.waitFor(() -> history.OrdersHistoryManager.getInstance().loadHistory().blockingGet().get(0).getFeedback() != null);
        assertEquals(4, history.OrdersHistoryManager.getInstance().loadHistory().blockingGet().get(0).getFeedback().getRating());
    }

    /**
     * The client taps its account and pays after the ride's state has come in again (it says
     * cash, as the ride was ordered); the stand-in takes the fare from the balance and closes the
     * ride, and the screen says it was paid from the account.
     */
    @Test
    public void theRidePaidFromTheAccountLowersTheBalance() throws Exception {
        FinishOrderActivity screen = FinishRideTest.finishScreen("+7 900 600-00-02");
        FinishRideTest.backend.credit("+7 900 600-00-02", 1000);
        AppLauncher.waitFor(() -> FinishRideTest.row(screen, "Family") != null);
        double fare = OrderManager.getInstance().fetchOrderStateById(FinishRideTest.orderId).blockingGet().getCost();

        FinishRideTest.row(screen, "Family").performClick();
        long tapped = System.currentTimeMillis();
        AppLauncher.waitWhileTimePasses(() -> System.currentTimeMillis() - tapped > 2000);
        screen.findViewById(R.id.finish_order_pay_button).performClick();

        AppLauncher.waitFor(() -> "paid".equals(OrderManager.getInstance().fetchOrderStateById(FinishRideTest.orderId).blockingGet().getPaymentState()));
        assertEquals("cashless", OrderManager.getInstance().fetchOrderStateById(FinishRideTest.orderId).blockingGet().getPaymentMethod());
        ClientInfoProvider.getInstance().loadClientData().blockingGet();
        assertEquals(1000 - fare, ClientInfoProvider.getInstance().getCurrentClient().getBalance(), 0.001);
        String said = screen.getString(R.string.statistics_payment_cashless);
        AppLauncher.waitWhileTimePasses(() -> Screens.texts(screen, R.id.statistics_payment).stream().anyMatch(t -> t.isShown() && said.contentEquals(t.getText())));
    }

    /** A ride ordered to be paid with bonuses: the bonuses pay 100 of the fare, the account the rest. */
    @Test
    public void theBonusesPayPartOfTheRideAndTheAccountTheRest() throws Exception {
        FinishOrderActivity screen = FinishRideTest.finishScreen("+7 900 600-00-06", 100);
        FinishRideTest.backend.credit("+7 900 600-00-06", 1000);
        AppLauncher.waitFor(() -> FinishRideTest.row(screen, "Family") != null);
        double fare = OrderManager.getInstance().fetchOrderStateById(FinishRideTest.orderId).blockingGet().getCost();

        FinishRideTest.pay(screen, "Family");
        ClientInfoProvider.getInstance().loadClientData().blockingGet();
        assertEquals(1000 - (fare - 100), ClientInfoProvider.getInstance().getCurrentClient().getBalance(), 0.001);
        assertEquals(0, ClientInfoProvider.getInstance().getCurrentClient().getBonusBalance(), 0.001);
    }

    /** A mistake the code checks: the account holds less than the fare; the stand-in refuses, the screen says so, the ride stays unpaid. */
    @Test
    public void anAccountShortOfTheFareLeavesTheRideUnpaid() throws Exception {
        FinishOrderActivity screen = FinishRideTest.finishScreen("+7 900 600-00-05");
        AppLauncher.waitFor(() -> FinishRideTest.row(screen, "Family") != null);

        FinishRideTest.row(screen, "Family").performClick();
        screen.findViewById(R.id.finish_order_pay_button).performClick();

        String refused = "Something went wrong";   // what failed: nothing was cancelled
        AppLauncher.waitFor(() -> Screens.texts(screen, com.google.android.material.R.id.snackbar_text).stream().anyMatch(t -> refused.contentEquals(t.getText())));
        assertEquals("calc_completed", OrderManager.getInstance().fetchOrderStateById(FinishRideTest.orderId).blockingGet().getState());
    }

    /**
     * A card added from the finish screen pays the ride at the card gate's stand-in, which
     * leaves it unpaid: the fare is held on the card and the screen says the bank is confirming
     * it. Google Pay isn't offered: it is not ready.
     */
    @Test
    public void theRidePaidByCardIsHeld() throws Exception {
        FinishOrderActivity screen = payByNewCard("+7 900 600-00-03");
        assertNull(FinishRideTest.row(screen, "Google Pay"));

        AppLauncher.waitFor(() -> "hold".equals(OrderManager.getInstance().fetchOrderStateById(FinishRideTest.orderId).blockingGet().getPaymentState()));
        androidx.fragment.app.Fragment[] dialog = new androidx.fragment.app.Fragment[1];
        AppLauncher.waitFor(() -> (dialog[0] = screen.getSupportFragmentManager().findFragmentByTag(AlertDialogs.AlertDialogBuilder.defaultStyle())) != null);
        assertEquals(screen.getString(R.string.finish_order_activity_hold_confirm_wait),
                ((android.widget.TextView) dialog[0].requireView().findViewById(R.id.alert_message)).getText().toString());
    }

    /** The bank asks to confirm the card payment on its page: the app opens it (PaymentAuthActivity). */
    @Test
    public void theBankConfirmsTheCardPaymentOnItsPage() throws Exception {
        FinishOrderActivity screen = payByNewCard("+7 900 600-00-04", "http://127.0.0.1:9/bank");
        Intent[] page = new Intent[1];
        AppLauncher.waitWhileTimePasses(() -> page[0] != null || (page[0] = started(screen, PaymentAuthActivity.class)) != null);
    }

    /** The finish screen of a ride, where a card added from its list is chosen and the pay button pressed. */
    private static FinishOrderActivity payByNewCard(String phone, String... bankPage) throws Exception {
        FinishOrderActivity screen = FinishRideTest.finishScreen(phone);
        for (String page : bankPage) FinishRideTest.backend.confirmPaymentsAt(page);
        AppLauncher.waitFor(() -> FinishRideTest.row(screen, "Add a card") != null);
        FinishRideTest.row(screen, "Add a card").performClick();
        addCard(screen);
        AppLauncher.waitFor(() -> FinishRideTest.row(screen, "•••• 4444") != null);
        FinishRideTest.row(screen, "•••• 4444").performClick();
        screen.findViewById(R.id.finish_order_pay_button).performClick();
        return screen;
    }

    /** The card form the screen opened: a card entered there, and its answer handed back. */
    private static void addCard(Activity screen) throws Exception {
        Intent[] form = new Intent[1];
        AppLauncher.waitWhileTimePasses(() -> form[0] != null || (form[0] = started(screen, AddCardActivity.class)) != null);
        AddCardTest.enterCard(Robolectric.buildActivity(AddCardActivity.class, form[0]).setup().get());
        shadowOf(screen).receiveResult(form[0], Activity.RESULT_OK, new Intent());
    }

    /** The next screen the activity started of the class, passing over others (the news, the sharing offer). */
    private static Intent started(Activity screen, Class<?> of) {
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && of.getName().equals(next.getComponent().getClassName())) return next;
        }
        return null;
    }

    private static android.view.View child(RadioGroup group, String title) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (title.contentEquals(((android.widget.TextView) group.getChildAt(i)).getText())) return group.getChildAt(i);
        }
        return null;
    }

    private static double tips(OrderForStateResponse order) {
        return order.getTips() == null ? 0 : order.getTips().stream().mapToDouble(t -> t.getAmount()).sum();
    }
}
