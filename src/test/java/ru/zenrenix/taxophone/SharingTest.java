package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import promo.PromoCodeProvider;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import session.SessionManager;

/** J14: the client's referral code is shared, and a friend who applies it is counted. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    @Test
    public void theClientsCodeIsSharedAndCountsTheFriendWhoUsesIt() throws Exception {
        String bob = AppLauncher.signIn("+7 900 000-00-42");
        String ann = AppLauncher.signIn("+7 900 000-00-41");
        androidx.appcompat.app.AppCompatActivity host = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        SharingActivity.launch(host, SharingActivity.StartMode.ORDER_FINISH, null);
        ActivityController<SharingActivity> c = Robolectric.buildActivity(SharingActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        SharingActivity screen = c.get();
        TextView code = screen.findViewById(R.id.sharing_screen_label_code_text);
        AppLauncher.waitFor(() -> code.getText().length() > 0);

        screen.findViewById(R.id.btnShare).performClick();
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(code.getText()));

        SessionManager.getInstance().setSessionId(bob);
        assertEquals("referral", PromoCodeProvider.getInstance().sendCode(code.getText().toString()).getType());
        SessionManager.getInstance().setSessionId(ann);
        c.pause().resume();
        TextView invited = screen.findViewById(R.id.valueLine3);
        AppLauncher.waitFor(() -> "1".contentEquals(invited.getText()));
    }
}
