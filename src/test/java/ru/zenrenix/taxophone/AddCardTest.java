package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import api.PaymentRepository;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;

/** J16: the card entered in the form of the side menu's cards screen goes to the stand-in's card gate, which keeps it; confirmed, the screen returns OK. */
@RunWith(RobolectricTestRunner.class)
public class AddCardTest {
    @Test
    public void theEnteredCardIsKeptByTheGate() throws Exception {
        AddCardActivity activity = SideMenu.open("+7 900 000-00-16", R.id.side_menu_cards, AddCardActivity.class);
        enterCard(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<PaymentCard> cards = PaymentRepository.loadCards(false, false);
        assertEquals(1, cards.size());
        assertEquals("•••• 4444", cards.get(0).getMask());
        assertTrue(cards.get(0).isMastercard());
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
