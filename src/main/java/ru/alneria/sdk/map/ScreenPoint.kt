/*
 * A screen position as two Floats, both defaulting to 0F.
 */
package ru.alneria.sdk.map

public data class ScreenPoint (val x: Float = 0F, val y: Float = 0F)
