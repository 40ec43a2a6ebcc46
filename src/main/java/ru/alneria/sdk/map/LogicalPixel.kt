package ru.alneria.sdk.map

/**
 * Логические пиксели (dp).
 */
data class LogicalPixel(val value: Float)
