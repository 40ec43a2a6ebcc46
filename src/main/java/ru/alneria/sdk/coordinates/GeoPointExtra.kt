/*
 * Builds a GeoPoint from plain Doubles, or pairs it with an Elevation.
 */
package ru.alneria.sdk.coordinates

import ru.alneria.sdk.geometry.Elevation
import ru.alneria.sdk.geometry.GeoPointWithElevation

fun GeoPoint(latitude: Double, longitude: Double): GeoPoint {
  return GeoPoint(Arcdegree(latitude), Arcdegree(longitude))
}

/**
 * When no elevation is passed, Elevation(0f) is used.
 */
fun GeoPoint.withElevation(elevation: Elevation = Elevation(0f)): GeoPointWithElevation {
  return GeoPointWithElevation(this, elevation)
}
