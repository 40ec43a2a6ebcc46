/*
 * Shifts a RoutePoint by a RouteDistance, adding or subtracting millimeters to make a new point.
 */
package ru.alneria.sdk.routing

operator fun RoutePoint.plus(distance: RouteDistance) = RoutePoint(RouteDistance(this.distance.millimeters + distance.millimeters))

operator fun RoutePoint.minus(distance: RouteDistance) = RoutePoint(RouteDistance(this.distance.millimeters - distance.millimeters))
