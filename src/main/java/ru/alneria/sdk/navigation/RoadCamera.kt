package ru.alneria.sdk.navigation

import ru.alneria.sdk.coordinates.Arcdegree
import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Представление камеры на дороге
 */
public data class RoadCamera(
    val purpose: Purpose = Purpose.UNDEFINED,
    val direction: Direction = Direction.AGAINST,
    val geoPoint: GeoPoint,
    val bearing: Arcdegree,
)
