/*
 * Types a card number and date into the form's fields one key at a time and checks that the
 * listener receives them formatted, and that the CVV field's Done action reaches onActionDone.
 */
package app.cardinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;

/** The card form reports the card as masked number and date, and the Done of its CVV. */
@RunWith(RobolectricTestRunner.class)
public class CardInputViewTest {
    private String number;
    private String date;
    private boolean done;

    @Test
    public void typedCardIsReportedMaskedAndDoneEndsTheForm() {
        CardInputView form = new CardInputView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        form.setListener(new CardInputView.Listener() {
            @Override public void onActionDone() { done = true; }
            @Override public void onDateChanged(String newValue) { date = newValue; }
            @Override public void onCvvChanged(String newValue) { }
            @Override public void onHolderChanged(String newValue) { }
            @Override public void onCardNumberChanged(String newValue) { number = newValue; }
        });

        type(form.findViewById(R.id.card_number_edit), "4276160012345678");
        type(form.findViewById(R.id.card_date_edit), "1227");
        EditText cvv = form.findViewById(R.id.card_cvv_edit);
        // No CVV is typed, so onActionDone is reported whatever the form holds; judging the form
        // is left to the listener.
        cvv.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // The 16 digits come back in groups of four joined by dashes, and the 4 date digits two
        // and two with a slash.
        assertEquals("4276-1600-1234-5678", number);
        assertEquals("12/27", date);
        assertTrue(done);
    }

    private static void type(EditText field, String keys) {
        for (char key : keys.toCharArray()) {
            // Each key goes in at the cursor as its own insert, so formatting runs after every
            // character as it does when typing.
            field.getText().insert(field.getSelectionEnd(), String.valueOf(key));
        }
    }
}
