package ru.alneria.sdk.routing

/**
 *  Parameters of routes shown in editor.
 *
 * @property routes Routes.
 * @property routeParams Parameters of the routes.
 */
data class RouteEditorRoutesInfo(
    val routes: List<TrafficRoute>,
    val routeParams: RouteParams,
)
