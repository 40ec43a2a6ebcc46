/*
 * Holds an x and y pair that both default to 0.5.
 */
package ru.alneria.sdk.map

public data class Anchor constructor (public val x: Float = 0.5f, public val y: Float = 0.5f)
