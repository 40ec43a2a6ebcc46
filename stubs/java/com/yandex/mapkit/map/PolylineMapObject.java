// Stand-in for Yandex MapKit (a map engine and renderer, not served by Maven Central): a drawn line;
// keeps its geometry and stroke.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polyline;

public class PolylineMapObject extends MapObject {

    private final Polyline geometry;
    private int strokeColor;
    private float strokeWidth;
    private float turnRadius;

    PolylineMapObject(Polyline geometry) {
        this.geometry = geometry;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    public void setTurnRadius(float radius) {
        turnRadius = radius;
    }
}
