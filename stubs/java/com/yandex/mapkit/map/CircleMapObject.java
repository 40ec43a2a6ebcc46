// Stand-in for Yandex MapKit (a map engine and renderer, not served by Maven Central): a drawn circle;
// keeps its geometry, stroke and fill.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;

public class CircleMapObject extends MapObject {

    private Circle geometry;
    private final int strokeColor;
    private final float strokeWidth;
    private int fillColor;

    CircleMapObject(Circle geometry, int strokeColor, float strokeWidth, int fillColor) {
        this.geometry = geometry;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.fillColor = fillColor;
    }

    public void setGeometry(Circle geometry) {
        this.geometry = geometry;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }
}
