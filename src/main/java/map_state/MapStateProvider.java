package map_state;

import location.LocationProvider;

/**
 * The main map's state as the main screen reads it while the user touches, drags and waits for a
 * location: whether the map has loaded, whether the finger is up, whether the screen is still on
 * its first launch (no touch yet), and whether the crews are shown.
 */
public class MapStateProvider {
    private static MapStateProvider instance;

    private boolean mapLoaded;
    private boolean mapTouchReleased = true;
    private boolean firstLaunch = true;
    private boolean crewsShown;

    public static synchronized MapStateProvider getInstance() {
        if (instance == null) instance = new MapStateProvider();
        return instance;
    }

    public boolean isMapLoaded() {
        return mapLoaded;
    }

    public void setMapLoaded(boolean mapLoaded) {
        this.mapLoaded = mapLoaded;
    }

    public void setMapTouchReleased(boolean mapTouchReleased) {
        this.mapTouchReleased = mapTouchReleased;
    }

    public void setFirstLaunch(boolean firstLaunch) {
        this.firstLaunch = firstLaunch;
    }

    public void setCrewsShown(boolean crewsShown) {
        this.crewsShown = crewsShown;
    }

    /** A device location has arrived. */
    public boolean isLocationReceived() {
        return LocationProvider.getInstance().getLocation() != null;
    }

    /** The map still waits for the first location to place itself: the user has not touched it. */
    public boolean isWaitingForLocation() {
        return firstLaunch;
    }

    /** A drag may geocode the pin unless the crews are shown over the map. */
    public boolean isGeocodingAllowed() {
        return !crewsShown;
    }

    /** Back to the state of a new map: untouched, finger up, crews hidden; the map stays loaded. */
    public void reset() {
        mapTouchReleased = true;
        firstLaunch = true;
        crewsShown = false;
    }
}
