/*
 * Wraps a Double as a MapDirection type with value equality.
 */
package ru.alneria.sdk.map

data class MapDirection(val value: Double)
