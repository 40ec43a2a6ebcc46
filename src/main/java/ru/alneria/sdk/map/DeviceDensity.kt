/*
 * Wraps one Float density value as its own type; data-class equality compares that value.
 */
package ru.alneria.sdk.map

data class DeviceDensity(val value: Float)
