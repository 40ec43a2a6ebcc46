/*
 * Wraps one Float PPI value as its own type; data-class equality compares that value.
 */
package ru.alneria.sdk.map

data class DevicePpi(val value: Float)
