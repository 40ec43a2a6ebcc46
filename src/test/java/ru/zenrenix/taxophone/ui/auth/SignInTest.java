/*
 * Walks the sign-in screen through every state against a backend started in the test. The backend
 * prints each sign-in code to standard output, so the test captures output while the code is
 * requested and reads the code back with a pattern. It then tries an empty code and a wrong code
 * before the real one, saves an e-mail, and checks that the backend stored it. Finally it checks
 * that the screen finishes into the main screen. The local waitFor pumps the main looper, which
 * lets the backend's answers reach the view.
 */
package ru.zenrenix.taxophone.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import auth.AuthProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import session.SessionManager;
import stub.backend.BackendServer;

/** The sign-in screen: phone and the SMS code that the backend stand-in logs, then the e-mail. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void theLoggedCodeSignsInAfterAnEmptyPhoneAndAnEmptyOrWrongCodeAreRefusedThenTheEmailIsSaved() throws Exception {
        BackendServer backend = BackendServer.start(0);
        // The server address is committed to the settings preferences before the activity is
        // built, so its first request goes to this backend.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString(TaxophoneApi.SERVER_URL, backend.url()).commit();
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class,
                new Intent().setClassName(RuntimeEnvironment.getApplication(), AuthActivity.class.getName())).setup().get();
        AuthView view = (AuthView) activity.view;

        // With the phone empty, confirm must show the empty-phone message.
        view.confirmButton.performClick();
        assertEquals(activity.getString(R.string.auth_phone_empty), view.message.getText().toString());

        // Standard output is captured only while the code is requested, and the finally block
        // restores it even if the wait fails.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(log, true));
        try {
            view.phone.setText("9001234567");
            // The ten typed digits are formatted as a number with +7 in front.
            assertEquals("+7 (900) 123-45-67", view.phone.getText().toString());
            view.confirmButton.performClick();
            // The capture is kept until the screen reaches the code state, so the backend's
            // printed code is in the log.
            waitFor(() -> view.getDisplayState() == AuthView.DisplayState.CHECK_CODE);
        } finally {
            System.setOut(out);
        }
        // The log shows the number normalized to +79001234567, without spaces or brackets.
        Matcher logged = Pattern.compile("sign-in code for \\+79001234567: (\\d+)").matcher(log.toString());
        assertTrue(logged.find());
        String code = logged.group(1);

        view.confirmButton.performClick();
        assertEquals(activity.getString(R.string.auth_code_empty), view.message.getText().toString());
        // The wrong code always differs from the real one: if the real code is 0000, 0001 is
        // typed, otherwise 0000.
        view.code.setText(code.equals("0000") ? "0001" : "0000");
        view.confirmButton.performClick();
        waitFor(() -> view.message.getText().toString().equals(activity.getString(R.string.auth_code_wrong)));
        // A wrong code leaves no session behind.
        assertNull(SessionManager.getInstance().getSessionId());

        view.code.setText(code);
        view.confirmButton.performClick();
        waitFor(() -> view.getDisplayState() == AuthView.DisplayState.INPUT_INFO);
        assertNotNull(SessionManager.getInstance().getSessionId());
        assertTrue(AuthProvider.getInstance().checkAuthorization().blockingGet());

        view.email.setText("ann@example.org");
        view.confirmButton.performClick();
        waitFor(() -> view.getDisplayState() == AuthView.DisplayState.MAIL_CONFIRMED);
        // The e-mail is checked by reading the client's info straight from the backend with the
        // new session.
        assertEquals("ann@example.org", TaxophoneApi.execute(TaxophoneApi.service().getClientInfo(
                TaxophoneApi.url("getClientInfo"), SessionManager.getInstance().getSessionId())).get("email").getAsString());
        view.confirmButton.performClick();
        assertTrue(activity.isFinishing());
        assertEquals("ru.zenrenix.taxophone.view.activities.MainActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        backend.stop();
    }

    /**
     * Polls for up to 10 seconds, sleeping 5 ms each time and running the main looper's posted
     * work, so that answers from background threads reach the view; the final assert fails if time
     * ran out.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
