/*
 * Each test signs in with its own phone and opens the favourites screen from the side menu. The
 * add helper taps the action button to open the form, types a place and a house, taps the same
 * button to save, and waits for a single row. The tests cover what is stored for a typed address,
 * editing it through the map pin and then deleting it through a confirmation dialog, the dynamic
 * shortcut and pickup intent that carry the saved id and set the order's departure, and
 * suggestions that outlive a search that finds nothing.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import ordering.OrderManager;
import recent.RecentAddress;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import session.SessionManager;

/** The favourites screen, opened from the side menu, adds, edits and deletes the client's saved addresses. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {
    @After
    public void closeTheMainScreen() {
        MainMenuTest.closeMainScreen();
    }

    @Test
    public void anAddedAddressIsListedAndKept() throws Exception {
        FavoriteActivity screen = add("+7 900 000-00-19", "Lenina", "5");
        // The row title joins place and house with a comma: "Lenina" and "5" give "Lenina, 5".
        assertEquals("Lenina, 5", rowTitle(screen, 0));

        List<RecentAddress> saved = SavedAddressesProvider.getInstance().getSavedAddresses().blockingGet();
        assertEquals(1, saved.size());
        // A typed address picked from no map is stored with the current city's id and the
        // coordinates of the city's centre.
        assertEquals(SessionManager.getInstance().getCity().getId(), saved.get(0).getCityId());
        assertEquals(SessionManager.getInstance().getCity().getCenter().getLatitude(), saved.get(0).getLatitude(), 1e-9);
    }

    @Test
    public void anAddressIsEditedThenDeleted() throws Exception {
        FavoriteActivity screen = add("+7 900 000-00-20", "Lenina", "5");
        // Tapping the row's title opens that address in the form for editing.
        screen.findViewById(R.id.favorite_item_title).performClick();
        // the company's customization names the osmdroid map (Google's needs Play services)
        settings.AppSettings.getInstance().getCustomization().addProperty("map_provider", "osm");
        screen.findViewById(R.id.favorite_show_map).performClick();
        assertTrue(screen.findViewById(R.id.favorite_map_container).isShown());
        // A pin tap only takes effect once the map is up, so each poll taps again until the map
        // container hides.
        AppLauncher.waitWhileTimePasses(() -> {
            screen.findViewById(R.id.favorite_pin).performClick();   // the point under the pin, once the map is up
            return !screen.findViewById(R.id.favorite_map_container).isShown();
        });
        ((TextView) screen.findViewById(R.id.favorite_entrance_input)).setText("2");
        ((TextView) screen.findViewById(R.id.favorite_place_input)).setText("Mira 7");
        screen.findViewById(R.id.favorite_action_button).performClick();
        // The place input's text replaces the row title after saving.
        AppLauncher.waitFor(() -> screen.findViewById(R.id.favorite_list).isShown() && "Mira 7".equals(rowTitle(screen, 0)));
        List<RecentAddress> saved = SavedAddressesProvider.getInstance().getSavedAddresses().blockingGet();
        assertEquals(1, saved.size());
        assertEquals("2", saved.get(0).getEntrance());
        // After editing, the point the pin picked is still the city centre, checked to within
        // 1e-5.
        assertEquals(SessionManager.getInstance().getCity().getCenter().getLongitude(), saved.get(0).getLongitude(), 1e-5);

        screen.findViewById(R.id.favorite_item_title).performClick();
        // The top bar's action deletes the open address once the alert is confirmed.
        screen.findViewById(R.id.top_bar_action).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LinearLayout list = screen.findViewById(R.id.favorite_list);
        // Waits until the list is shown again and has no rows.
        AppLauncher.waitFor(() -> list.isShown() && list.getChildCount() == 0);
        assertTrue(SavedAddressesProvider.getInstance().getSavedAddresses().blockingGet().isEmpty());
    }

    @Test
    public void aSavedAddressBecomesAShortcutAndThePickup() throws Exception {
        FavoriteActivity screen = add("+7 900 000-00-21", "Lenina", "5");
        // Pauses and stops the side-menu screen, as when the client leaves it, before the
        // shortcuts are awaited.
        SideMenu.screen.pause().stop();
        ShortcutManager shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
        AppLauncher.waitFor(() -> !shortcuts.getDynamicShortcuts().isEmpty());
        ShortcutInfo shortcut = shortcuts.getDynamicShortcuts().get(0);
        assertEquals("Lenina, 5", shortcut.getShortLabel().toString());
        long id = SavedAddressesProvider.getInstance().getSavedAddresses().blockingGet().get(0).getId();
        // The shortcut's intent carries the saved address id under FAVORITE_ID; an absent extra
        // would read 0 and fail the check.
        assertEquals(id, shortcut.getIntent().getLongExtra(InitialActivity.FAVORITE_ID, 0));

        // Resumes the screen before the pickup button is tapped on it.
        SideMenu.screen.start().resume();
        screen.findViewById(R.id.favorite_item_pickup).performClick();
        // The pickup intent is read from the application's shadow, not from the activity's.
        Intent pickup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(id, pickup.getLongExtra(InitialActivity.FAVORITE_ID, 0));
        // Runs one launcher step from the pickup intent and takes the main screen it starts.
        MainActivity main = (MainActivity) MainMenuTest.start(AppLauncher.run(1, pickup));   // the shortcut starts the app anew
        // waitWhileTimePasses advances the main looper's clock by 20 ms per poll, so the screen's
        // delayed steps run.
        AppLauncher.waitWhileTimePasses(() -> Screens.names(Screens.texts(main, R.id.menu_address_text)).contains("Lenina, 5"));
        assertEquals("Lenina, 5", OrderManager.getInstance().getActiveOrderInfo().getDeparture().getTitle());
    }

    /** A search that finds nothing leaves the suggestions of the one before it, and a tap on one of them picks it. */
    @Test
    public void aSuggestionLeftByASearchThatFindsNothingIsPicked() throws Exception {
        // No address is added first; the form opens on an empty list.
        FavoriteActivity screen = SideMenu.open("+7 900 700-00-01", R.id.side_menu_favorites, FavoriteActivity.class);
        screen.findViewById(R.id.favorite_action_button).performClick();
        TextView place = screen.findViewById(R.id.favorite_place_input);
        LinearLayout suggestions = screen.findViewById(R.id.favorite_suggestions);
        place.setText("lenina 1");
        // The first search's suggestions; the first one's text is kept for the final check.
        AppLauncher.waitFor(() -> suggestions.getChildCount() > 0);
        String first = ((TextView) suggestions.getChildAt(0)).getText().toString();

        place.setText("nowhere 1");
        // Waits two seconds of real time while waitFor keeps idling the main looper, so the
        // delayed search runs and handles its empty answer.
        long searched = System.currentTimeMillis() + 2000;   // the search after the typing's pause, which finds nothing
        AppLauncher.waitFor(() -> System.currentTimeMillis() > searched);
        // The row tapped is left over from the first search, and tapping it copies its text into
        // the place input.
        suggestions.getChildAt(0).performClick();
        assertEquals(first, place.getText().toString());
    }

    /** Signs in, opens the favourites from the side menu and adds the address there. */
    private static FavoriteActivity add(String phone, String place, String house) throws Exception {
        // The action button both opens the form and, once the form is filled, saves it.
        FavoriteActivity screen = SideMenu.open(phone, R.id.side_menu_favorites, FavoriteActivity.class);
        screen.findViewById(R.id.favorite_action_button).performClick();
        ((TextView) screen.findViewById(R.id.favorite_place_input)).setText(place);
        ((TextView) screen.findViewById(R.id.favorite_house_input)).setText(house);
        screen.findViewById(R.id.favorite_action_button).performClick();
        LinearLayout list = screen.findViewById(R.id.favorite_list);
        // The saved row appears only after the list is shown again.
        AppLauncher.waitFor(() -> list.isShown() && list.getChildCount() == 1);
        return screen;
    }

    private static String rowTitle(FavoriteActivity screen, int row) {
        LinearLayout list = screen.findViewById(R.id.favorite_list);
        // Reads the title of the given row in the favourites list.
        return ((TextView) list.getChildAt(row).findViewById(R.id.favorite_item_title)).getText().toString();
    }
}
