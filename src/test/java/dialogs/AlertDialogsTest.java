/*
 * Shows an AlertDialogs fragment with a positive and a negative button and a dismiss listener,
 * clicks the negative one and checks that only its callback and the dismiss listener ran and that
 * the fragment is gone.
 */
package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogsTest {
    @Test
    public void aButtonRunsItsOwnCallbackAndClosesTheDialog() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        StringBuilder calls = new StringBuilder();
        new AlertDialogs.AlertDialogBuilder(activity)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage("message")
                .setPositiveButton(android.R.string.ok, () -> calls.append("positive "))
                .setNegativeButton(android.R.string.cancel, () -> calls.append("negative "))
                .setOnDismissListener(() -> calls.append("dismissed"))
                .show("tag");
        // show commits a fragment transaction, so the main looper is idled before the dialog is
        // looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialogs dialog = (AlertDialogs) activity.getSupportFragmentManager().findFragmentByTag("tag");
        // No neutral button was set, so it is GONE.
        assertEquals(View.GONE, dialog.requireView().findViewById(R.id.alert_neutral_button).getVisibility());
        dialog.requireView().findViewById(R.id.alert_negative_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Only presence is checked, not whether the callback or the dismiss ran first.
        assertTrue(calls.indexOf("negative") >= 0 && calls.indexOf("dismissed") >= 0);
        assertEquals(-1, calls.indexOf("positive"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("tag"));
    }
}
