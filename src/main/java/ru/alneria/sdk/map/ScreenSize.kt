/*
 * Integer width and height of a screen area, each defaulting to 0.
 */
package ru.alneria.sdk.map

public data class ScreenSize (val width: Int = 0, val height: Int = 0)
