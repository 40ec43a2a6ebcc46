// Stand-in for Yandex MapKit (a map engine and renderer, not served by Maven Central): a box between
// its south-west and north-east corners.
package com.yandex.mapkit.geometry;

public class BoundingBox {

    private final Point southWest;
    private final Point northEast;

    public BoundingBox(Point southWest, Point northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public Point getSouthWest() {
        return southWest;
    }

    public Point getNorthEast() {
        return northEast;
    }
}
