package ru.alneria.sdk.routing

import ru.alneria.sdk.Context
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel

/**
 * Route editing.
 */
class RouteEditor(nativeId: Long) : NativeObject(nativeId) {
    // Creates an empty proxy first, then lets the native side initialize it.
    constructor(context: Context) : this(0L) {
        _constructor(context)
    }

    /**
     * Parameters of routes shown in editor.
     */
    val routesInfo: RouteEditorRoutesInfo
        get() = _routesInfo()

    /**
     * Each read fetches a channel from native code; nothing is cached on this side.
     */
    val routesInfoChannel: StatefulChannel<RouteEditorRoutesInfo>
        get() = _routesInfoChannel()

    /**
     * Index of the active route.
     */
    val activeRouteIndex: RouteIndex
        get() = _activeRouteIndex()

    /**
     * Like routesInfoChannel, every access calls into native code.
     */
    val activeRouteIndexChannel: StatefulChannel<RouteIndex>
        get() = _activeRouteIndexChannel()

    /**
     * Set the active route index.
     */
    external fun setActiveRouteIndex(index: RouteIndex)

    /**
     * Set the route parameters of the editor.
     */
    external fun setRouteParams(routeParams: RouteParams)

    /**
     * Called only from the secondary constructor, while the proxy id is still 0.
     */
    private external fun _constructor(context: Context)

    private external fun _routesInfo(): RouteEditorRoutesInfo

    private external fun _routesInfoChannel(): StatefulChannel<RouteEditorRoutesInfo>

    private external fun _activeRouteIndex(): RouteIndex

    private external fun _activeRouteIndexChannel(): StatefulChannel<RouteIndex>
}
