package location;

import javax.inject.Inject;
import javax.inject.Singleton;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.List;

import area.AreaUtils;
import cities.City;
import company.Company;
import component.AppComponent;
import geo.GeoPoint2;
import ru.zenrenix.taxophone.TaxophoneApplication;
import session.SessionManager;
import utils.LatLon;

/**
 * The device's location: the fix the screens obtained (the last one is kept in the "location"
 * preferences for the next run), the location sources the "settings" preferences allow, continuous
 * updates through Play services, and the city a point lies in.
 */
@Singleton
public class LocationProvider {
    private static final String LAT = "lat", LON = "lon", SETTINGS_REQUEST_TIME = "settings_request_time";

    private final SharedPreferences prefs;
    private final SharedPreferences settings;
    private Location location;
    private boolean cityConfirmed;
    /** A fix came that the main screen has not used yet. */
    private boolean newLocation;
    private FusedLocationProviderClient client;
    private LocationCallback callback;

    public static LocationProvider getInstance() {
        return AppComponent.getInstance().locationProvider();
    }

    @Inject
    LocationProvider() {
        Context context = TaxophoneApplication.instance();
        prefs = context.getSharedPreferences("location", Context.MODE_PRIVATE);
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** The fix obtained in this run, null before the first one. */
    public Location getLocation() {
        return location;
    }

    /** The latest fix known, from this run or an earlier one. */
    public Location getLastLocation() {
        if (location != null || !prefs.contains(LAT)) return location;
        Location last = new Location("saved");
        last.setLatitude(Double.longBitsToDouble(prefs.getLong(LAT, 0)));
        last.setLongitude(Double.longBitsToDouble(prefs.getLong(LON, 0)));
        return last;
    }

    public void setLocation(Location location) {
        this.location = location;
        newLocation = true;
        prefs.edit().putLong(LAT, Double.doubleToLongBits(location.getLatitude()))
                .putLong(LON, Double.doubleToLongBits(location.getLongitude())).apply();
    }

    /** The latest fix as a map point, null without one. */
    public GeoPoint2 getLastPoint() {
        Location last = getLastLocation();
        return last == null ? null : new GeoPoint2(last);
    }

    /** No fix is known, so the map starts at the company's center. */
    public boolean useCompanyCenter() {
        return getLastLocation() == null;
    }

    public boolean hasNewLocation() {
        return newLocation;
    }

    public void setHasNewLocation(boolean newLocation) {
        this.newLocation = newLocation;
    }

    public long getSettingsRequestTime() {
        return prefs.getLong(SETTINGS_REQUEST_TIME, 0);
    }

    public void setSettingsRequestTime(long time) {
        prefs.edit().putLong(SETTINGS_REQUEST_TIME, time).apply();
    }

    public void setCityConfirmed(boolean confirmed) {
        cityConfirmed = confirmed;
    }

    /** Forgets the fixes, the settings request and the city confirmation. */
    public void reset() {
        stopUpdates();
        location = null;
        cityConfirmed = false;
        prefs.edit().clear().apply();
    }

    public boolean isGpsUsed() {
        return settings.getBoolean("location_gps", true);
    }

    public boolean isGoogleSourceEnabled() {
        return settings.getBoolean("location_google", true);
    }

    public boolean isDeviceSourceEnabled() {
        return settings.getBoolean("location_device", true);
    }

    public boolean isYandexSourceEnabled() {
        return settings.getBoolean("location_yandex", false);
    }

    public boolean isCombinedSourceEnabled() {
        return settings.getBoolean("location_combined", false);
    }

    public boolean isSettingsResolutionEnabled() {
        return settings.getBoolean("location_settings_resolution", true);
    }

    /** Keeps the location up to date through Play services until stopUpdates. */
    @SuppressLint("MissingPermission")
    public void startUpdates() {
        if (callback != null) return;
        client = LocationServices.getFusedLocationProviderClient(TaxophoneApplication.instance());
        callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                if (result.getLastLocation() != null) setLocation(result.getLastLocation());
            }
        };
        LocationRequest request = new LocationRequest.Builder(isGpsUsed() ? Priority.PRIORITY_HIGH_ACCURACY
                : Priority.PRIORITY_BALANCED_POWER_ACCURACY, 10_000).build();
        client.requestLocationUpdates(request, callback, Looper.getMainLooper());
    }

    public void stopUpdates() {
        if (callback == null) return;
        client.removeLocationUpdates(callback);
        callback = null;
    }

    /** The last of the companies whose area holds the point, null if none; when enabledOnly, of enabled cities. */
    public Company findCompany(LatLon point, boolean enabledOnly) {
        Location location = new Location("");
        location.setLatitude(point.getLatitude());
        location.setLongitude(point.getLongitude());
        Company found = null;
        for (Company company : SessionManager.getInstance().getAllCompanies()) {
            if (AreaUtils.isInside(location, company, enabledOnly)) found = company;
        }
        return found;
    }

    /** The city whose area holds the point (the nearest one if several do), null if none. */
    public City findCity(double lat, double lng, List<City> cities) {
        City found = null;
        float nearest = Float.MAX_VALUE;
        for (City city : cities) {
            float distance = distanceTo(lat, lng, city);
            if (city.getInfo() != null && distance <= city.getInfo().getRadius() && distance < nearest) {
                found = city;
                nearest = distance;
            }
        }
        return found;
    }

    /** The city whose center is nearest to the point, null for no cities. */
    public City findNearestCity(double lat, double lng, List<City> cities) {
        City found = null;
        float nearest = Float.MAX_VALUE;
        for (City city : cities) {
            float distance = distanceTo(lat, lng, city);
            if (distance < nearest) {
                found = city;
                nearest = distance;
            }
        }
        return found;
    }

    private static float distanceTo(double lat, double lng, City city) {
        float[] result = new float[1];
        Location.distanceBetween(lat, lng, city.getCenter().getLatitude(), city.getCenter().getLongitude(), result);
        return result[0];
    }
}
