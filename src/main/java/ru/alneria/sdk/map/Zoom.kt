package ru.alneria.sdk.map

/**
 * Zoom level.
 *
 * @property value A zoom factor.
 */
data class Zoom(
    val value: Float
)
