package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import promo.PromoCodeProvider;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import session.SessionManager;

/** The client's referral code is shared from the side menu and listed among its codes, and a friend who applies it is counted. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    @After
    public void endOrder() {
        AppLauncher.endOrder();
    }

    @Test
    public void theClientsCodeIsSharedAndCountsTheFriendWhoUsesIt() throws Exception {
        String bob = AppLauncher.signIn("+7 900 000-00-42");
        String ann = SideMenu.signIn("+7 900 000-00-41");
        SharingActivity screen = SideMenu.open(R.id.side_menu_sharing, SharingActivity.class);
        TextView code = screen.findViewById(R.id.sharing_screen_label_code_text);
        AppLauncher.waitFor(() -> code.getText().length() > 0);

        screen.findViewById(R.id.btnShare).performClick();
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(code.getText()));

        SessionManager.getInstance().setSessionId(bob);
        assertEquals("referral", PromoCodeProvider.getInstance().sendCode(code.getText().toString()).getType());
        SessionManager.getInstance().setSessionId(ann);
        SideMenu.screen.pause().resume();
        TextView invited = screen.findViewById(R.id.valueLine3);
        AppLauncher.waitFor(() -> "1".contentEquals(invited.getText()));
        // the client's codes, from getClientPromoCodes: its referral code
        AppLauncher.waitFor(() -> Screens.names(Screens.texts(screen, R.id.promo_code_placeholder)).equals("[" + code.getText() + "]"));
    }

    /**
     * A promo code typed on the main menu is checked at the stand-in as the main screen shows
     * again: an unknown one is refused, says nothing and stays to be sent; a valid one is applied
     * ("The code is applied") and joins the client's codes, which the sharing screen lists valid
     * until the seed's date.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aPromoCodeTypedOnTheMenuIsAppliedAsTheMainScreenShowsAgain() throws Exception {
        assertFalse(applied(OrderOptionsTest.menu("+7 900 000-00-56"), "NOPE"));
        assertEquals("NOPE", PromoCodeProvider.getInstance().getPromoCode());
        PromoCodeProvider.getInstance().clearCodes();   // as the next start of the app has none

        assertTrue(applied(OrderOptionsTest.menu("+7 900 000-00-57"), "WELCOME50"));
        assertTrue(PromoCodeProvider.getInstance().loadBonusesFor(0).blockingGet().stream().anyMatch(held -> "WELCOME50".equals(held.getCode())));
        SharingActivity sharing = SideMenu.tap(R.id.side_menu_sharing, SharingActivity.class);
        AppLauncher.waitFor(() -> Screens.names(Screens.texts(sharing, R.id.promo_until)).contains("Valid until 31.12.2030"));   // the seed's 2030-12-31
    }

    /** Types the code on the menu's promo page, opens the side menu's sharing screen and comes back; whether the main screen then says the code is applied. */
    private static boolean applied(Activity screen, String code) throws Exception {
        OrderOptionsTest.paymentPage(screen);
        OrderOptionsTest.tapPaymentMethod(screen, screen.getString(R.string.link_to_payment_option_promo_title));
        ((TextView) screen.findViewById(R.id.menu_code_input)).setText(code);
        OrderOptionsTest.tap(screen, R.id.menu_code_apply);
        OrderOptionsTest.back(screen);
        SideMenu.main = (MainActivity) screen;
        SideMenu.tap(R.id.side_menu_sharing, SharingActivity.class);
        MainMenuTest.controller.pause().stop();
        SideMenu.screen.pause().stop().destroy();   // back from the sharing screen
        MainMenuTest.controller.restart().resume();
        TextView[] message = new TextView[1];
        AppLauncher.waitFor(() -> PromoCodeProvider.getInstance().hasPendingCode()
                || (message[0] = screen.findViewById(com.google.android.material.R.id.snackbar_text)) != null);
        return message[0] != null && message[0].getText().toString().equals(screen.getString(R.string.code_applied_success_msg));
    }
}
