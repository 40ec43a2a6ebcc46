/*
 * Pairs a list of lanes with the geographic point they belong to.
 */
package ru.alneria.sdk.navigation

import ru.alneria.sdk.coordinates.GeoPoint

public data class LaneSign(
    val lanes: List<Lane>,
    val geoPoint: GeoPoint,
)
