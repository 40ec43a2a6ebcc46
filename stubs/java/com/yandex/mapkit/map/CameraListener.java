// Stand-in for Yandex MapKit (a map engine and renderer, not served by Maven Central): told of each
// camera move.
package com.yandex.mapkit.map;

public interface CameraListener {

    void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason reason,
                                 boolean finished);
}
