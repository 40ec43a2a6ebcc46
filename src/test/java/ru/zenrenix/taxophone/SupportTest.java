/*
 * Opens the side menu's support item on the main screen and checks the two rows it unfolds there.
 * The first row is expected to start a dial intent and the second a mailto intent.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The side menu's support unfolds the company's phone and e-mail; each row dials or writes. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    @After
    public void closeTheMainScreen() {
        MainMenuTest.closeMainScreen();
    }

    @Test
    public void supportDialsTheCompanyAndWritesToItsEmail() throws Exception {
        // The null screen class makes the tap return without building a screen; the support rows
        // appear on the main screen itself.
        SideMenu.open("+7 900 000-00-09", R.id.side_menu_support, null);
        ViewGroup rows = SideMenu.main.findViewById(R.id.side_menu_support_rows);
        assertEquals("[Call, E-mail]", Screens.names(Screens.texts(SideMenu.main, R.id.feedback_item_title)));

        // The click targets each row's inner feedback_root view; child 0 is the call row, matching
        // the title order asserted above.
        rows.getChildAt(0).findViewById(R.id.feedback_root).performClick();
        Intent call = shadowOf(SideMenu.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+73812000001", call.getDataString());
        // Child 1 is the e-mail row and must start a mailto intent.
        rows.getChildAt(1).findViewById(R.id.feedback_root).performClick();
        assertEquals("mailto:support@localhost", shadowOf(SideMenu.main).getNextStartedActivity().getDataString());
    }
}
