/*
 * Robolectric tests that reach the language picker and the privacy policy through the side menu,
 * each signing in its own phone number. The language test taps the second row and confirms the
 * alert fragment. It then checks the stored locale and the task-clearing restart intent, which it
 * starts through MainMenuTest.start so the earlier main screen is closed first. The policy test
 * checks the policy text, the hidden accept button, and that back finishes the screen.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dialogs.AlertDialogs;
import locale.LocaleManager;
import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;
import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyView;
import ru.zenrenix.taxophone.ui.select_lang.SelectLangActivity;
import ru.zenrenix.taxophone.ui.select_lang.SelectLangView;
import ru.zenrenix.taxophone.view.activities.MainActivity;

/** The language and the privacy policy, opened from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class LanguageAndPolicyTest {
    @After
    public void closeTheMainScreen() {
        MainMenuTest.closeMainScreen();
    }

    /** Another language, confirmed, is kept and the app starts again with its texts. */
    @Test
    public void anotherLanguageRestartsTheAppInIt() throws Exception {
        SelectLangActivity screen = SideMenu.open("+7 900 000-00-05", R.id.side_menu_language, SelectLangActivity.class);
        ((SelectLangView) screen.view).languagesRecyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        String tag = AlertDialogs.AlertDialogBuilder.defaultStyle();
        // The confirmation fragment appears only after the row tap is processed, so it is polled
        // for; the lookup below would otherwise get null.
        AppLauncher.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null);
        screen.getSupportFragmentManager().findFragmentByTag(tag).requireView().findViewById(R.id.alert_positive_button).performClick();

        assertEquals("ru", LocaleManager.getInstance().getLanguage(screen));
        Intent restart = shadowOf(screen).getNextStartedActivity();
        // Masking keeps only the clear-task bit, so other flags set on the intent don't affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        MainActivity main = (MainActivity) MainMenuTest.start(AppLauncher.run(1, restart));   // the restart clears the task
        // The side menu label on the new main screen reads in Russian, showing that the restarted
        // app took the chosen locale.
        assertEquals("История заказов", ((TextView) main.findViewById(R.id.side_menu_history)).getText().toString());
    }

    /** The policy opened from the menu is read only: its text, no accept button, and back leaves it. */
    @Test
    public void thePolicyIsShownToRead() throws Exception {
        PrivacyPolicyActivity screen = SideMenu.open("+7 900 000-00-06", R.id.side_menu_privacy, PrivacyPolicyActivity.class);
        PrivacyPolicyView view = (PrivacyPolicyView) screen.view;
        assertTrue(view.policyContent.getText().toString().contains("taxi service"));
        // The button is GONE rather than merely invisible, because the policy opened from the menu
        // offers nothing to accept.
        assertEquals(View.GONE, view.acceptButton.getVisibility());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
