package ru.alneria.sdk.map

/**
 * Метры.
 */
data class Meter(val value: Float)
