/*
 * Adds factory functions that build a GeoPointWithElevation from raw doubles or from a GeoPoint,
 * and a property that drops the elevation again.
 */
package ru.alneria.sdk.geometry

import ru.alneria.sdk.coordinates.Arcdegree
import ru.alneria.sdk.coordinates.GeoPoint

@Suppress("FunctionName")
public fun GeoPointWithElevation(latitude: Double, longitude: Double, elevation: Elevation = Elevation(0F)): GeoPointWithElevation = GeoPointWithElevation(Arcdegree(latitude), Arcdegree(longitude), elevation)

public fun GeoPointWithElevation(point: GeoPoint, elevation: Elevation = Elevation(0F)): GeoPointWithElevation = GeoPointWithElevation(point.latitude, point.longitude, elevation)

/**
 * Builds a new GeoPoint on each access, and the elevation is not kept.
 */
public inline val GeoPointWithElevation.point: GeoPoint get() = GeoPoint(latitude, longitude)
