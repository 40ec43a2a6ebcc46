/*
 * Checks the special-transport flow against the test backend. The crew types are loaded first,
 * then a CrewTypeMenuView is built on the application context, and the chosen type is applied
 * through it. After that, JaldaToProvider reads the access back and, in two tests, creates a
 * bundle. The first test compares the access's single entry with the crew type on the pager's
 * second page. The other two tests open side-menu screens and match the bundle number in each. One
 * of those screens shows the bundle as it runs; the other shows it in the history after the
 * backend ends it.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.jaldato.view.CrewTypeMenuView;
import cities.City;
import crewtypes.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToAccess;
import ru.zenrenix.taxophone.ui.bundles_history.BundlesHistoryActivity;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import session.UserSession;
import special_transport.JaldaToProvider;

/** The crew type picked in the special-transport menu is the unit the backend is asked for. */
@RunWith(RobolectricTestRunner.class)
public class SpecialTransportTest {
    /**
     * Each test ends by closing the main screen, which the later tests open through the side menu.
     */
    @After
    public void closeTheMainScreen() {
        MainMenuTest.closeMainScreen();
    }

    @Test
    public void thePickedCrewTypeIsTheUnitAskedFor() throws Exception {
        City city = AppLauncher.signInInDefaultCity("+7 900 000-00-02");
        // Crew types are loaded and awaited before the session's list is read on the next line, so
        // that list is filled.
        CrewTypesProvider.getInstance().load().blockingAwait();
        List<CrewType> crewTypes = UserSession.getInstance().getCrewTypes(false);

        // The menu is built on the application context alone, with no activity around it.
        CrewTypeMenuView menu = new CrewTypeMenuView(RuntimeEnvironment.getApplication());
        menu.onMenuShown();
        ((ViewPager) menu.findViewById(R.id.crew_types_pager)).setCurrentItem(1);
        // Called again after the pager moved to page 1, so the menu acts on the page now showing
        // when the type is applied.
        menu.onMenuShown();
        menu.applyCrewType();
        // Access is fetched only after the type is applied, so it reflects the page-1 choice.
        JaldaToAccess access = JaldaToProvider.getInstance().loadAccess().blockingGet();

        assertEquals(1, access.getTechList().size());
        // The one entry's crew type must be the one at index 1 of the session's list, the same
        // index the pager was set to.
        assertEquals(crewTypes.get(1).getId(), access.getTechList().get(0).crewType.getId());
        assertTrue(access.isAvailable());
    }

    /** Once a bundle is made, the side menu's special-transport history follows it: its number and its orders. */
    @Test
    public void theMadeBundleIsFollowedFromTheSideMenu() throws Exception {
        SideMenu.signIn("+7 900 000-00-28");
        CrewTypesProvider.getInstance().load().blockingAwait();
        CrewTypeMenuView menu = new CrewTypeMenuView(RuntimeEnvironment.getApplication());
        menu.onMenuShown();
        // No page change here: the menu applies the type on the page it opens on.
        menu.applyCrewType();
        JaldaToProvider.getInstance().loadAccess().blockingGet();
        // The bundle's number is kept for matching on the screen.
        long bundleId = JaldaToProvider.getInstance().createOrderBundle().blockingGet().getOrderBundleId();

        BundlesStatusActivity screen = SideMenu.open(R.id.side_menu_bundles, BundlesStatusActivity.class);
        TextView header = screen.findViewById(R.id.bundles_status_header);
        // The trailing space in the prefix keeps bundle 1 from matching a header that starts with
        // bundle 12.
        AppLauncher.waitFor(() -> header.getText().toString().startsWith("Bundle №" + bundleId + " "));
        // Exactly one row is expected in the list for the new bundle.
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.bundles_status_list)).getChildCount());
    }

    /** A finished bundle is in the side menu's special-transport history; its detail shows its number, its work and its order's state. */
    @Test
    public void aFinishedBundleIsShownInTheHistory() throws Exception {
        SideMenu.signIn("+7 900 400-00-28");
        CrewTypesProvider.getInstance().load().blockingAwait();
        CrewTypeMenuView menu = new CrewTypeMenuView(RuntimeEnvironment.getApplication());
        menu.onMenuShown();
        menu.applyCrewType();
        JaldaToProvider.getInstance().loadAccess().blockingGet();
        // The work name is read before the bundle is made and later compared with the detail
        // screen.
        String work = JaldaToProvider.getInstance().getWorkType().getName();
        long bundleId = JaldaToProvider.getInstance().createOrderBundle().blockingGet().getOrderBundleId();
        // The backend ends the bundle, so it appears in the history rather than in the running
        // list.
        AppLauncher.pointAtBackend().endBundle(bundleId);

        BundlesHistoryActivity screen = SideMenu.open(R.id.side_menu_bundles_history, BundlesHistoryActivity.class);
        ViewGroup list = screen.findViewById(R.id.bundles_status_list);
        AppLauncher.waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        // The header is looked up on each pass because it is null until the detail view is shown.
        AppLauncher.waitWhileTimePasses(() -> screen.findViewById(R.id.header_id) != null && screen.findViewById(R.id.header_id).isShown());
        // The history detail writes the number as "No. ", unlike the status screen's "Bundle №".
        assertEquals("No. " + bundleId, ((TextView) screen.findViewById(R.id.header_id)).getText().toString());
        assertEquals(work, ((TextView) screen.findViewById(R.id.work_name)).getText().toString());
        assertEquals(screen.getString(R.string.special_transport_order_status_finished),
                ((TextView) screen.findViewById(R.id.status_text_view)).getText().toString());
    }
}
