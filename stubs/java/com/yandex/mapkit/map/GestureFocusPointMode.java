// Stand-in for Yandex MapKit (a map engine and renderer, not served by Maven Central): which gestures
// keep the focus point in place.
package com.yandex.mapkit.map;

public enum GestureFocusPointMode { AFFECTS_ALL_GESTURES }
