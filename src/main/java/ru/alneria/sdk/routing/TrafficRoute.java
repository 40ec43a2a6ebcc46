/*
 * Wraps a native route: private native accessors back the public getters for length and
 * intermediate points, while point lookups and duration estimates call native code directly.
 */
package ru.alneria.sdk.routing;

import java.util.List;

import ru.alneria.sdk.Duration;
import ru.alneria.sdk.NativeObject;

public final class TrafficRoute extends NativeObject {
    public TrafficRoute(long nativeId) {
        super(nativeId);
    }

    private final native List<RoutePoint> _intermediatePoints();

    private final native RouteDistance _length();

    /**
     * Takes a point on this route and is answered entirely by native code.
     */
    public final native SegmentGeoPoint calculateGeoPoint(RoutePoint routePoint);

    public final native Duration estimatedRouteDuration(RoutePoint routePoint);

    /**
     * Промежуточные точки маршрута
     */
    public final List<RoutePoint> getIntermediatePoints() {
        // Queries native code on every call; nothing is cached on the Java side.
        return this._intermediatePoints();
    }

    /**
     * Длина маршрута
     */
    public final RouteDistance getLength() {
        return this._length();
    }
}
