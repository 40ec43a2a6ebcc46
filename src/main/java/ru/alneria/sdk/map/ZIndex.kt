package ru.alneria.sdk.map

/**
 * Drawing order.
 *
 * Objects with higher zIndex values are displayed on top of objects with lower zIndex values.
 *
 * @property value Layer order.
 */
data class ZIndex(val value: Int)
