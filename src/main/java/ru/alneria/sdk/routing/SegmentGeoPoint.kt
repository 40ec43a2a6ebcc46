/*
 * Pairs a geographic point with a bearing in arc degrees.
 */
package ru.alneria.sdk.routing

import ru.alneria.sdk.coordinates.Arcdegree
import ru.alneria.sdk.coordinates.GeoPoint

data class SegmentGeoPoint(
    val point: GeoPoint,
    val bearing: Arcdegree,
)
