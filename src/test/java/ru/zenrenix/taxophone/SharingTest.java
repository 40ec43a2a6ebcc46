package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import promo.PromoCodeProvider;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import session.SessionManager;

/** J14: the client's referral code is shared from the side menu and listed among its codes, and a friend who applies it is counted. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    @Test
    public void theClientsCodeIsSharedAndCountsTheFriendWhoUsesIt() throws Exception {
        String bob = AppLauncher.signIn("+7 900 000-00-42");
        String ann = SideMenu.signIn("+7 900 000-00-41");
        SharingActivity screen = SideMenu.open(R.id.side_menu_sharing, SharingActivity.class);
        TextView code = screen.findViewById(R.id.sharing_screen_label_code_text);
        AppLauncher.waitFor(() -> code.getText().length() > 0);

        screen.findViewById(R.id.btnShare).performClick();
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(code.getText()));

        SessionManager.getInstance().setSessionId(bob);
        assertEquals("referral", PromoCodeProvider.getInstance().sendCode(code.getText().toString()).getType());
        SessionManager.getInstance().setSessionId(ann);
        SideMenu.screen.pause().resume();
        TextView invited = screen.findViewById(R.id.valueLine3);
        AppLauncher.waitFor(() -> "1".contentEquals(invited.getText()));
        // the client's codes, from getClientPromoCodes: its referral code
        AppLauncher.waitFor(() -> Screens.names(Screens.texts(screen, R.id.promo_code_placeholder)).equals("[" + code.getText() + "]"));
    }
}
