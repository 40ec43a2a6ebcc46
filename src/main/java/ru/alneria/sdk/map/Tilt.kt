package ru.alneria.sdk.map

/**
 * Class for obtaining the current or setting target tilt value.
 *
 * @property value Inclination of the map relative to the initial position.
 */
data class Tilt(
    val value: Float
)
