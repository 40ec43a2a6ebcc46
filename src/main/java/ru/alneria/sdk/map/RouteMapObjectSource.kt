/*
 * A Source of route map objects whose membership is changed by the native addObject, removeObject
 * and clear. Each read of objects calls native code instead of returning a Kotlin list.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Context

public class RouteMapObjectSource : Source {
    public constructor(ptr: Long) : super(ptr)

    /**
     * Omitting routeVisualizationType gives NORMAL, and the native setup runs after the 0L pointer
     * constructor.
     */
    public constructor(
        context: Context,
        routeVisualizationType: RouteVisualizationType = RouteVisualizationType.NORMAL
    ) : this(0L) {
        this._constructor(context, routeVisualizationType)
    }

    public val objects: List<RouteMapObject>
        get() = this._objects()

    public external fun addObject(mapObject: RouteMapObject)

    public external fun removeObject(mapObject: RouteMapObject)

    public external fun clear()

    private external fun _constructor(context: Context, routeVisualizationType: RouteVisualizationType)

    private external fun _objects(): List<RouteMapObject>
}
