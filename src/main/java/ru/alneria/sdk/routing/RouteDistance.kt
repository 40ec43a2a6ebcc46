/*
 * Holds a route distance as a whole number of millimeters, zero by default.
 */
package ru.alneria.sdk.routing

data class RouteDistance(
    val millimeters: Long = 0,
)
