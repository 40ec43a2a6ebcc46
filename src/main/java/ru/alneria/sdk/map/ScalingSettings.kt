package ru.alneria.sdk.map

/**
 * Scale settings.
 *
 * @property scaleRatioThreshold The threshold for 2D scaling, which determines when the scale change should be detected.
 * @property scaleRatioThresholdInRotation The threshold for 2D rotating, which determines when the scale change should be detected.
 */
public data class ScalingSettings (
    val scaleRatioThreshold: Float,
    val scaleRatioThresholdInRotation: Float
)
