package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.PaymentRepository;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;

/** The side menu's balance shows the client's account with the balance the stand-in holds, and a top-up with a saved card goes to the stand-in's card gate, and its answer (unpaid) shows. */
@RunWith(RobolectricTestRunner.class)
public class FundsFillingTest {
    @After
    public void closeTheMainScreen() {
        MainMenuTest.closeMainScreen();
    }

    @Test
    public void aTopUpReachesTheGateAndItsUnpaidAnswerShows() throws Exception {
        SideMenu.signIn("+7 900 000-00-15");
        PaymentRepository.addCard(new CardForGate("4111111111111111", "12/30", "123", "ANN"), "+79000000015");
        showsBalance(SideMenu.open(R.id.side_menu_balance, FundsFillingActivity.class), 0.0);
        SideMenu.screen.pause().stop().destroy();   // back to the main screen
        AppLauncher.pointAtBackend().credit("+7 900 000-00-15", 250);   // the balance at the stand-in changes meanwhile
        FundsFillingActivity activity = SideMenu.tap(R.id.side_menu_balance, FundsFillingActivity.class);
        showsBalance(activity, 250.0);

        ((TextView) activity.findViewById(R.id.value_edit_text)).setText("500");
        View pay = activity.findViewById(R.id.action_button);
        assertTrue(pay.isEnabled());
        pay.performClick();
        String unpaid = activity.getString(R.string.funds_filling_unpaid);
        AppLauncher.waitFor(() -> shows(activity.getWindow().getDecorView(), unpaid));
    }

    @Test
    public void theAccountStillShowsWhenTheScreenIsTurned() throws Exception {
        SideMenu.signIn("+7 900 000-00-17");
        PaymentRepository.addCard(new CardForGate("4111111111111111", "12/30", "123", "ANN"), "+79000000017");
        showsBalance(SideMenu.open(R.id.side_menu_balance, FundsFillingActivity.class), 0.0);

        showsBalance((FundsFillingActivity) SideMenu.screen.recreate().get(), 0.0);
    }

    /** Once the screen has loaded the client (its account shows) and the cards (the saved one and "add a card"), the account shows the balance. */
    private static void showsBalance(FundsFillingActivity activity, double balance) throws Exception {
        LinearLayout cards = activity.findViewById(R.id.cards_container_layout);
        AppLauncher.waitFor(() -> cards.getChildCount() == 2 && !Screens.texts(activity, R.id.account_item_title).isEmpty());
        assertEquals("[Personal account]", Screens.names(Screens.texts(activity, R.id.account_item_title)));
        assertEquals("[Ann]", Screens.names(Screens.texts(activity, R.id.account_item_subtitle)));
        assertEquals(activity.getString(R.string.payment_cost_format, balance), ((TextView) activity.findViewById(R.id.account_item_value)).getText().toString());
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
