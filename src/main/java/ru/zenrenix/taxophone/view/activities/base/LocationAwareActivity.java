/*
 * Answers where the user is relative to the current point and company, using the last device
 * location and the session's cities and companies. getCurrentPoint is the core: it picks the city
 * nearest to a usable location, or the session's current city when the location is missing or has
 * a zero coordinate. Most checks compare that point with a list from SessionManager.
 * isLocationOutsidePoint gates the nearby-company and matching-point lookups, so those return null
 * or false while the location lies inside the current city's radius. The resumed flag follows
 * onResume and onPause, so callers can ask whether the screen is in the foreground.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

import area.AreaUtils;
import session.SessionManager;
import helpers.GeoUtils;
import location.LocationProvider;
import cities.City;
import company.Company;
import ordering.OrderManager;

public class LocationAwareActivity extends PermissionActivity {
    /**
     * Set true in onResume and false in onPause; it is false before the first resume.
     */
    private boolean resumed;

    /**
     * Returns a null or empty input as it is. Otherwise it builds a new list of the non-null
     * enabled cities, so [A enabled, null, B disabled] becomes [A].
     */
    private List<City> filterEnabledPoints(List<City> points) {
        if (points == null || points.isEmpty()) {
            return points;
        }

        List<City> filteredPoints = new ArrayList<>();

        for (City point : points) {
            if (point != null && point.isEnabled()) {
                filteredPoints.add(point);
            }
        }
        return filteredPoints;
    }

    /**
     * Companies are looked up for the point from getCurrentPoint, so the result follows the device
     * location when there is one.
     */
    private List<Company> getNearbyList() {
        City currentCity = getCurrentPoint();

        return SessionManager.getInstance().getNearbyCompanies(currentCity);
    }

    private City getCurrentPoint() {
        Location location = LocationProvider.getInstance().getLastLocation();

        City city;

        // A latitude or longitude of exactly 0.0 counts as no fix, the same rule hasLocation uses.
        if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
            final double lat = location.getLatitude();
            final double lng = location.getLongitude();
            // The nearest city is searched in getCities(false), not in the list getCities(true)
            // returns.
            city = LocationProvider.getInstance().findNearestCity(lat, lng, SessionManager.getInstance().getCities(false));
        } else {
            city = SessionManager.getInstance().getCurrentCity();
        }

        return city;
    }

    public boolean isScreenActive() {
        return resumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    public boolean isCurrentTaxiCompany(Company company) {
        // Equality with the session's current company decides the result; a null company is never
        // current.
        return company != null && company.equals(SessionManager.getInstance().getCurrentCompany());
    }

    /** The app may move to the company found for the departure: no order is being made. */
    protected boolean canSwitchTaxiCompany(Company company) {
        // True when there is a company, no order is in progress, and the current company does not
        // serve the departure. With no departure address servesDeparture returns false, so the
        // switch is allowed.
        return company != null && !OrderManager.getInstance().isOrderInProgress() && !servesDeparture(SessionManager.getInstance().getCurrentCompany());
    }

    /** The company serves the order's departure (a company is offered only where the current one does not). */
    protected boolean servesDeparture(Company company) {
        addresses.RideStatus departure = OrderManager.getInstance().getDepartureAddressValue();
        if (company == null || departure == null) return false;
        // A Location with an empty provider name only carries the departure coordinates into the
        // area test.
        Location location = new Location("");
        location.setLatitude(departure.getLatitude());
        location.setLongitude(departure.getLongitude());
        return AreaUtils.isInside(location, company, true);
    }

    /** The company to move to, null when it is the current one already. */
    protected Company getSwitchableTaxiCompany(Company company) {
        // A null input also gives null.
        return company == null || isCurrentTaxiCompany(company) ? null : company;
    }

    /** The client is asked before the app moves to a company of another name. */
    protected boolean isCompanyChangeConfirmationNeeded(String companyName) {
        Company current = SessionManager.getInstance().getCurrentCompany();
        // With no current company nothing is asked. TextUtils.equals treats two nulls as equal, so
        // a null name against a current company with a null name asks nothing either.
        return current != null && !TextUtils.equals(current.getName(), companyName);
    }

    protected boolean hasLocation() {
        Location location = LocationProvider.getInstance().getLastLocation();
        return location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0;
    }

    /*
        Проверяет, что местоположение вне текущей точки
        и определённая по нему точка недоступна.
    */
    protected boolean isCurrentPointUnavailable() {
        // With no location, or inside the current point's radius, the point counts as available.
        if (!isLocationOutsidePoint()) {
            return false;
        }

        City currentCity = getCurrentPoint();
        List<City> available = SessionManager.getInstance().getCities(true);

        // A null or empty list of cities gives false, not "unavailable".
        return (available != null && !available.isEmpty()) && !available.contains(currentCity);
    }

    /*
        Ищет среди точек точку с тем же названием,
        что и определённая по местоположению.
    */
    protected City findMatchingPoint() {
        // Three tries in order: a default city with the same name ignoring case, then any city
        // with that name, then the located city itself if it is in the list. For example, located
        // "Omsk" with the list [omsk not default, OMSK default] gives OMSK.
        City actualPoint = null;

        if (isLocationOutsidePoint()) {
            City existsPoint = getCurrentPoint();

            if (existsPoint != null) {
                List<City> availablePoints = SessionManager.getInstance().getCities(false);

                if (availablePoints != null && !availablePoints.isEmpty()) {
                    for (City next : availablePoints) {
                        if (next.getName().equalsIgnoreCase(existsPoint.getName()) && next.isDefault()) {
                            actualPoint = next;
                            break;
                        }
                    }

                    if (actualPoint == null) {
                        for (City next : availablePoints) {
                            if (next.getName().equalsIgnoreCase(existsPoint.getName())) {
                                actualPoint = next;
                                break;
                            }
                        }
                    }

                    if (actualPoint == null) {
                        if (availablePoints.contains(existsPoint)) {
                            actualPoint = existsPoint;
                        }
                    }
                }
            }
        }
        return actualPoint;
    }

    protected City getAvailablePoint(City point) {
        City actualPoint = null;
        List<City> availablePoints = SessionManager.getInstance().getCities(true);

        if (availablePoints != null && !availablePoints.isEmpty()) {
            // The point comes back only when getCities(true) contains it; otherwise the result is
            // null, including when that list is empty.
            if (availablePoints.contains(point)) {
                actualPoint = point;
            }
        }
        return actualPoint;
    }

    /*
        Возвращает единственную ближайшую компанию, если определённая
        по местоположению точка не входит в точки текущей компании.
    */
    protected Company getUniqueNearbyPoint() {
        // Only exactly one nearby company is returned; none or several give null, and
        // shouldShowNearbyHint covers two or more.
        Company uniqueNearby = null;

        if (isLocationOutsidePoint()) {
            Company union = SessionManager.getInstance().getCurrentCompany();

            if (union != null) {
                City point = getCurrentPoint();

                if (point != null) {
                    List<City> points = filterEnabledPoints(union.getCities());

                    if (!points.contains(point)) {
                        List<Company> nearbyCompanies = getNearbyList();

                        if (nearbyCompanies.size() == 1) {
                            uniqueNearby = nearbyCompanies.get(0);
                        }
                    }
                }
            }
        }

        return uniqueNearby;
    }

    protected boolean shouldShowNearbyHint() {
        boolean shouldShow = false;

        if (isLocationOutsidePoint()) {
            Company union = SessionManager.getInstance().getCurrentCompany();

            if (union != null) {
                City point = getCurrentPoint();

                if (point != null) {
                    List<City> points = filterEnabledPoints(union.getCities());

                    if (!points.contains(point)) {
                        List<Company> nearbyCompanies = getNearbyList();

                        // Paired with getUniqueNearbyPoint: one nearby company gives a company to
                        // offer, two or more give a hint, and zero gives neither.
                        shouldShow = nearbyCompanies.size() >= 2;
                    }
                }
            }
        }
        return shouldShow;
    }

    protected boolean isPointChanged(City point) {
        // No point while a location exists counts as a change; otherwise a change needs both
        // points present and unequal.
        if (point == null && hasLocation()) {
            return true;
        }

        City currentPoint = SessionManager.getInstance().getCurrentCity();

        return point != null && currentPoint != null && !currentPoint.equals(point);
    }

    protected boolean hasMultipleNearby() {
        boolean multiple = false;
        City currentPoint = getCurrentPoint();

        if (currentPoint == null) {
            currentPoint = SessionManager.getInstance().getCurrentCity();
        }

        if (currentPoint != null) {
            // Uses getCityCompanies, not the getNearbyCompanies lookup behind the two methods
            // above.
            List<Company> nearbyCompanies = SessionManager.getInstance().getCityCompanies(currentPoint);
            multiple = nearbyCompanies != null && nearbyCompanies.size() > 1;
        }
        return multiple;
    }

    /*
        Проверяет, что среди включённых точек текущей компании
        нет точки с таким названием.
    */
    protected boolean isNameUnique(final String name) {
        // False for a null or empty name, for no current company, or for a company with no cities.
        // True only when no enabled city shares the name ignoring case: "moscow" against an
        // enabled "Moscow" gives false, and against a disabled "Moscow" gives true.
        boolean unique = false;

        if (name == null || name.isEmpty()) {
            return false;
        }

        Company company = SessionManager.getInstance().getCurrentCompany();

        if (company != null) {
            List<City> points = company.getCities();

            if (points != null && !points.isEmpty()) {
                unique = true;
                for (City j : points) {
                    if (j != null && j.isEnabled()) {
                        if (j.getName() != null) {
                            if (j.getName().equalsIgnoreCase(name)) {
                                unique = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return unique;
    }

    protected boolean isLocationOutsidePoint() {
        boolean isOutside = false;

        if (hasLocation()) {
            Location location = LocationProvider.getInstance().getLastLocation();
            if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
                City currentPoint = SessionManager.getInstance().getCurrentCity();

                if (currentPoint != null) {
                    // With a current city, outside means beyond its radius; without one, outside
                    // means not inside the area AreaUtils tests.
                    isOutside = !GeoUtils.isWithinRadius(location, currentPoint, false);
                } else {
                    isOutside = !AreaUtils.isInsideArea(location.getLatitude(), location.getLongitude());
                }
            }
        }

        return isOutside;
    }

    protected Intent createFavoriteIntent(long id) {
        // InitialActivity is started in a new task with the VIEW action and the favorite's id
        // under FAVORITE_ID.
        Intent intent = new Intent(this, InitialActivity.class);
        intent.setAction("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("FAVORITE_ID", id);

        return intent;
    }

    /*
        Проверка на недоступность данной точки.
    */
    protected boolean isPointUnavailable(City point) {
        boolean unavailable = false;
        // As in isCurrentPointUnavailable, a null or empty list means the point is not treated as
        // unavailable.
        List<City> available = SessionManager.getInstance().getCities(true);

        if (available != null && !available.isEmpty()) {
            unavailable = !available.contains(point);
        }
        return unavailable;
    }
}
