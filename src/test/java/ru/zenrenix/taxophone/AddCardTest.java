package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;

/**
 * The card entered in the form of the side menu's cards screen goes to the stand-in's card
 * gate, which keeps it; confirmed, the screen returns OK, and the ride that follows offers the card
 * on its finish screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AddCardTest {
    @After
    public void endOrder() {
        AppLauncher.endOrder();
    }

    @Test
    public void theCardAddedInTheSideMenuIsOfferedAtTheEndOfTheRide() throws Exception {
        FinishOrderActivity screen = FinishRideTest.finishScreen("+7 900 000-00-16", main -> {
            SideMenu.main = main;
            AddCardActivity form = SideMenu.tap(R.id.side_menu_cards, AddCardActivity.class);
            enterCard(form);
            assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
            shadowOf(main).receiveResult(form.getIntent(), Activity.RESULT_OK, new Intent());
        });

        AppLauncher.waitFor(() -> FinishRideTest.row(screen, "•••• 4444") != null);
    }

    /** Enters a card in the form and confirms it by the amount the bank held, till the screen closes. */
    static void enterCard(AddCardActivity activity) throws Exception {
        ((TextView) activity.findViewById(R.id.card_number_edit)).setText("5555555555554444");
        ((TextView) activity.findViewById(R.id.card_date_edit)).setText("1230");
        ((TextView) activity.findViewById(R.id.card_cvv_edit)).setText("123");
        ((TextView) activity.findViewById(R.id.card_holder_edit)).setText("ANN SMITH");
        assertTrue(activity.findViewById(R.id.add_card_button).isEnabled());
        activity.findViewById(R.id.add_card_button).performClick();
        // the gate kept the card; the company asks to confirm it by the amount the bank held
        AppLauncher.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("CARD_AUTH_DIALOG_TAG") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CARD_AUTH_DIALOG_TAG")).getDialog();
        ((TextView) dialog.findViewById(android.R.id.edit)).setText("1.17");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.waitFor(activity::isFinishing);
    }
}
