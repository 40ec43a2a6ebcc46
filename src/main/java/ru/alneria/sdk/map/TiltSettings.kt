package ru.alneria.sdk.map

/**
 * Class to represent [Map] tilt behavior while user drags it.
 *
 * @property lenOnDegreeMm Drag length in millimetres for a single degree of tilt.
 * @property horizontalSwerveDeg Amount of horizontal deviation in degrees.
 * @property verticalSwerveDeg Amount of vertical deviation in degrees.
 * @property thresholdMm Distance the pointers must travel to produce a map tilt.
 */
data class TiltSettings(
    val lenOnDegreeMm: Float,
    val horizontalSwerveDeg: Float,
    val verticalSwerveDeg: Float,
    val thresholdMm: Float
)
