/*
 * Robolectric test that signs a phone in, opens the guides screen from the side menu and checks
 * its three-page pager and first title. Dismissing the guides clears the provider's unseen flag
 * and starts the main screen. The news screen is then opened from the side menu. After each test
 * the main screen is closed, so the next test starts fresh.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import guides.GuidesProvider;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.ui.guides.GuidesView;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;

/** The guides, opened from the side menu, are shown and once dismissed no longer open by themselves; the news item opens the news. */
@RunWith(RobolectricTestRunner.class)
public class GuidesTest {
    @After
    public void closeTheMainScreen() {
        // Pauses, stops and destroys the last started main screen, so its updates stop before the
        // next test.
        MainMenuTest.closeMainScreen();
    }

    @Test
    public void theGuidesAreShownAndOnceDismissedNoLongerOpenByThemselves() throws Exception {
        GuidesActivity activity = SideMenu.open("+7 900 000-00-08", R.id.side_menu_guides, GuidesActivity.class);
        GuidesView view = (GuidesView) activity.view;
        assertEquals(3, view.guidesPager.getAdapter().getCount());
        TextView title = view.guidesPager.findViewById(R.id.guide_title);
        assertEquals("Where to go", title.getText().toString());
        assertTrue(GuidesProvider.getInstance().hasUnseenGuides());
        view.dismissView.performClick();
        assertFalse(GuidesProvider.getInstance().hasUnseenGuides());
        // Dismissal hands over to the main screen. The intent is read from Robolectric's record of
        // started activities rather than launched.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        NewsActivity news = SideMenu.tap(R.id.side_menu_news, NewsActivity.class);
        AppLauncher.waitFor(() -> "[Welcome]".equals(Screens.names(Screens.texts(news, R.id.news_item_title))));
    }
}
