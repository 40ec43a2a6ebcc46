package ru.alneria.sdk.map

import ru.alneria.sdk.coordinates.Arcdegree
import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Position of camera.
 */
data class CameraPosition(
    val point: GeoPoint,
    val zoom: Zoom,
    val tilt: Tilt = Tilt(0f),
    val bearing: Arcdegree = Arcdegree(0.0)
)
