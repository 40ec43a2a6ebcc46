/*
 * Holds a single Float threshold for multi-touch shift, compared by value.
 */
package ru.alneria.sdk.map

data class MultiTouchShiftSettings(val thresholdMm: Float)
