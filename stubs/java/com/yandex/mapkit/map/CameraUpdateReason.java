// Stand-in for Yandex MapKit (a map engine and renderer, not served by Maven Central): why the camera
// moved.
package com.yandex.mapkit.map;

public enum CameraUpdateReason { GESTURES, APPLICATION }
