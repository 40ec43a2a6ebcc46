/*
 * Wraps a native route map object: each public property forwards to a private external function on
 * every access, and this class keeps no fields of its own. So a value read after a set comes back
 * from native code, not from a Kotlin copy.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.routing.RouteDistance
import ru.alneria.sdk.routing.RouteIndex
import ru.alneria.sdk.routing.TrafficRoute

public class RouteMapObject : MapObject {
    public constructor(ptr: Long) : super(ptr)

    /**
     * Runs the pointer constructor with 0L first, then hands the route, active flag and index to
     * the native _constructor, which can only be called once the instance exists.
     */
    public constructor(route: TrafficRoute, active: Boolean, index: RouteIndex) : this(0L) {
        this._constructor(route, active, index)
    }

    /**
     * Nothing is cached: each get calls _passedDistance and each set calls _setPassedDistance, and
     * passedDistanceChannel is fetched separately through its own external call.
     */
    public var passedDistance: RouteDistance
        get() = this._passedDistance()
        set(passedDistance) = this._setPassedDistance(passedDistance)

    public val passedDistanceChannel: StatefulChannel<RouteDistance>
        get() = this._passedDistanceChannel()

    public val route: TrafficRoute
        get() = this._route()

    public val routeIndex: RouteIndex
        get() = this._routeIndex()

    /**
     * Same pattern as passedDistance: isActive forwards reads and writes to native code, and
     * isActiveChannel is a separate external call.
     */
    public var isActive: Boolean
        get() = this._isActive()
        set(active) = this._setActive(active)

    public val isActiveChannel: StatefulChannel<Boolean>
        get() = this._isActiveChannel()

    private external fun _constructor(
        route: TrafficRoute,
        active: Boolean,
        index: RouteIndex
    )

    private external fun _passedDistance(): RouteDistance

    private external fun _setPassedDistance(distance: RouteDistance)

    private external fun _passedDistanceChannel(): StatefulChannel<RouteDistance>

    private external fun _route(): TrafficRoute

    private external fun _routeIndex(): RouteIndex

    private external fun _isActive(): Boolean

    private external fun _setActive(active: Boolean)

    private external fun _isActiveChannel(): StatefulChannel<Boolean>
}
