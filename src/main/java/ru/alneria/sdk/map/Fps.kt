/*
 * Wraps one Int frame rate as its own type; data-class equality compares that value.
 */
package ru.alneria.sdk.map

data class Fps(val value: Int)
