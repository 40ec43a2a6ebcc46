// Stand-in for Yandex MapKit (a map engine and renderer, not served by Maven Central): told when a map
// object is tapped.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public interface MapObjectTapListener {

    boolean onMapObjectTap(MapObject mapObject, Point point);
}
