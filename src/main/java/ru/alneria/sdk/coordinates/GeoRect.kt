/*
 * Bounds an area by its south-west and north-east corner points.
 */
package ru.alneria.sdk.coordinates

data class GeoRect(val southWestPoint: GeoPoint, val northEastPoint: GeoPoint)
