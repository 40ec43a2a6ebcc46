// Stand-in for Yandex MapKit (a map engine and renderer, not served by Maven Central): a circle, centre
// and radius in metres.
package com.yandex.mapkit.geometry;

public class Circle {

    private final Point center;
    private final float radius;

    public Circle(Point center, float radius) {
        this.center = center;
        this.radius = radius;
    }

    public Point getCenter() {
        return center;
    }

    public float getRadius() {
        return radius;
    }
}
