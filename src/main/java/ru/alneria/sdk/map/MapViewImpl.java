/*
 * Map view backend contract: supply an Android View, accept the map once it is ready, and destroy
 * itself.
 */
package ru.alneria.sdk.map;

import android.view.View;

public interface MapViewImpl {
    void destroy();

    View getView();

    void onMapReady(MapSurfaceProvider mapSurfaceProvider, MapGestureRecognitionManager gestureRecognitionManager);
}
