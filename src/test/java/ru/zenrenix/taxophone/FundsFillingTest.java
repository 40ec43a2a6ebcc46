package ru.zenrenix.taxophone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import api.PaymentRepository;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;

/** J15: a top-up with a saved card goes to the stand-in's card gate, and its answer (unpaid) shows. */
@RunWith(RobolectricTestRunner.class)
public class FundsFillingTest {
    @Test
    public void aTopUpReachesTheGateAndItsUnpaidAnswerShows() throws Exception {
        AppLauncher.signIn("+7 900 000-00-15");
        PaymentRepository.addCard(new CardForGate("4111111111111111", "12/30", "123", "ANN"), "+79000000015");

        AppCompatActivity caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FundsFillingActivity.start(caller, null);
        FundsFillingActivity activity = Robolectric.buildActivity(FundsFillingActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        LinearLayout cards = activity.findViewById(R.id.cards_container_layout);
        AppLauncher.waitFor(() -> cards.getChildCount() == 2);   // the saved card and "add a card"

        ((TextView) activity.findViewById(R.id.value_edit_text)).setText("500");
        View pay = activity.findViewById(R.id.action_button);
        assertTrue(pay.isEnabled());
        pay.performClick();
        String unpaid = activity.getString(R.string.funds_filling_unpaid);
        AppLauncher.waitFor(() -> shows(activity.getWindow().getDecorView(), unpaid));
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
