package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cities.City;
import company.Company;
import crews.CrewsProvider;
import ordering.OrderManager;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import session.SessionManager;

/** The main screen shows the map of the company's provider, with the free cars. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainMapTest {
    @After
    public void endOrder() {
        AppLauncher.endOrder();
    }

    /** Signs the phone in with the company whose map is the given provider, and opens the main screen the launcher reaches. */
    static MainActivity mainScreen(String phone, String provider) throws Exception {
        ordering.OrderManager.getInstance().getActiveOrderInfo().clearAddresses();   // the app starts with no pickup (endOrder keeps an earlier test's)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        AppLauncher.signIn(phone);
        SessionManager session = SessionManager.getInstance();
        City city = session.getDefaultCity();
        session.setCity(city);
        for (Company company : session.getCompaniesForCity(city)) {
            if (company.getCustomization() != null && provider.equals(company.getCustomization().get("map_provider").getAsString())) session.setCompany(company);
        }
        session.saveSettings();
        return (MainActivity) MainMenuTest.start(AppLauncher.run(1));
    }

    /** The osmdroid map the screen shows. */
    static MapView osmMap(MainActivity screen) throws InterruptedException {
        MapView[] map = new MapView[1];
        AppLauncher.waitWhileTimePasses(() -> (map[0] = find(screen.findViewById(R.id.main_activity_map_view_container))) != null);
        return map[0];
    }

    private static MapView find(View v) {
        if (v instanceof MapView) return (MapView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            MapView map = find(((ViewGroup) v).getChildAt(i));
            if (map != null) return map;
        }
        return null;
    }

    /** The map's point under the tip of the pin as it is drawn (the bottom of its base). */
    static org.osmdroid.api.IGeoPoint pinPoint(MainActivity screen, MapView map) {
        View base = screen.findViewById(R.id.pin_base);
        int[] tip = new int[2], origin = new int[2];
        base.getLocationOnScreen(tip);
        map.getLocationOnScreen(origin);
        return map.getProjection().fromPixels(tip[0] - origin[0] + base.getWidth() / 2, tip[1] - origin[1] + base.getHeight());
    }

    /** The map's markers of that id. */
    static int markers(MapView map, int id) {
        int count = 0;
        for (Object overlay : map.getOverlays()) {
            if (overlay instanceof Marker && String.valueOf(id).equals(((Marker) overlay).getId())) count++;
        }
        return count;
    }

    @Test
    public void theMapShowsTheFreeCarsAndTheirCount() throws Exception {
        MainActivity screen = mainScreen("+7 900 300-00-01", "OSM");
        MapView map = osmMap(screen);
        TextView count = screen.findViewById(R.id.crews_count);

        AppLauncher.waitWhileTimePasses(() -> CrewsProvider.getInstance().getAvailableCrews() != null
                && count.getText().toString().equals(String.valueOf(CrewsProvider.getInstance().getAvailableCrews().size())));
        assertTrue(CrewsProvider.getInstance().getAvailableCrews().size() > 0 && screen.findViewById(R.id.show_available_crews_button).isShown());
        AppLauncher.waitWhileTimePasses(() -> crewMarkers(map) == CrewsProvider.getInstance().getCrews().size());
        assertTrue(screen.findViewById(R.id.taxi_company_news_available_icon).isShown());
    }

    /** The location button: the device's fix (through Play services' stand-in) becomes the pickup, the house there, and the map brings the pin's tip to it. */
    @Test
    @Config(shadows = PlayServicesLocation.class, instrumentedPackages = "com.google.android.gms.location")
    public void theLocationButtonTakesThePickupAndTheMapToTheDevicesFix() throws Exception {
        MainActivity screen = mainScreen("+7 900 300-00-04", "OSM");
        MapView map = osmMap(screen);
        MainMenuTest.settle();
        Location fix = locate(screen, 54.98 - 0.028 * 9 / 59, 73.377 + 0.016 * 9 / 59, "Karla Marksa avenue, 10");   // stubs/backend streets.json
        assertEquals(fix.getLatitude(), pinPoint(screen, map).getLatitude(), 1e-4);
        assertEquals(fix.getLongitude(), pinPoint(screen, map).getLongitude(), 1e-4);
    }

    /** The device's fix at (lat, lon) (through Play services' stand-in) taken by the location button: the pickup becomes the house given. */
    static Location locate(MainActivity screen, double lat, double lon, String house) throws InterruptedException {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);

        Screens.tap(screen.findViewById(R.id.current_location_button_clickable));
        AppLauncher.waitWhileTimePasses(() -> OrderManager.getInstance().getDepartureAddressValue() != null
                && house.equals(OrderManager.getInstance().getDepartureAddressValue().getTitle()));
        MainMenuTest.settle();
        return fix;
    }

    /** The map's crew markers (positive ids). */
    static int crewMarkers(MapView map) {
        int count = 0;
        for (Object overlay : map.getOverlays()) {
            if (overlay instanceof Marker && ((Marker) overlay).getId() != null && !((Marker) overlay).getId().startsWith("-")) count++;
        }
        return count;
    }
}
