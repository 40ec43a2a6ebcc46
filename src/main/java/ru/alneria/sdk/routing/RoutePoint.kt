/*
 * Marks a point on a route by a single RouteDistance value.
 */
package ru.alneria.sdk.routing

data class RoutePoint(
    val distance: RouteDistance,
)
