package app.geo;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import area.AreaUtils;
import settings.AppSettings;

/** The geocoding keys of the company's customization, and the area it serves. */
public final class GeoConfig {
    private GeoConfig() {
    }

    /** The key of the map maker's geocoder ("geo_api_key"), null without one. */
    public static String getApiKey() {
        return string("geo_api_key");
    }

    /** The region searches are limited to ("geo_region"), null for any. */
    public static String getRegion() {
        return string("geo_region");
    }

    public static boolean isInsideServiceArea(LatLng point) {
        return point != null && AreaUtils.isInsideArea(point.latitude, point.longitude);
    }

    private static String string(String key) {
        JsonObject customization = AppSettings.getInstance().getCustomization();
        return customization != null && customization.has(key) ? customization.get(key).getAsString() : null;
    }
}
