package ru.alneria.sdk.map

/**
 * Point in the visible area (between padding borders) of the map (in relative coordinates), which will stay fixed during zoom
 * and, if possible, also during rotation. By default, the center of the visible area.
 */
data class CameraPositionPoint (
    val x: Float = 0.5f,
    val y: Float = 0.5f
)
