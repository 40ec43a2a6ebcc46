package ru.alneria.sdk.map

/**
 * Scale of styling parameters for some specific zoom level.
 *
 * @property value Logical zoom level.
 */
data class StyleZoom(val value: Float)
