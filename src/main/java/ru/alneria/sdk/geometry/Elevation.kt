/*
 * Wraps a single float elevation value with data-class equality and copying.
 */
package ru.alneria.sdk.geometry

public data class Elevation constructor (public val value: Float)
