/*
 * Exposes a route point shown on the map as a native-backed MapObject. Its only constructor takes
 * a pointer, so each instance comes from an existing native handle. Every property reads through a
 * private external call, and point is the only one that can be written.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.routing.RouteIndex
import ru.alneria.sdk.routing.RoutePoint
import ru.alneria.sdk.routing.TrafficRoute

public class RoutePointMapObject : MapObject {
    public constructor(ptr: Long) : super(ptr)

    public val kind: RoutePointKind
        get() = this._kind()

    /**
     * Setting point calls _setPoint, and pointChannel is fetched by its own native call.
     */
    public var point: GeoPoint
        get() = this._point()
        set(point) = this._setPoint(point)

    public val pointChannel: StatefulChannel<GeoPoint>
        get() = this._pointChannel()

    public val route: TrafficRoute
        get() = this._route()

    public val routeIndex: RouteIndex
        get() = this._routeIndex()

    public val routePoint: RoutePoint
        get() = this._routePoint()

    private external fun _kind(): RoutePointKind

    private external fun _point(): GeoPoint

    private external fun _setPoint(point: GeoPoint)

    private external fun _pointChannel(): StatefulChannel<GeoPoint>

    private external fun _route(): TrafficRoute

    private external fun _routeIndex(): RouteIndex

    private external fun _routePoint(): RoutePoint
}
