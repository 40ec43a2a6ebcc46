package area;

import android.location.Location;

import cities.City;
import company.Company;
import helpers.GeoUtils;
import session.SessionManager;

/** Whether a point lies in the served area: the areas of the session's cities, or of a company's. */
public class AreaUtils {

    /** The point lies in the area of one of the cities the backend serves. */
    public static boolean isInsideArea(double lat, double lng) {
        for (City city : SessionManager.getInstance().getCities(false)) {
            if (GeoUtils.isPointInCity(lat, lng, city.getCenter(), city.getInfo())) return true;
        }
        return false;
    }

    /** The fix lies in the area of one of the company's cities; when enabledOnly, of an enabled one. */
    public static boolean isInside(Location location, Company company, boolean enabledOnly) {
        for (City city : company.getCities()) {
            if ((!enabledOnly || city.isEnabled()) && GeoUtils.isWithinRadius(location, city, enabledOnly)) return true;
        }
        return false;
    }
}
