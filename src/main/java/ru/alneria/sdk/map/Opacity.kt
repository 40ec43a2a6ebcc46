package ru.alneria.sdk.map

/**
 * Прозрачность.
 */
data class Opacity(val value: Float)
