package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import api.PaymentRepository;
import dialogs.AlertDialogs;
import ordering.OrderManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.view.view.main_menu.OrderPagerView;

/** The order's options on the main screen's menu travel in the order placed after them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderOptionsTest {
    private static final TimeZone DEVICE_ZONE = TimeZone.getDefault();

    @After
    public void endOrder() {
        TimeZone.setDefault(DEVICE_ZONE);
        AppLauncher.endOrder();
        OrderManager.getInstance().setPhoneToDial(null);
    }

    /** The main screen after sign-in, with a route from the city's centre. */
    static Activity menu(String phone) throws Exception {
        Activity screen = MainMenuTest.mainScreen(phone);
        MainMenuTest.route(screen, "gagarina 1", "marksa 1");
        return screen;
    }

    /** As menu, with what the stand-in is given for the client after its sign-in (cards, bonuses) there as the app starts. */
    static Activity menu(String phone, Callable<?> atStandIn) throws Exception {
        AppLauncher.signInInDefaultCity(phone);
        atStandIn.call();
        Activity screen = MainMenuTest.openMainScreen();
        MainMenuTest.route(screen, "gagarina 1", "marksa 1");
        return screen;
    }

    /** Taps the view of the id, once the menu shows it. */
    static void tap(Activity screen, int id) throws Exception {
        AppLauncher.waitWhileTimePasses(() -> screen.findViewById(id) != null && screen.findViewById(id).isShown());
        Screens.tap(screen.findViewById(id));
        MainMenuTest.settle();
    }

    /** The page of the menu's order pages that the index gives, swiped to from the one the payment button opens. */
    private static void page(Activity screen, java.util.function.ToIntFunction<OrderPagerView.OrderPagesAdapter> index) throws Exception {
        tap(screen, R.id.menu_buttons_payment);
        ViewPager pages = (ViewPager) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.main_view_container)).getChildAt(0)).getChildAt(0);
        int wanted = index.applyAsInt((OrderPagerView.OrderPagesAdapter) pages.getAdapter());
        if (pages.getCurrentItem() != wanted) Screens.swipe(pages, wanted > pages.getCurrentItem() ? -0.6f : 0.6f);
        MainMenuTest.settle();
        assertEquals(wanted, pages.getCurrentItem());
    }

    /** The payment page of the menu, swiped to from the page the payment button opens. */
    static void paymentPage(Activity screen) throws Exception {
        page(screen, pages -> pages.paymentPageIndex);
    }

    /** Taps the row of the title in the payment page's list (a way to pay, the bonus or the codes row), once it shows. */
    static void tapPaymentMethod(Activity screen, String title) throws Exception {
        View[] row = new View[1];
        AppLauncher.waitWhileTimePasses(() -> (row[0] = paymentRow(screen, title)) != null);
        Screens.tap(row[0]);
        MainMenuTest.settle();
    }

    /** The row of the title in the payment page's list, the view its tap goes to; null while none shows. */
    private static View paymentRow(Activity screen, String title) {
        for (int id : new int[] {R.id.payment_card_title, R.id.link_title}) {
            for (TextView text : Screens.texts(screen, id)) {
                if (text.isShown() && title.contentEquals(text.getText())) {
                    View row = text;
                    while (!row.hasOnClickListeners()) row = (View) row.getParent();
                    return row;
                }
            }
        }
        return null;
    }

    /** The order button places the order through the crew screen; the stand-in's copy of what the app sent. */
    static JsonObject order(Activity screen) throws Exception {
        return AppLauncher.pointAtBackend().placedOrder(SelectCrewTest.placeOrder(screen));
    }

    /** Back from the option's panel to the menu's order button. */
    static void back(Activity screen) throws Exception {
        for (int i = 0; i < 4 && (screen.findViewById(R.id.menu_buttons_order) == null || !screen.findViewById(R.id.menu_buttons_order).isShown()); i++) {
                screen.onBackPressed();
            MainMenuTest.settle();
        }
    }

    /** The message of the alert the order button shows. */
    private static String alert(Activity screen) throws Exception {
        AppLauncher.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_message)).getText().toString();
    }

    @Test
    public void thePaymentMethodPickedTravelsInTheOrder() throws Exception {
        Activity screen = menu("+7 900 200-00-01");
        paymentPage(screen);
        tapPaymentMethod(screen, "Family");   // the client's own account

        assertEquals("cashless", order(screen).get("payment_method").getAsString());
    }

    /**
     * Of the cards the client holds, the one picked and then removed on the payment page is
     * gone at the stand-in, from the page (which says so and lists the other above "Add a card")
     * and from the next order.
     */
    @Test
    public void aCardRemovedOnThePaymentPageLeavesThePageAndTheOrder() throws Exception {
        Activity screen = menu("+7 900 200-00-12", () -> {
            PaymentRepository.addCard(new CardForGate("4111111111111111", "12/30", "123", "ANN"), "+79002000012");
            return PaymentRepository.addCard(new CardForGate("5555555555554444", "12/30", "123", "ANN"), "+79002000012");
        });
        paymentPage(screen);
        tapPaymentMethod(screen, "•••• 4444");
        Screens.tap(paymentRow(screen, "•••• 4444").findViewById(R.id.payment_card_remove));
        Fragment[] confirm = new Fragment[1];
        AppLauncher.waitFor(() -> (confirm[0] = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag(AlertDialogs.AlertDialogBuilder.defaultStyle())) != null);
        Screens.tap(confirm[0].requireView().findViewById(R.id.alert_positive_button));
        AppLauncher.waitFor(() -> screen.getString(R.string.activity_delete_card_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[Company account, Family, Cash, •••• 1111, Add a card]", Screens.names(Screens.texts(screen, R.id.payment_card_title)));
        assertEquals("[•••• 1111]", PaymentRepository.loadCards(false, true).stream().map(PaymentCard::getMask).collect(Collectors.toList()).toString());

        assertFalse(order(screen).has("card_id"));
    }

    /** The requirements page's rows: a checkbox switched on, a number stepped up, a text typed. */
    @Test
    public void theRequirementsSetTravelInTheOrder() throws Exception {
        Activity screen = menu("+7 900 200-00-09");
        RecyclerView list = requirementsPage(screen);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);  // a swipe up the list
            MainMenuTest.settle();
            View row = list.getLayoutManager().findViewByPosition(i);
            TextView nameView = row.findViewById(R.id.attr_name);
            String name = nameView != null ? nameView.getText().toString() : "";  // the links have none
            if (name.equals("Child seat")) Screens.tap(row.findViewById(R.id.image_view));
            if (name.equals("Luggage")) {
                Screens.tap(row.findViewById(R.id.value_plus));
                Screens.tap(row.findViewById(R.id.value_plus));
            }
            if (name.equals("Name sign")) ((TextView) row.findViewById(R.id.attr_text)).setText("Ann");
        }
        MainMenuTest.settle();

        JsonObject sent = new JsonObject();
        for (JsonElement picked : order(screen).getAsJsonArray("order_params")) {
            sent.add(picked.getAsJsonObject().get("id").getAsString(), picked.getAsJsonObject().get("value"));
        }
        assertEquals("[1, 5, 6]", sent.keySet().toString());
        assertTrue(sent.getAsJsonObject("1").get("bool_value").getAsBoolean());
        assertEquals(2, sent.getAsJsonObject("5").get("num_value").getAsInt());
        assertEquals("Ann", sent.getAsJsonObject("6").get("str_value").getAsString());
    }

    /** The requirements page's two links read as what they open: the panel of an order for another person, and the comment panel, whose comment travels in the order. */
    @Test
    public void theLinksOfTheRequirementsPageOpenTheirPanels() throws Exception {
        Activity screen = menu("+7 900 200-00-11");
        Screens.tap(link(requirementsPage(screen), 1, R.string.menu_select_other_phone_desc));
        MainMenuTest.settle();
        Screens.seen(screen.findViewById(R.id.menu_phone_input));
        back(screen);
        Screens.tap(link(requirementsPage(screen), 0, R.string.finish_order_comment_hint));
        MainMenuTest.settle();
        ((TextView) screen.findViewById(R.id.menu_comment_input)).setText("Blue gate");
        tap(screen, R.id.menu_comment_done);

        assertEquals("Blue gate", order(screen).get("comment").getAsString());
    }

    /** The row of the link at the position, which shows the text (its name is empty), the view a tap on it goes to. */
    private static View link(RecyclerView list, int position, int text) {
        View row = list.getLayoutManager().findViewByPosition(position);
        TextView name = row.findViewById(R.id.link_view);
        assertEquals("", name.getText().toString());
        assertEquals(list.getContext().getString(text), name.getHint().toString());
        return row.findViewById(R.id.clickable);
    }

    /** The requirements page of the menu, which the payment button opens while nothing is chosen, once it lists the company's requirements. */
    private static RecyclerView requirementsPage(Activity screen) throws Exception {
        page(screen, pages -> pages.requirementsPageIndex);
        RecyclerView list = screen.findViewById(R.id.menu_requirements_list);
        AppLauncher.waitWhileTimePasses(() -> list.getAdapter().getItemCount() > 2);
        return list;
    }

    /** The payment page's bonus row shows with the page for a client who got bonuses while the main screen showed. */
    @Test
    public void theBonusesTravelInTheOrder() throws Exception {
        Activity screen = menu("+7 900 200-00-02");
        AppLauncher.pointAtBackend().creditBonus("+7 900 200-00-02", 100);
        paymentPage(screen);
        assertTrue(paymentRow(screen, screen.getString(R.string.select_payment_options_bonus)) != null);
        tapPaymentMethod(screen, screen.getString(R.string.select_payment_options_bonus));
        tap(screen, R.id.menu_bonus_use);

        assertTrue(order(screen).get("use_bonus").getAsBoolean());
    }

    @Test
    public void thePromoCodeTravelsInTheOrder() throws Exception {
        Activity screen = menu("+7 900 200-00-03");
        paymentPage(screen);
        tapPaymentMethod(screen, screen.getString(R.string.link_to_payment_option_promo_title));
        ((TextView) screen.findViewById(R.id.menu_code_input)).setText("SPRING10");
        tap(screen, R.id.menu_code_apply);

        assertEquals("SPRING10", order(screen).get("promo_code").getAsString());
    }

    /** The invoice asked from the payment page is made for the client's e-mail. */
    @Test
    public void theInvoiceIsMadeForTheClientsEmail() throws Exception {
        AppLauncher.pointAtBackend();  // the client signed up with an e-mail
        ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi.service().fastAuth(ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi.url("fastAuth"),
                "ru.zenrenix.taxophone", "Ann", "+7 900 200-00-10", "Y", "ann@localhost", null, false).execute();
        Activity screen = menu("+7 900 200-00-10");
        paymentPage(screen);
        tap(screen, R.id.menu_options_invoice);
        ((TextView) screen.findViewById(R.id.menu_invoice_amount)).setText("1500");
        tap(screen, R.id.menu_invoice_request);

        AppLauncher.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(screen.getString(R.string.invoice_result_success_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** The device can dial numbers (a phone's dialer is there). */
    private static void dialer(Activity screen) {
        android.content.pm.ResolveInfo dialer = new android.content.pm.ResolveInfo();
        dialer.activityInfo = new android.content.pm.ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+79002000099")), dialer);
    }

    @Test
    public void theOtherPersonsPhoneTravelsInTheOrder() throws Exception {
        Activity screen = menu("+7 900 200-00-04");
        dialer(screen);
        tap(screen, R.id.menu_buttons_phone);
        ((TextView) screen.findViewById(R.id.menu_phone_input)).setText("+79002000099");
        tap(screen, R.id.menu_phone_done);

        assertEquals("+79002000099", order(screen).get("passenger_phone").getAsString());
    }

    /** The phone typed can't be dialled on this device: the menu says so and keeps no number. */
    @Test
    public void aPhoneTheDeviceCantDialIsRefused() throws Exception {
        Activity screen = menu("+7 900 200-00-05");
        tap(screen, R.id.menu_buttons_phone);
        ((TextView) screen.findViewById(R.id.menu_phone_input)).setText("+79002000098");
        tap(screen, R.id.menu_phone_done);

        assertEquals(screen.getString(R.string.phone_to_dial_dialog_error), alert(screen));
        assertEquals(null, OrderManager.getInstance().getPhoneToDial());
    }

    /** Picks the time on the pre-order page's picker, hours from now (negative: earlier). */
    private static Calendar pickPreOrderTime(Activity screen, int hours) throws Exception {
        // The picker takes a time of one day: the device's clock is put about noon so that a few hours either way stay on it.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))));
        tap(screen, R.id.menu_buttons_pre_order);
        tap(screen, R.id.menu_pre_order_time);
        Calendar time = Calendar.getInstance();
        time.add(Calendar.HOUR_OF_DAY, hours);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        Screens.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        MainMenuTest.settle();
        return time;
    }

    @Test
    public void thePreOrderTimeTravelsInTheOrder() throws Exception {
        Activity screen = menu("+7 900 200-00-06");
        Calendar time = pickPreOrderTime(screen, 2);

        JsonObject placed = order(screen);
        assertEquals(false, placed.get("source_time_is_now").getAsBoolean());
        assertEquals(String.format("%02d%02d00", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)), placed.get("source_time").getAsString().substring(8));
    }

    /** A pre-order time that has passed stops the order button with the code's warning. */
    @Test
    public void aPreOrderTimeInThePastIsRefused() throws Exception {
        Activity screen = menu("+7 900 200-00-07");
        pickPreOrderTime(screen, -1);
        back(screen);
        shadowOf(screen).clearNextStartedActivities();
        tap(screen, R.id.menu_buttons_order);

        assertEquals(screen.getString(R.string.activity_main_order_in_past_warning), alert(screen));
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }
}
