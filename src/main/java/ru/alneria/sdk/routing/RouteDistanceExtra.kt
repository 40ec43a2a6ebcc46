/*
 * Adds meter conversion, arithmetic and ordering for RouteDistance, each working on the millimeter
 * count and returning a new value.
 */
package ru.alneria.sdk.routing

import kotlin.math.abs

/**
 * Divides by 1000.0 so fractions survive, e.g. 1500 mm gives 1.5 m.
 */
val RouteDistance.meters: Double
    get() = this.millimeters / 1000.0

operator fun RouteDistance.minus(other: RouteDistance) = RouteDistance(this.millimeters - other.millimeters)
operator fun RouteDistance.plus(other: RouteDistance) = RouteDistance(this.millimeters + other.millimeters)
operator fun RouteDistance.rem(i: Int) = RouteDistance(this.millimeters % i)
/**
 * Integer division truncates toward zero, e.g. 7 mm / 2 gives 3 mm.
 */
operator fun RouteDistance.div(i: Int) = RouteDistance(this.millimeters / i)
operator fun RouteDistance.times(i: Int) = RouteDistance(this.millimeters * i)

operator fun RouteDistance.compareTo(other: RouteDistance): Int = when {
    this.millimeters < other.millimeters -> -1
    this.millimeters == other.millimeters -> 0
    else -> 1
}

fun RouteDistance.absoluteValue(): RouteDistance = RouteDistance(abs(this.millimeters))
