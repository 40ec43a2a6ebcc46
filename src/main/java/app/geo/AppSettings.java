package app.geo;

import android.location.Location;

import com.google.gson.JsonObject;

import cities.City;
import geo.GeoPoint2;
import location.LocationProvider;
import map.MapPreferences;
import ordering.OrderManager;
import session.SessionManager;

/**
 * What the geocoding requests send: the session, the device, the point searched around (the
 * device's position, else the chosen city's centre) and the city's radius.
 */
public final class AppSettings {
    private AppSettings() {
    }

    /** The company's customization is loaded, so the geocoding settings are known. */
    public static boolean isConfigured() {
        return settings.AppSettings.getInstance().isLoaded();
    }

    public static double getLatitude() {
        GeoPoint2 point = searchPoint();
        return point != null ? point.getLatitude() : 0.0d;
    }

    public static double getLongitude() {
        GeoPoint2 point = searchPoint();
        return point != null ? point.getLongitude() : 0.0d;
    }

    /** The device's own latitude, 0.0 without a fix. */
    public static double getRawLatitude() {
        Location location = LocationProvider.getInstance().getLastLocation();
        return location != null ? location.getLatitude() : 0.0d;
    }

    /** The device's own longitude, 0.0 without a fix. */
    public static double getRawLongitude() {
        Location location = LocationProvider.getInstance().getLastLocation();
        return location != null ? location.getLongitude() : 0.0d;
    }

    public static String getSessionId() {
        return SessionManager.getInstance().getSessionId();
    }

    public static String getDeviceId() {
        return OrderManager.getInstance().getDeviceId();
    }

    /** The chosen city's radius in metres, 0 before a city is chosen. */
    public static int getRadius() {
        City city = SessionManager.getInstance().getCity();
        return city != null && city.getInfo() != null ? (int) city.getInfo().getRadius() : 0;
    }

    /** The company searches addresses on its own server ("server_search_enabled"). */
    public static boolean isServerSearchEnabled() {
        JsonObject customization = settings.AppSettings.getInstance().getCustomization();
        return customization != null && customization.has("server_search_enabled")
                && customization.get("server_search_enabled").getAsBoolean();
    }

    private static GeoPoint2 searchPoint() {
        GeoPoint2 point = MapPreferences.getInstance().getLastPosition();
        return point != null ? point : MapPreferences.getInstance().getDefaultPosition();
    }
}
