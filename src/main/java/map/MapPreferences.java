package map;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.gson.JsonObject;

import cities.City;
import geo.GeoPoint2;
import helpers.GeoUtils;
import location.LocationProvider;
import ru.zenrenix.taxophone.TaxophoneApplication;
import session.SessionManager;
import settings.AppSettings;

/**
 * The map's settings: the provider the company picked, zoom limits and flags from the company's
 * customization (each read with its default), the default position from the chosen city, and
 * whether the Yandex key has been handed to MapKit (kept in the "map" preferences).
 */
public class MapPreferences {
    public enum MapProvider { GOOGLE, GOOGLE_SATELLITE, YANDEX, OSM, CUSTOM, DOUBLE_GIS, DOUBLE_GIS_VECTOR }

    private static final String API_KEY_SET = "api_key_set";
    private static MapPreferences instance;

    private final SharedPreferences prefs;

    public static synchronized MapPreferences getInstance() {
        if (instance == null) instance = new MapPreferences();
        return instance;
    }

    private MapPreferences() {
        prefs = TaxophoneApplication.instance().getSharedPreferences("map", Context.MODE_PRIVATE);
    }

    /** The customization's "map_provider" (a MapProvider name, any case), else GOOGLE. */
    public MapProvider getMapProvider() {
        String name = getString("map_provider");
        for (MapProvider provider : MapProvider.values()) {
            if (provider.name().equalsIgnoreCase(name)) return provider;
        }
        return MapProvider.GOOGLE;
    }

    public boolean hasZoomLimits() {
        return getBoolean("map_zoom_limited", false);
    }

    public int getMinZoom() {
        return getInt("map_min_zoom", 3);
    }

    public int getMaxZoom() {
        return getInt("map_max_zoom", 19);
    }

    public float getDefaultZoom() {
        return getInt("map_default_zoom", 16);
    }

    /** The zoom the map returns to when reset. */
    public float getResetZoom() {
        return getDefaultZoom();
    }

    public boolean isBoundsCorrectionDisabled() {
        return getBoolean("map_bounds_correction_disabled", false);
    }

    public boolean isMarkersLabelEnabled(boolean defaultValue) {
        return getBoolean("map_markers_label_enabled", defaultValue);
    }

    public boolean canShowTimeInPin(boolean defaultValue) {
        return getBoolean("map_time_in_pin", defaultValue);
    }

    /** The centre of the chosen city, null before one is chosen. */
    public GeoPoint2 getDefaultPosition() {
        City city = SessionManager.getInstance().getCity();
        return city == null || city.getCenter() == null ? null
                : new GeoPoint2(city.getCenter().getLatitude(), city.getCenter().getLongitude());
    }

    /** The device's last known position, null when there is none. */
    public GeoPoint2 getLastPosition() {
        Location location = LocationProvider.getInstance().getLastLocation();
        return location == null ? null : new GeoPoint2(location.getLatitude(), location.getLongitude());
    }

    /**
     * The device is within the chosen city's taxi radius (only an enabled city's, with enabledOnly);
     * with no known location or city it is taken as within.
     */
    public boolean isInTaxiRadius(boolean enabledOnly) {
        Location location = LocationProvider.getInstance().getLastLocation();
        City city = SessionManager.getInstance().getCity();
        return location == null || city == null || GeoUtils.isWithinRadius(location, city, enabledOnly);
    }

    /** The latitude of the last known position, 0.0 without one. */
    public double getLatitude() {
        GeoPoint2 position = getLastPosition();
        return position != null ? position.getLatitude() : 0.0d;
    }

    /** The longitude of the last known position, 0.0 without one. */
    public double getLongitude() {
        GeoPoint2 position = getLastPosition();
        return position != null ? position.getLongitude() : 0.0d;
    }

    public boolean isApiKeySet() {
        return prefs.getBoolean(API_KEY_SET, false);
    }

    public void setApiKeySet(boolean set) {
        prefs.edit().putBoolean(API_KEY_SET, set).apply();
    }

    private JsonObject customization() {
        JsonObject customization = AppSettings.getInstance().getCustomization();
        return customization != null ? customization : new JsonObject();
    }

    private String getString(String key) {
        return customization().has(key) ? customization().get(key).getAsString() : null;
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return customization().has(key) ? customization().get(key).getAsBoolean() : defaultValue;
    }

    private int getInt(String key, int defaultValue) {
        return customization().has(key) ? customization().get(key).getAsInt() : defaultValue;
    }
}
