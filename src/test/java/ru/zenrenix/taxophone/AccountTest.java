/*
 * These tests open the profile screen with SideMenu.open, each under its own phone number, and
 * keep that session's token. They then drive the screen and check the backend's record through
 * client(token), which asks getClientInfo with that token. Every wait goes through waitFor, which
 * alternates real sleeps with advancing the paused main looper's clock. This lets both network
 * replies and delayed UI tasks arrive.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import errors.WrongAuthException;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;
import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import session.SessionManager;

/** The profile and the account's deletion, opened from the main screen's side menu, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @After
    public void closeTheMainScreen() {
        // Runs after each test even when it fails, so the main screen opened through SideMenu does
        // not carry over into the next test.
        MainMenuTest.closeMainScreen();
    }


    /** The profile shows the client from the stand-in, saves a new e-mail there and logs out. */
    @Test
    public void theProfileIsShownTheEmailSavedAndLogOutRestartsTheApp() throws Exception {
        UserInfoActivity activity = SideMenu.open("+7 900 000-00-11", R.id.side_menu_profile, UserInfoActivity.class);
        // The token is read while still signed in, because logging out or deleting the account
        // clears the session id.
        String token = SessionManager.getInstance().getSessionId();
        TextView phone = activity.findViewById(R.id.user_info_phone);
        waitFor(() -> phone.getText().toString().equals("+7 (900) 000-00-11"));
        waitFor(() -> {   // the menu's header, as the menu opens again once the client is loaded
            SideMenu.main.findViewById(R.id.menu_button).performClick();
            // Each poll clicks the menu button again so the header rebinds. The header shows the
            // phone as bare digits, while the profile formats it with brackets and dashes.
            return "79000000011".contentEquals(((TextView) SideMenu.main.findViewById(R.id.side_menu_phone)).getText());
        });

        ((EditText) activity.findViewById(R.id.user_info_email)).setText("ann@example.org");
        activity.findViewById(R.id.user_info_save).performClick();
        waitFor(() -> message(activity, R.string.user_info_email_saved));
        // Checks the saved e-mail in the backend's record rather than on the screen.
        assertEquals("ann@example.org", client(token).get("email").getAsString());

        activity.topBarView.getActionImageView().performClick();
        waitFor(() -> activity.menuUserExitTextView.isShown());
        activity.menuUserExitTextView.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(InitialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(SessionManager.getInstance().getSessionId());
    }

    /** An e-mail that isn't one is refused on the screen and not sent. */
    @Test
    public void anInvalidEmailIsRefused() throws Exception {
        UserInfoActivity activity = SideMenu.open("+7 900 000-01-11", R.id.side_menu_profile, UserInfoActivity.class);
        String token = SessionManager.getInstance().getSessionId();
        TextView phone = activity.findViewById(R.id.user_info_phone);
        // Waits until the profile has loaded before typing, so the loaded data cannot overwrite
        // the edited field.
        waitFor(() -> phone.length() > 0);

        ((EditText) activity.findViewById(R.id.user_info_email)).setText("ann@");
        activity.findViewById(R.id.user_info_save).performClick();
        waitFor(() -> message(activity, R.string.user_info_email_invalid));
        // The record must have no e-mail field at all, not just a different value.
        assertFalse(client(token).has("email"));
    }

    /** Once the word is typed, delete makes the stand-in forget the client and the app signs out. */
    @Test
    public void theConfirmedDeletionForgetsTheClientAndSignsOut() throws Exception {
        UserInfoActivity profile = SideMenu.open("+7 900 000-00-12", R.id.side_menu_profile, UserInfoActivity.class);
        String token = SessionManager.getInstance().getSessionId();
        profile.topBarView.getActionImageView().performClick();
        waitFor(() -> profile.menuUserDeleteTextView.isShown());
        profile.menuUserDeleteTextView.performClick();
        // Robolectric records started activities but does not launch them, so the delete screen is
        // built from the intent the profile started.
        AccountDeleteActivity activity = Robolectric.buildActivity(AccountDeleteActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        // Each call removes the intent it returns, so the loop empties the recorded starts. The
        // later peek can then only see a start made after the delete button.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the profile's other starts
        }
        assertFalse(activity.findViewById(R.id.account_delete_button).isEnabled());
        ((EditText) activity.findViewById(R.id.account_delete_edit)).setText(activity.getString(R.string.account_delete_word));
        activity.findViewById(R.id.account_delete_button).performClick();

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(AppLauncher.launchIntent().getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());
        assertNull(SessionManager.getInstance().getSessionId());
        try {
            client(token);
            // Only a WrongAuthException for the old token passes. A normal answer means the client
            // still exists.
            throw new AssertionError("the stand-in still knows the client");
        } catch (WrongAuthException expected) {
        }
    }

    /** Whether the screen's snackbar shows the message. */
    private static boolean message(Activity activity, int messageId) {
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Returns false when no snackbar is showing, because the Material text view is then
        // absent.
        return message != null && message.getText().toString().equals(activity.getString(messageId));
    }

    private static com.google.gson.JsonObject client(String token) throws java.io.IOException {
        return TaxophoneApi.execute(TaxophoneApi.service().getClientInfo(TaxophoneApi.url("getClientInfo"), token));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 30 s of wall-clock time. Each round sleeps 5 ms for real and advances the
        // looper's clock by 10 ms. The final assertion checks the condition once more, so a
        // timeout fails with an AssertionError.
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.getAsBoolean());
    }
}
