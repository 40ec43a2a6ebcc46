/*
 * Receives the RideStatus of a selection; FavoriteView.setMapMode takes one together with a map
 * listener.
 */
package app.favorite;

import addresses.RideStatus;

public interface FavoriteSelectionListener {
    void onSelected(RideStatus rideStatus);
}
