/*
 * Tests the city screen against the backend stub pointed at before each test. A tapped row saves
 * its city and leads on to the company screen. Saved addresses kept in the "addresses" preferences
 * become dynamic shortcuts once a city is chosen. cityChosenAt drives the location path: it turns
 * the "location_google" setting off, grants location permissions, starts the city screen from a
 * plain activity, and feeds a GPS fix to the shadow LocationManager. It then reads the city the
 * session holds, null when none was chosen.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import session.SessionManager;

/** The city screen lists the backend's cities; a tap or a location inside a city chooses it. */
@RunWith(RobolectricTestRunner.class)
public class SelectCityTest {
    /**
     * Used for the preferences, the permission grants and the system services the tests reach.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pointAtBackend() throws Exception {
        AppLauncher.pointAtBackend();
    }

    @Test
    public void aTappedCityIsSavedAndTheAppGoesOnToItsCompany() throws Exception {
        // The intent the launch reaches; it is then used to build the city screen.
        Intent cityChoice = AppLauncher.run(1);
        SelectCityActivity screen = Robolectric.buildActivity(SelectCityActivity.class, cityChoice).setup().get();
        // Idling lets the backend's city list load and bind before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<android.widget.TextView> rows = Screens.texts(screen, R.id.item_city_title);
        assertEquals("[Omsk, Tomsk, Novosibirsk, Barnaul]", Screens.names(rows));

        // Row 1 is Tomsk, by the order asserted just above.
        rows.get(1).performClick();
        // Feeds the intent the tap started back into AppLauncher.run, to follow the app to the
        // screen it reaches.
        Intent reached = AppLauncher.run(1, shadowOf(screen).getNextStartedActivity());

        assertEquals("ru.zenrenix.taxophone.view.activities.SelectVtmActivity", reached.getComponent().getClassName());
        assertEquals("Tomsk", SessionManager.getInstance().getCity().getName());
    }

    @Test
    public void theChosenCitysSavedAddressesBecomeShortcuts() throws Exception {
        AppLauncher.signIn("+7 900 000-00-31");
        // the client's saved addresses live on the device (SavedAddressesProvider); the backend has no endpoint for them
        app.getSharedPreferences("addresses", 0).edit().putString("saved",
                "[{\"id\": 7, \"title\": \"Home\", \"city_id\": 2}, {\"id\": 8, \"title\": \"Office\", \"city_id\": 1}]").commit();
        SelectCityActivity screen = Robolectric.buildActivity(SelectCityActivity.class, AppLauncher.run(1)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Screens.texts(screen, R.id.item_city_title).get(1).performClick();

        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // Shortcuts are set after the tap, not within it, so the test waits for them.
        AppLauncher.waitFor(() -> !shortcuts.getDynamicShortcuts().isEmpty());
        ShortcutInfo home = shortcuts.getDynamicShortcuts().get(0);
        // Only "Home" (city_id 2) is expected after Tomsk is tapped; "Office" (city_id 1) is left
        // out.
        assertEquals(1, shortcuts.getDynamicShortcuts().size());
        assertEquals("Home", home.getShortLabel().toString());
        // The default of 0 makes a missing extra fail the check.
        assertEquals(7L, home.getIntent().getLongExtra(InitialActivity.FAVORITE_ID, 0));
    }

    @Test
    public void aLocationInsideACityChoosesIt() throws Exception {
        assertEquals("Tomsk", cityChosenAt(56.49, 84.95));
    }

    @Test
    public void aLocationOutsideEveryCityLeavesTheChoiceOpen() throws Exception {
        // A point expected to lie outside every listed city, so the session's city stays null.
        assertNull(cityChosenAt(55.75, 37.62));
    }

    /** As the company screen opens it: the city the screen chooses from the device's fix. */
    private String cityChosenAt(double lat, double lon) throws Exception {
        AppLauncher.run(1);
        // Set before the screen opens, since the fix is given only through the platform
        // LocationManager below.
        app.getSharedPreferences("settings", 0).edit().putBoolean("location_google", false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A bare Activity acts as the caller, so the intent start() sends is recorded on its
        // shadow and can build the city screen.
        Activity companyScreen = Robolectric.buildActivity(Activity.class).setup().get();
        SelectCityActivity.start(companyScreen);
        Robolectric.buildActivity(SelectCityActivity.class, shadowOf(companyScreen).getNextStartedActivity()).setup();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The fix is stamped with the current time so it reads as a fresh one.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling delivers the fix to the screen's listener and lets it choose the city before the
        // session is read.
        shadowOf(Looper.getMainLooper()).idle();
        return SessionManager.getInstance().getCity() == null ? null : SessionManager.getInstance().getCity().getName();
    }
}
