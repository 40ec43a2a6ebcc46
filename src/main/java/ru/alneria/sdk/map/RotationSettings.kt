/*
 * Immutable holder for four Float settings, with data-class equality and copy.
 */
package ru.alneria.sdk.map

data class RotationSettings

constructor(
    val angleDiffDeg: Float,
    val distanceDiffMm: Float,
    val angleDiffInScalingDeg: Float,
    val distanceDiffInScalingMm: Float,
)
