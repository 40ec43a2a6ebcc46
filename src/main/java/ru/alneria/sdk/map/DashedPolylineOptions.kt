package ru.alneria.sdk.map

/**
 * Стили для отображения линии с пунктирным паттерном.
 */
public data class DashedPolylineOptions(
    val dashLength: LogicalPixel = LogicalPixel(5f),
    val dashSpaceLength: LogicalPixel = LogicalPixel(2f),
)
