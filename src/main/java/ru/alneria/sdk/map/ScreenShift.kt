package ru.alneria.sdk.map

/**
 * Shift in screen pixels.
 */
public data class ScreenShift (val dx: Float = 0F, val dy: Float = 0F)
