/*
 * Puts a phone mask built from "+7 (___) ___-__-__" on an EditText, types digits key by key and
 * checks the field's text, the text reported to the listener and the cursor after a backspace.
 * Each underscore is a digit slot and the other characters are fixed.
 */
package app.route;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.mask.MaskListener;
import app.mask.parser.UnderscoreDigitSlotsParser;
import routing.MaskFactory;

@RunWith(RobolectricTestRunner.class)
public class RouteControllerTest {
    private final EditText field = new EditText(RuntimeEnvironment.getApplication());
    private String reported;

    private void attachPhoneMask() {
        RouteController controller = new RouteController(
                MaskFactory.create(new UnderscoreDigitSlotsParser().parse("+7 (___) ___-__-__")));
        controller.attachTo(field);
        controller.setListener(new MaskListener() {
            @Override
            public boolean beforeFormatting(String oldValue, String newValue) {
                return false;
            }

            @Override
            public void afterTextChanged(BaseRouteController formatter, String newFormattedText) {
                reported = newFormattedText;
            }
        });
    }

    private void type(String keys) {
        for (char key : keys.toCharArray()) {
            field.getText().insert(field.getSelectionEnd(), String.valueOf(key));
        }
    }

    private void backspace() {
        int cursor = field.getSelectionEnd();
        field.getText().delete(cursor - 1, cursor);
    }

    @Test
    public void typedDigitsStandInThePhoneMask() {
        attachPhoneMask();
        type("9001234567");
        assertEquals("+7 (900) 123-45-67", field.getText().toString());
        assertEquals("+7 (900) 123-45-67", reported);
        // With all ten slots filled, an eleventh digit is dropped and the text stays the same.
        type("8");
        assertEquals("+7 (900) 123-45-67", field.getText().toString());
    }

    @Test
    public void backspaceOverHardcodedCharactersRemovesTheDigitBeforeThem() {
        attachPhoneMask();
        type("9001");
        assertEquals("+7 (900) 1", field.getText().toString());
        // Position 9 is right after ") ", in front of the 1.
        field.setSelection(9);
        backspace();
        // Deleting the fixed space also takes the 0 before ") ", so the remaining digits 9, 0, 1
        // close up and the cursor lands at 6, after "+7 (90".
        assertEquals("+7 (901", field.getText().toString());
        assertEquals(6, field.getSelectionEnd());
    }
}
