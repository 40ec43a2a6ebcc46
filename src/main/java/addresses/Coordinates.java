package addresses;

import utils.LatLon;

/** A point whose coordinates can be set, such as an address placed on the city centre when it has none. */
public interface Coordinates extends LatLon {
    void setLatitude(double latitude);

    void setLongitude(double longitude);
}
