package ru.alneria.sdk.map

/**
 * Настройки режима следования камеры за позицией.
 *
 * @param bearing Следование за азимутом.
 * @param tilt Следование за наклоном.
 * @param zoom Следование за зумом.
 */
data class FollowPosition(
    val bearing: FollowBearing = FollowBearing.OFF,
    val tilt: FollowTilt = FollowTilt.OFF,
    val zoom: FollowZoom = FollowZoom.OFF
)
