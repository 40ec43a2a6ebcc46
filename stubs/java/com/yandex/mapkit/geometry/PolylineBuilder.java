// Stand-in for Yandex MapKit (a map engine and renderer, not served by Maven Central): collects points
// into a Polyline.
package com.yandex.mapkit.geometry;

import java.util.ArrayList;
import java.util.List;

public class PolylineBuilder {

    private final List<Point> points = new ArrayList<>();

    public void append(Point point) {
        points.add(point);
    }

    public Polyline build() {
        return new Polyline(points);
    }
}
