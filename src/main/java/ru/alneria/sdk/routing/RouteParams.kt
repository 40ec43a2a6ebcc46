package ru.alneria.sdk.routing

/**
 * Route parameters.
 *
 * @property startPoint Start point.
 * @property finishPoint Finish point.
 * @property routeOptions Options of route.
 * @property intermediatePoints Intermediate points.
 */
data class RouteParams(
    val startPoint: RouteSearchPoint,
    val finishPoint: RouteSearchPoint,
    val routeOptions: RouteOptions = RouteOptions(),
    val intermediatePoints: List<RouteSearchPoint> = emptyList(),
)
