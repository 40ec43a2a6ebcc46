package app.favorite;

import ride.RideStatus;

/**
 * Passed to FavoriteView.setMapMode. It receives the RideStatus of each selection.
 */
public interface FavoriteSelectionListener {
    void onSelected(RideStatus rideStatus);
}
